/*
 * Shows one of three screens chosen by screenState, with an optional full-screen log panel on top,
 * all driven by MutableState objects passed in from outside. The enroll and lock screens'
 * callbacks store the unlocked PIN, call proponiWidget and switch to MAIN; a revoked lock switches
 * back to ENROLL. MAIN receives the PIN, the busy flag and the shared log list. While showLogState
 * is true, the panel lists recent log entries, follows new output and offers a clear button.
 */
package com.zendatec.heroaut

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Contenuto dell'app: mostra la schermata corrente (enrollment,
 * blocco PIN o principale) e, se aperto, il riquadro log sopra.
 */
internal class HeroAppContent(
    private val api: Api,
    private val store: SecureStore,
    private val scope: CoroutineScope,
    private val context: Context,
    private val keyTap: () -> Unit,
    private val client: BleEroClient,
    private val log: SnapshotStateList<String>,
    private val player: KeyTonePlayer,
    private val screenState: MutableState<Screen>,
    private val unlockedPinState: MutableState<Int>,
    private val busyState: MutableState<Boolean>,
    private val showLogState: MutableState<Boolean>,
    private val clearLog: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // These delegates read and write the caller's MutableState objects, so changes made here
        // are seen wherever that state is shared. Reading them also makes this composable
        // recompose when they change.
        var screen by screenState
        var unlockedPin by unlockedPinState
        var busy by busyState
        var showLog by showLogState

        Box(Modifier.fillMaxSize()) {

        // The Box draws its children in order, so whatever this branch shows sits underneath the
        // log panel.
        when (screen) {
            Screen.ENROLL -> EnrollScreen(api, store, scope, onEnrolled = { p ->
                unlockedPin = p
                proponiWidget(context, store)
                screen = Screen.MAIN
            })
            // A revoked lock goes to ENROLL without touching unlockedPin, so it keeps its last
            // value.
            Screen.LOCK -> LockScreen(api, store, scope, keyTap,
                onUnlock = { p ->
                    unlockedPin = p
                    proponiWidget(context, store)
                    screen = Screen.MAIN
                },
                onRevoked = { screen = Screen.ENROLL },
            )
            // The remember call keeps one AppendLogLine while MAIN stays composed. Leaving MAIN
            // and coming back creates a new one.
            Screen.MAIN -> MainScreen(api, client, store,
                unlockedPin = unlockedPin, busy = busy,
                log = log,
                append = remember { AppendLogLine(log) },
                setBusy = { busy = it }, scope = scope,
                player = player, keyTap = keyTap,
            )
        }

        // Riquadro log sovrapposto a tutte le schermate; si chiude
        // col tasto indietro.
        if (showLog) {
            // The back handler exists only while the panel is shown, so back presses are caught
            // only when it is open.
            BackHandler { showLog = false }
            // The effect is keyed on the entry count and this state's maxValue. Clearing the log,
            // or content getting taller, starts it again with the same remembered ScrollLogToEnd
            // instance.
            val logState = rememberScrollState()
            // Rilanciato a ogni nuova riga o cambio di altezza del
            // contenuto.
            LaunchedEffect(log.size, logState.maxValue,
                remember(logState) { ScrollLogToEnd(logState) })
            // Declared after the screen, so it is drawn over it and fills the whole Box.
            Box(Modifier
                .fillMaxSize()
                .background(Color(0xFF0A0F1E)) // opaco: non lascia
                // intravedere schermi sotto
                .border(2.dp, TracColors.viola),
                contentAlignment = Alignment.TopStart,
            ) {
                // With 250 entries, only entries 51 to 250 are shown. Once the list is past 200,
                // maxValue can stay the same, but the size key still starts the effect again.
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(8.dp)
                        .verticalScroll(logState),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Ultime 200 righe.
                    log.takeLast(200).forEach {
                        Text(it, color = TracColors.ok, fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 14.sp)
                    }
                }
                // The button is declared after the Column, so it is drawn above the log lines. It
                // is clipped before clickable, so the touch area is the rounded yellow chip,
                // including its inner padding but not the outer 6dp.
                Text("CLR",
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(TracColors.yellow)
                        .clickable { clearLog() }
                        .padding(horizontal = 12.dp,
                            vertical = 6.dp),
                    color = TracColors.black, fontSize = 12.sp,
                    fontWeight = FontWeight.Black)
            }
        }
        }
    }
}
