package com.zendatec.heroaut

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A labelled, single-line numeric input row, with the label on the left and the
// outlined field on the right, styled with the app's colours.
@Composable
private fun InlineField(label: String, value: String, onChange: (String) -> Unit) {
    // Centring vertically lines the label up with the 56dp-tall field.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all width left after the fixed-width field, so a long label
        // wraps instead of pushing the field off the row.
        Text(label, color = TracColors.yellow, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The fixed 148dp width lines the fields up in one column across stacked rows. The Number
        // keyboard type only picks the soft keyboard and filters nothing, so onChange receives
        // whatever text is entered or pasted.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.width(148.dp).height(56.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = TextStyle(color = TracColors.txt, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = TracColors.yellow,
                unfocusedBorderColor = TracColors.line,
                cursorColor = TracColors.yellow,
                unfocusedTextColor = TracColors.txt,
                focusedTextColor = TracColors.txt,
            ),
        )
    }
}
