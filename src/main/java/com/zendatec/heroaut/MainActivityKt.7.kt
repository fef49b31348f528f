package com.zendatec.heroaut

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Must be assigned before NumericPad first composes; reading it earlier throws
 * UninitializedPropertyAccessException.
 */
private lateinit var VerdanaBold: FontFamily

/**
 * Phone-style keypad: digits 1 to 9 in three rows, then backspace, 0 and OK. Every key runs keyTap
 * before its own callback.
 */
@Composable
private fun NumericPad(keyTap: () -> Unit = {}, onDigit: (String) -> Unit, onBack: () -> Unit, onOk: () -> Unit) {
    val rows = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"))
    Column(Modifier.fillMaxWidth().padding(10.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        rows.forEach { r ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each key takes weight 1f, so the three keys in a row share its width equally.
                r.forEach { d ->
                    KeyBox(d, Modifier.weight(1f), TracColors.panel2, TracColors.yellow, border = true, fontFamily = VerdanaBold, fontSize = 44.sp) { keyTap(); onDigit(d) }
                }
            }
        }
        // The backspace key omits VerdanaBold and uses the KeyBox default font.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KeyBox("⌫", Modifier.weight(1f), TracColors.alarm, Color.White, border = false) { keyTap(); onBack() }
            KeyBox("0", Modifier.weight(1f), TracColors.panel2, TracColors.yellow, border = true, fontFamily = VerdanaBold, fontSize = 44.sp) { keyTap(); onDigit("0") }
            KeyBox("OK", Modifier.weight(1f), TracColors.ok, TracColors.black, border = false, fontFamily = VerdanaBold) { keyTap(); onOk() }
        }
    }
}
