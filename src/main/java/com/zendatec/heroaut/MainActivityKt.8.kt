package com.zendatec.heroaut

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// Shows the digits of km as eight boxes: the last eight digits, or zero-padded on the left.
@Composable
private fun KmBoxes(km: String, modifier: Modifier = Modifier, digitSize: TextUnit = 26.sp) {
    // Separators are dropped, so "12.345" counts as the digits 12345.
    val raw = km.filter { it.isDigit() }
    // "123456789" becomes "23456789" and "42" becomes "00000042"; empty or digit-free input shows
    // all zeros.
    val d8 = if (raw.length >= 8) raw.takeLast(8) else raw.padStart(8, '0')
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        d8.forEach { ch ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .border(1.dp, Color.White, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = ch.toString(),
                    color = TracColors.Txt,
                    fontSize = digitSize,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

private fun parseQueue(store: SecureStore): List<Erogazione> {
    val sdf = SimpleDateFormat("dd/MM/yy HH:mm", Locale.ITALY)
    val out = mutableListOf<Erogazione>()
    for (s in store.queueAll()) {
        // A malformed entry is skipped alone; the rest of the queue still loads.
        try {
            val o = JSONObject(s)
            val ts = o.optLong("ts")
            // optLong gives 0 when "ts" is absent, so such entries get an empty date text instead
            // of the epoch.
            val dt = if (ts > 0) sdf.format(Date(ts)) else ""
            // Stored litres are hundredths, so litriCent 4550 becomes 45.5; a missing field counts
            // as 0.
            out.add(
                Erogazione(
                    0L,
                    ts,
                    dt,
                    o.optString("des"),
                    o.optString("targa"),
                    "",
                    o.optString("pro"),
                    o.optLong("km"),
                    o.optLong("litriCent") / 100.0,
                    o.optInt("ter"),
                    o.optInt("pmp")
                )
            )
        } catch (e: Exception) { /* voce malformata: salta */ }
    }
    return out
}
