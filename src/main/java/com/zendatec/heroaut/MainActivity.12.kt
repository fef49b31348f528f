package com.zendatec.heroaut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// KeyBox: a fixed-height clickable box with rounded corners, an optional yellow border,
// and a heavy centred label.
@Composable
private fun KeyBox(
    text: String,
    modifier: Modifier,
    bg: Color,
    fg: Color,
    border: Boolean,
    fontFamily: FontFamily? = null,
    fontSize: TextUnit = 26.sp,
    onClick: () -> Unit
) {
    // The clip comes before the background so the fill takes the rounded 10.dp shape rather than
    // square corners.
    var m = modifier.height(72.dp).clip(RoundedCornerShape(10.dp)).background(bg)
    if (border) m = m.border(1.dp, TracColors.yellow, RoundedCornerShape(10.dp))
    // The click handler goes after the clip, so the press ripple stays inside the rounded corners
    // and the whole 72.dp height is tappable.
    Box(
        modifier = m.clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // When fontFamily is null, Text falls back to the family from the current text style.
        Text(text, color = fg, fontSize = fontSize, fontWeight = FontWeight.Black, fontFamily = fontFamily)
    }
}
