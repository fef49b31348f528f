package com.zendatec.heroaut

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────────────────────────────────────
// TEMA LCD
// top: cor do topo do vidro (e dos dígitos no modo invertido)
// bot: cor de baixo do gradiente do vidro
// digit: cor dos dígitos no modo normal (e do vidro sólido no modo invertido)
// bezel: moldura em volta do vidro
private class LcdTheme(val name: String, val top: Long, val bot: Long, val digit: Long,
                       val bezel: Long, val glow: Long,
                       val glassMid: Long? = null, val glassEnd: Long? = null)

// Tema 5 (índice 5) = B&W: sem reflexo nem dígitos fantasma.
private lateinit var LCD_THEMES: List<LcdTheme>

// LCD de 7 segmentos (DSEG7 Bold Italic). Auto-size: "8888.88" ocupa a largura menos as margens.

@Composable
private fun Lcd7(value: String, themeIdx: Int = 1, inverse: Boolean = false,
                 height: androidx.compose.ui.unit.Dp = 120.dp, fixedFontSp: Float? = null,
                 rounded: Boolean = true, marginDp: androidx.compose.ui.unit.Dp = 14.dp) { // marginDp = margem lateral dos dígitos
    val dseg = remember { androidx.compose.ui.text.font.FontFamily(
        androidx.compose.ui.text.font.Font(R.font.dseg7_bold_italic)) }
    /**
     * LCD_THEMES must be set before the first composition, or reading it throws. An out-of-range
     * index falls back to theme 1, so the list needs at least two themes.
     */
    val themes = LCD_THEMES; val t = themes.getOrElse(themeIdx) { LCD_THEMES[1] }
    /**
     * B&W is detected by position, so reordering LCD_THEMES changes which theme loses the
     * reflection and ghost digits.
     */
    val bw = themeIdx == 5                                   // tema 5 = B&W: sem reflexo nem dígitos fantasma
    val on = androidx.compose.ui.graphics.Color(if (inverse) t.top else t.digit)
    // Vidro: normal = gradiente vertical top→bot; invertido = sólido digit.
    val glass: androidx.compose.ui.graphics.Brush = if (inverse) androidx.compose.ui.graphics.SolidColor(androidx.compose.ui.graphics.Color(t.digit))
        else androidx.compose.ui.graphics.Brush.verticalGradient(listOf(androidx.compose.ui.graphics.Color(t.top), androidx.compose.ui.graphics.Color(t.bot)))
    val measurer = androidx.compose.ui.text.rememberTextMeasurer()
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Moldura (bezel) com 7dp de padding em volta do vidro.
    Box(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(if (rounded) 14.dp else 0.dp)).background(androidx.compose.ui.graphics.Color(t.bezel)).padding(7.dp)) {
        // The constraints here are the glass after the 7dp bezel padding.
        BoxWithConstraints(Modifier.fillMaxSize().clip(RoundedCornerShape(if (rounded) 10.dp else 0.dp)).background(glass)) {
            // AUTO-SIZE: dígitos “8” (todos os segmentos, maior caso) ocupando até a margem esquerda
            // e direita, maximizando a fonte. Todos os temas usam a mesma margem.
            val margin = marginDp                                                      // mesma margem em todos os temas
            val targetPx = with(density) { (maxWidth - margin * 2).toPx() }
            // The 50sp size is only a measuring base; scaling assumes the text width grows
            // linearly with font size.
            val baseStyle = TextStyle(fontSize = 50f.sp, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic, fontFamily = dseg)
            // Mede "8888.88" (todos os segmentos acesos) no tamanho base.
            val baseW = measurer.measure("8888.88", baseStyle).size.width.toFloat().coerceAtLeast(1f)
            // Escala pela LARGURA a partir da base de 50sp; fixedFontSp, se dado, fixa o tamanho em sp.
            // Cap de altura em sp (NÃO usar .toPx() — converteria sp→px e encolhia).
            val fitSp = 50f * (targetPx / baseW)
            // fitSp is already in sp because targetPx/baseW is a plain ratio, so the height cap
            // must also be in sp. Example: targetPx 600, baseW 300 gives fitSp 100; a glass of
            // 80sp height caps it at 73.6.
            val maxByH = with(density) { maxHeight.toSp().value } * 0.92f             // limite pela altura (92%)
            // A given fixedFontSp skips both the width fit and the height cap.
            val fontSp = if (fixedFontSp != null) fixedFontSp else kotlin.math.min(fitSp, maxByH)
            // Fora do tema B&W: reflexo no topo do vidro + "8888.88" fantasma atrás do valor.
            if (!bw) Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().fillMaxHeight(0.3f).background(androidx.compose.ui.graphics.Color.White.copy(alpha = if (inverse) .06f else .2f)))
            // The ghost and the value share alignment, end padding and font size, so a shorter
            // value lines up over the rightmost ghost digits. The ghost is drawn first so the
            // value sits on top.
            if (!bw) Text("8888.88", Modifier.align(Alignment.CenterEnd).padding(end = margin), color = on.copy(alpha = .13f), fontSize = fontSp.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold, fontFamily = dseg, maxLines = 1)
            Text(value, Modifier.align(Alignment.CenterEnd).padding(end = margin), color = on, fontSize = fontSp.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold, fontFamily = dseg, maxLines = 1)
        }
    }
}
