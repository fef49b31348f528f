package com.zendatec.heroaut

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ============= UI ============== */

// Bordered box whose "CONFERMARE" label fades in and out continuously.
@Composable
private fun BlinkConferma(modifier: Modifier) {
    // The transition is remembered across recompositions, so the blink keeps its phase instead of
    // restarting.
    val t = rememberInfiniteTransition("conf")
    // Each tween leg lasts 125 ms and Reverse plays it back, so alpha runs 0 to 1 to 0 every 250
    // ms, about four blinks a second.
    val a by t.animateFloat(0f, 1f, infiniteRepeatable(tween(125), RepeatMode.Reverse), label="confA")
    // Clip comes before background so the panel fill takes the same 6 dp rounded shape as the
    // border.
    Box(
        modifier = modifier.height(62.dp).clip(RoundedCornerShape(6.dp)).background(TracColors.panel)
            .border(1.dp,TracColors.alarm, RoundedCornerShape(6.dp)).padding(horizontal=10.dp),
        contentAlignment = Alignment.CenterStart
    ){ Text("CONFERMARE", color=TracColors.alarm.copy(alpha=a), fontSize=40.sp, fontWeight= FontWeight.Bold, softWrap=false, maxLines=1) }
}
