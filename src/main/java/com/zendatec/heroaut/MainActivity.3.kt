package com.zendatec.heroaut

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// senza host del log in scope il long-press non apre nulla
val LocalOpenLog = staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Header di prodotto: logo HERO a sinistra, blocchi opzionali al centro/destra,
 * palette scura TracColors.
 */
@Composable
private fun HeroHeader(
    busy: Boolean,
    ok: Boolean = true,
    subtitle: String = "rifornimento",
    // doppio tap sul logo (opzionale)
    onLogoDoubleTap: (() -> Unit)? = null,
    // press prolungato sul logo; se null si usa LocalOpenLog
    onLogoLongPress: (() -> Unit)? = null,
    // respiro (alpha oscillante) del logo
    breathe: Boolean = true,
    serverBusy: Boolean = false,
    center: @Composable () -> Unit = {},
    right: @Composable () -> Unit = {}
) {
    // opacità oscillante 50%↔100%
    val breathT = rememberInfiniteTransition("breath")
    // Each tween leg lasts 1250 ms, so a full dim-to-bright-to-dim cycle takes 2500 ms.
    val alphaF by breathT.animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1250), RepeatMode.Reverse),
        label = "breathA"
    )
    // With breathing off, the logo stays at the dim end (0.5), not at full opacity; the transition
    // keeps running but is ignored.
    val logoColor = if (breathe) alphaF else 0.5f
    // fallback agganciato fuori dal pointerInput: keys stabili, niente restart gesture
    val openLog = LocalOpenLog.current
    val longPress = onLogoLongPress ?: openLog
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TracColors.black)
            .padding(start = 14.dp, top = 40.dp, end = 14.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            Modifier
                // SOLO il logo è cliccabile (non l'intera riga)
                .alpha(logoColor)
                .pointerInput(onLogoDoubleTap, longPress) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        val up = waitForUpOrCancellation()
                        // waitForUpOrCancellation returns null when the pointer is cancelled or
                        // consumed elsewhere, including when it leaves the logo's bounds; no hold
                        // time is measured.
                        if (up == null) {
                            // gesto non concluso con un rilascio: apre il log
                            longPress?.invoke()
                        } else {
                            // tap: un secondo tocco entro 300ms vale come double-tap
                            down.consume(); up.consume()
                            // Without a double-tap handler, a tap ends the gesture at once instead
                            // of waiting 300 ms.
                            if (onLogoDoubleTap != null) {
                                // withTimeoutOrNull gives null after 300 ms; requireUnconsumed =
                                // false still catches a second press that something else already
                                // consumed.
                                val up2 = withTimeoutOrNull(300L) { awaitFirstDown(requireUnconsumed = false) }
                                if (up2 != null) onLogoDoubleTap()
                            }
                        }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // logo HERO da asset, alto 45dp
            Image(
                painter = painterResource(R.drawable.hero_logo),
                contentDescription = "HERO",
                modifier = Modifier.height(45.dp),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(Modifier.width(10.dp))
        ServerLed(serverBusy)
        // A blank subtitle drops its spacer too, so no 8 dp gap is left beside the LED.
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(subtitle, color = TracColors.txtDim, fontSize = 12.sp)
        }
        // weight(1f) takes all remaining width, which pushes right() to the row's end edge.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { center() }
        right()
    }
}
