package com.zendatec.heroaut

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Animated supercar panel: a bordered box with a track on which a yellow
 * gradient chip sweeps back and forth.
 */
@Composable
private fun SupercarBox() {
    // Height follows width at 6:1, so a 360dp-wide panel is 60dp tall.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(6f)
            .clip(RoundedCornerShape(12.dp))
            .background(TracColors.panel)
            .border(2.dp, TracColors.yellow, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        val transition = rememberInfiniteTransition(label = "supercar")
        // Reverse mode runs 0 to 1 in 1100ms, then back to 1 to 0, giving a 2200ms round trip.
        // Linear easing keeps the speed constant.
        val pos by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1100, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pos"
        )
        // Borde luminoso que recorre izquierda-derecha
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .height(14.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(Color(0xFF0E1A30))
        ) {
            val chipW = 56.dp
            // Scaling only the free space keeps the chip inside the track at both ends. On a 300dp
            // track, x runs from 0 to 244dp.
            val x = (maxWidth - chipW) * pos
            // fillMaxHeight makes the chip 56dp by 14dp, the track's height.
            Box(
                modifier = Modifier
                    .offset(x = x)
                    .width(chipW)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(7.dp))
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, TracColors.yellow, Color.Transparent)))
            )
        }
    }
}
