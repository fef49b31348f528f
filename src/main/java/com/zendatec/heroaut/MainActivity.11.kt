package com.zendatec.heroaut

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Full-screen overlay: centred text above a gradient bar that slides back and forth.
@Composable
private fun SupercarOverlay(text: String) {
    Box(Modifier.fillMaxSize().background(TracColors.bg.copy(alpha=0.97f)), contentAlignment=Alignment.Center) {
        Column(horizontalAlignment=Alignment.CenterHorizontally) {
            Text(text, color=TracColors.yellow, fontSize=20.sp, fontWeight=FontWeight.Black, textAlign=TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // Deslizante simple
            val tr = rememberInfiniteTransition(label="supercar")
            // Reverse mode runs 0 to 1 and back, so each sweep takes 1100 ms and a full round trip
            // 2200 ms, at constant speed because of the linear easing.
            val pos by tr.animateFloat(0f,1f, infiniteRepeatable(tween(1100,easing=LinearEasing),RepeatMode.Reverse),label="pos")
            // BoxWithConstraints exposes the track's measured maxWidth, which the car offset
            // needs. The track spans 82% of the available width.
            BoxWithConstraints(Modifier.fillMaxWidth(0.82f).height(16.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF0E1A30))) {
                val carW = 56.dp
                // Subtracting the car width keeps the car inside the track at both ends. On a
                // 300dp track, pos 0 puts it at 0dp and pos 1 at 244dp.
                Box(Modifier.offset(x=(maxWidth-carW)*pos).width(carW).fillMaxHeight().clip(RoundedCornerShape(8.dp))
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, TracColors.yellow, Color.Transparent))))
            }
        }
    }
}
