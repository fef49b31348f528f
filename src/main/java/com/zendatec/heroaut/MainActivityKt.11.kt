package com.zendatec.heroaut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CODICE_FONT = 19.sp

/**
 * Shows the letter followed by the number. For example, "A" with 7 gives "A0007", and null, 0 or a
 * negative value gives "A----". "%04d" only sets a minimum width, so 12345 prints all five digits.
 */
@Composable
private fun CodiceBox(lettera: String, numero: Int?, fontSize: TextUnit = CODICE_FONT) {
    Box(
        modifier = Modifier
            .border(2.dp, TracColors.viola, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Zero-padded four-digit number, or dashes when there is no positive number
        val numRaw = if ((numero ?: 0) > 0) "%04d".format(numero!!) else "----"
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = TracColors.ok)) { append(lettera) }
                withStyle(SpanStyle(color = TracColors.yellow)) { append(numRaw) }
            },
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
            maxLines = 1
        )
    }
}

@Composable
private fun NessunErogatoreBox() {
    // Height follows the width at 6:1, so a 360dp-wide screen gives a 60dp-tall box. The clip and
    // the border share the 12dp radius so the panel fill stays inside the rounded outline.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(6f)
            .clip(RoundedCornerShape(12.dp))
            .background(TracColors.panel)
            .border(2.dp, TracColors.yellow, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text("EROGATORI NON DISPONIBILI",
            color = TracColors.yellow, fontSize = 22.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
    }
}
