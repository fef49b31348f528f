package com.zendatec.heroaut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one dispensing card: a bordered panel with a rotated record number on the left
// and, on the right, the date, distance, pump identifiers, product, vehicle details and litres.
@Composable
private fun ErogazioneCard(e: Erogazione, isLatest: Boolean) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier.fillMaxWidth().clip(shape).background(TracColors.panel)
            .border(if (isLatest) 2.dp else 1.5.dp,
                if (isLatest) TracColors.yellow else TracColors.viola, shape)
            .padding(start = 2.dp, top = 10.dp, end = 12.dp, bottom = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // REC verticale sul bordo sinistro
            Box(Modifier.width(15.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
                // The rotated text is measured at its full width, not squeezed into the 15dp
                // column. Rotating by 270 makes it read bottom to top.
                Box(Modifier.rotate(270f).wrapContentSize(unbounded = true)) {
                    // A positive rec is zero-padded to six digits (42 gives "000042"). Zero or a
                    // negative value shows "IN CODA" instead.
                    Text(
                        if (e.rec > 0) "%06d".format(e.rec) else "IN CODA",
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        softWrap = false, maxLines = 1
                    )
                }
            }
            Spacer(Modifier.width(2.dp))
            Column(Modifier.weight(1f)) {
                // RIGA 1: data · km | impianto/pompa PRODOTTO (tutto a destra)
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(e.dataora, color = Color.White, fontSize = 14.sp, lineHeight = 14.sp,
                        maxLines = 1, modifier = Modifier.width(116.dp))
                    // A km of zero or less gives empty text, but the weighted slot still pushes
                    // pump and product to the right edge. The thousands separator follows the
                    // default locale.
                    Text(if (e.km > 0) "KM " + "%,d".format(e.km) else "", color = Color(0xFF40C4FFL), fontSize = 14.sp,
                        modifier = Modifier.weight(1f), lineHeight = 14.sp, maxLines = 1)
                    // Impianto 3 and pompa 7 give "03/07".
                    Text("%02d/%02d".format(e.impianto, e.pompa), color = Color.White,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp)
                    Spacer(Modifier.width(6.dp))
                    Text(e.prodotto, color = TracColors.orange, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, lineHeight = 14.sp)
                }
                Spacer(Modifier.height(0.dp))
                // RIGA 2 unica: Tar | Des | litri
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // This uses the same 116dp width as the date above, so the two columns line
                    // up.
                    Text(e.veicoloTar, color = TracColors.yellow, fontSize = 22.sp,
                        fontWeight = FontWeight.Black, maxLines = 1, modifier = Modifier.width(116.dp))
                    // The text is capped at 24 characters, and the ellipsis still applies if the
                    // slot is narrower.
                    Text(e.veicoloDes.take(24), color = TracColors.txt, fontSize = 14.sp,
                        lineHeight = 15.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    // Litres always show two decimals (12.5 gives "12.50"), with the default
                    // locale's decimal mark.
                    Text("%.2f".format(e.litri), color = TracColors.ok, fontSize = 24.sp,
                        fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
