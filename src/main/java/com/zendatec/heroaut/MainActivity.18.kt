package com.zendatec.heroaut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Clickable header row with an expand/collapse marker, a label and two figures.
@Composable
private fun DateHeader(
    label: String,
    nErog: Int,
    totLitri: Double,
    expanded: Boolean,
    labelColor: Color = Color.White,
    onToggle: () -> Unit
) {
    // Clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded corners. The whole row is the tap target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(41.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(TracColors.viola)
            .clickable(onClick = onToggle)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(29.dp)
                    .border(2.dp, TracColors.black, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (expanded) "−" else "+",
                    color = TracColors.black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }

            Spacer(modifier = Modifier.width(8.dp))

            // A fixed locale keeps the uppercasing the same on every device, whatever the system
            // language. The weight makes the label take only the space left by the fixed-width
            // figures, so a long label is cut with an ellipsis instead of pushing them aside.
            Text(
                text = label.uppercase(Locale.ITALY),
                modifier = Modifier.weight(1f),
                color = labelColor,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The fixed width and end alignment line the figures up in columns from one header to
            // the next.
            Text(
                text = "%d".format(nErog),
                modifier = Modifier.width(46.dp),
                color = Color.Black,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1
            )

            Spacer(modifier = Modifier.width(12.dp))

            // The decimal separator follows the device locale, so 12.5 shows as "12,50" in Italian
            // and "12.50" in English.
            Text(
                text = "%.2f".format(totLitri),
                modifier = Modifier.width(92.dp),
                color = Color.Black,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1
            )
        }
    }
}
