package com.zendatec.heroaut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * Tastiera targa a griglia di 5 colonne: 7 righe di caratteri più una riga fissa.
 *  - Righe 1-4: 12345 / 67890 / ABCDE / FGHIJ
 *  - Riga 5: KLMNO
 *  - Riga 6: PQRST
 *  - Riga 7: UVWXY
 *  - Ultima riga fissa: ⌫ [spazio] Z [spazio] OK
 */
@Composable
private fun TargaPad(
    modifier: Modifier = Modifier,
    /** Richiamato a ogni pressione di tasto. */
    keyTap: () -> Unit = {},
    onChar: (String) -> Unit,
    onBack: () -> Unit,
    onOk: () -> Unit,
) {
    val gap = 6.dp
    val rad = RoundedCornerShape(12.dp)
    val cols = 5
    // Counts the seven character rows plus the fixed bottom row, so key height leaves room for all
    // eight.
    val nRows = 8
    val rows = listOf("12345", "67890", "ABCDE", "FGHIJ", "KLMNO", "PQRST", "UVWXY")

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(8.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Five keys share the width left after four gaps. For example, a maxWidth of 344dp gives
        // (344 - 24) / 5 = 64dp per key.
        val keyW = (maxWidth - gap * (cols - 1)) / cols
        // Seven gaps separate eight rows. For example, a maxHeight of 500dp gives (500 - 42) / 8 =
        // 57.25dp.
        val keyH = (maxHeight - gap * (nRows - 1)) / nRows
        // Text is 44% of the key's shorter side, kept between 14 and 32. For example, min(64,
        // 57.25) * 0.44 ≈ 25.2sp.
        val fs = (min(keyW.value, keyH.value) * 0.44f).coerceIn(14f, 32f).sp

        @Composable
        fun Key(
            label: String,
            bg: androidx.compose.ui.graphics.Color?,
            border: Boolean,
            fg: androidx.compose.ui.graphics.Color,
            onClick: () -> Unit,
        ) {
            // Clipping comes before the background and click so that the fill and ripple follow
            // the rounded shape.
            val base = Modifier
                .width(keyW).height(keyH)
                .clip(rad)
                .then(if (bg != null) Modifier.background(bg) else Modifier)
                .then(if (border) Modifier.border(1.5.dp, TracColors.yellow, rad) else Modifier)
                .clickable { keyTap(); onClick() }
            Box(base, contentAlignment = Alignment.Center) {
                Text(
                    label, fontSize = fs, fontWeight = FontWeight.Black, color = fg,
                )
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Righe 1-7 (12345 / 67890 / ABCDE / FGHIJ / KLMNO / PQRST / UVWXY)
            rows.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { ch ->
                        Key(ch.toString(), null, true, TracColors.yellow) { onChar(ch.toString()) }
                    }
                }
            }
            // Ultima riga fissa: ⌫ [spazio] Z [spazio] OK
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                Key("⌫", TracColors.alarm, false, Color.White, onBack)
                // The key-sized empty slots keep Z in the middle column and OK under the fifth
                // column.
                Box(Modifier.width(keyW).height(keyH)) // slot vuoto
                Key("Z", null, true, TracColors.yellow) { onChar("Z") }
                Box(Modifier.width(keyW).height(keyH))
                Key("OK", TracColors.ok, false, TracColors.black, onOk)
            }
        }
    }
}
