package com.zendatec.heroaut

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity

/**
 * Стабильная ссылка на открытие диагностического журнала. Кладётся в
 * CompositionLocal из [HeroApp].
 */
@Suppress("CompositionLocalAllowlist")
private val LocalOpenLog = staticCompositionLocalOf<() -> Unit> { {} }

@Composable
fun HeroApp(api: Api, ble: BleEroClient, store: SecureStore) {
    // Without enrollment the app starts at enrollment, not the lock screen.
    var screen by remember { mutableStateOf(if (store.enrolled) Screen.LOCK else Screen.ENROLL) }
    val log = remember { mutableStateListOf<String>() }
    var showLog by remember { mutableStateOf(false) }
    // Версия ПО для шапки журнала; «Очистить» стирает журнал и начинает новую
    // сессию с шапки.
    val ctxForVer = LocalContext.current
    val swVer = remember {
        try {
            // A null versionName or any lookup failure leaves an empty version string.
            ctxForVer.packageManager.getPackageInfo(ctxForVer.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }
    // Clearing reseeds the header immediately, so the log never stays empty after "Clear".
    val clearLog = remember { { log.clear(); logln(log, logHeader(swVer)) } }
    // Сеем шапку один раз при старте, если журнал пуст.
    LaunchedEffect(Unit) { if (log.isEmpty()) logln(log, logHeader(swVer)) }
    var busy by remember { mutableStateOf(false) }
    // -1 — никто не вошёл по PIN.
    var unlockedPin by remember { mutableStateOf(-1) }

    val scope = rememberCoroutineScope()
    // Плеер тонов клавиатуры; тон берётся из store.keyTone.
    val toner = remember { KeyTonePlayer().apply { tone = store.keyTone } }
    // Null when the context is not a MainActivity; the effect then does nothing.
    val hostAct = LocalContext.current as? MainActivity
    // Отдаём плеер активности на время жизни композиции.
    DisposableEffect(toner) {
        hostAct?.keyToner = toner
        // Clears only if the activity still holds this player, so a newer player set in the
        // meantime is not removed.
        onDispose { if (hostAct?.keyToner === toner) hostAct.keyToner = null }
    }
    // Тап клавиши по умолчанию ничего не делает.
    val keyTap = remember { {} }
    // Эталонный размер макета (384x748); всё масштабируется под экран через плотность.
    val REF_W = 384f
    val REF_H = 748f
    Box(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).background(TracColors.Bg),
        contentAlignment = Alignment.Center,
    ) {
        BoxWithConstraints {
            // Сохраняем пропорции: берём меньший из масштабов по ширине и высоте.
            val scale = minOf(constraints.maxWidth / REF_W, constraints.maxHeight / REF_H)
            // Подменяем плотность, чтобы dp макета масштабировались вместе с экраном.
            CompositionLocalProvider(
                LocalDensity provides androidx.compose.ui.unit.Density(scale, 1f),
                LocalOpenLog provides remember { { showLog = true } },
            ) {
                HeroAppContent(REF_W, REF_H, api, store, scope, ctxForVer, keyTap, ble, log, toner, screen, unlockedPin, busy, showLog, clearLog)
            }
        }
    }
}
