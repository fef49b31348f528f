package com.zendatec.heroaut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Schermata di blocco con inserimento del PIN

private lateinit var PIN_PLACEHOLDER: String

@Composable
private fun LockScreen(api: Api, store: SecureStore, scope: CoroutineScope,
                       keyTap: () -> Unit, onUnlock: (Int) -> Unit, onRevoked: () -> Unit) {
    val ctx = LocalContext.current
    // stati del PIN nella schermata.
    var pin by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // stato iniziale della spunta RICORDA letto dal SecureStore.
    var ricorda by remember { mutableStateOf(store.ricordaPin) }
    ActivateConnectivity()
    // PIN ricordato: all'avvio lo inserisce e lo invia subito.
    LaunchedEffect(Unit) {
        val r = store.pinRicordato
        // A negative stored value means there is no PIN; auto-submit also needs an empty field and
        // no access already running.
        if (store.ricordaPin && r >= 0 && pin.isEmpty() && !busy) {
            // Zero-pads the stored number to six digits, e.g. 42 becomes "000042", which matches
            // the six-digit cap in onDigit.
            pin = "%06d".format(r)
            submitLockScreen(scope, { pin }, { pin = it }, { busy = it }, { msg = it }, ctx, api, store, onUnlock, onRevoked) { ricorda = it }
        }
    }
    // The outer Box lets the busy overlay stack above the whole column.
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
        HeroHeader(busy = busy, heroLabel = "",
            right = {
                // riquadri dei codici C e A
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CodiceBox("C", store.impCode)
                    Spacer(Modifier.width(5.dp))
                    CodiceBox("A", store.autNum)
                }
            })
        Column(Modifier.fillMaxSize().navigationBarsPadding().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(16.dp))
            Text("INSERISCI IL PIN", color = TracColors.yellow, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // Reading PIN_PLACEHOLDER before it is assigned throws; digits show as stars two
            // spaces apart, e.g. "*  *  *".
            Text(if (pin.isEmpty()) PIN_PLACEHOLDER else pin.map { '*' }.joinToString("  "),
                color = TracColors.txt, fontSize = 44.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(10.dp))
            // Spunta RICORDA: toccando la riga si alterna (disabilitata durante l'accesso).
            Row(Modifier.clickable(enabled = !busy) { keyTap(); ricorda = !ricorda }.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(26.dp).clip(RoundedCornerShape(5.dp))
                        .background(if (ricorda) TracColors.yellow else TracColors.panel)
                        .border(2.dp, TracColors.yellow, RoundedCornerShape(5.dp)),
                    contentAlignment = Alignment.Center) {
                    if (ricorda) Text("✓", color = TracColors.black, fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.width(10.dp))
                Text("RICORDA", color = TracColors.yellow, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            if (msg.isNotBlank()) Text(msg, modifier = Modifier.padding(top = 8.dp), color = TracColors.alarm, fontSize = 46.sp,
                fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 52.sp)
            // Takes the leftover height so the keypad sits at the bottom.
            Spacer(Modifier.weight(1f))
            // callback del tastierino, ricordate tra le ricomposizioni.
            val onDigit = remember { { d: String -> if (pin.length < 6 && !busy) { pin += d; msg = "" } } }
            // Does nothing on an empty PIN.
            val onBackspace = remember { { if (pin.isNotEmpty()) pin = pin.dropLast(1) } }
            // The pin is passed as a getter, so submit reads the digits present at tap time; the
            // callback is rebuilt only when a keyed value changes.
            val onSubmit = remember(scope, ctx, api, store, onUnlock, onRevoked) {
                { submitLockScreen(scope, { pin }, { pin = it }, { busy = it }, { msg = it }, ctx, api, store, onUnlock, onRevoked) { ricorda = it } }
            }
            NumericPad(keyTap, onDigit, onBackspace, onSubmit)
        }
    }
    // overlay durante l'accesso
    if (busy) SupercarOverlay("ACCESSO IN CORSO")
    } // fine Box con overlay
}
