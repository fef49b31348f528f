package com.zendatec.heroaut

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// =====================================================================
//  CODICE CLIENTE / AUTISTA / PIN: prima configurazione
// =====================================================================
@Composable
private fun EnrollScreen(
    api: Api,
    store: SecureStore,
    scope: CoroutineScope,
    onEnrolled: (Int) -> Unit
) {
    val ctx = LocalContext.current
    var cliente by remember { mutableStateOf("") }
    var autista by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var consensoDati by remember { mutableStateOf(false) }
    // "Inviare n°Tel al Server": default disattivo
    var consensoTel by remember { mutableStateOf(false) }
    // Precaricamento: codici cliente/autista dallo store, altrimenti dall'ultima configurazione salvata.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the preload runs once when the screen enters composition. Later
        // recompositions never overwrite what the user typed. A stored value of 0 or less counts
        // as unset.
        if (store.impCode > 0) cliente = store.impCode.toString()
        if (store.autNum > 0) autista = store.autNum.toString()
        // The saved configuration only fills fields that are still blank, so store values take
        // priority over it. If load returns null, the fields stay empty.
        if (cliente.isBlank() || autista.isBlank()) {
            LastConfig.load(ctx)?.let { (c, a) ->
                if (cliente.isBlank()) cliente = c.toString()
                if (autista.isBlank()) autista = a.toString()
            }
        }
    }

    ActivateConnectivity(false)

    Column(Modifier.fillMaxSize()) {
        HeroHeader(busy = busy, title = "")

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            // Area scorrevole: compilazione. I pulsanti restano sempre VISIBILI.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    buildAnnotatedString {
                        append("PRIMA CONFIGURAZIONE")
                        withStyle(SpanStyle(color = TracColors.txtDim, fontSize = 13.sp)) {
                            append("    [V169]")
                        }
                    },
                    color = TracColors.yellow, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // Campi solo numerici: cliente max 4 cifre, autista e PIN max 6.
                InlineField("CODICE CLIENTE", cliente) { cliente = it.filter(Char::isDigit).take(4) }
                // Non-digits are dropped before truncating. Pasting "12-34-56-78" gives "123456"
                // here, and the same text pasted into the cliente field gives "1234".
                InlineField("CODICE AUTISTA", autista) { autista = it.filter(Char::isDigit).take(6) }
                InlineField("PIN-CODE", pin) { pin = it.filter(Char::isDigit).take(6) }

                // The error line takes up space only when there is a message, so the
                // authorisations move up when msg is cleared.
                if (msg.isNotBlank()) {
                    Text(
                        msg, color = TracColors.alarm, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }

                Spacer(Modifier.height(10.dp))
                Text(
                    "AUTORIZZAZIONI",
                    color = TracColors.yellow, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                ConsentItem(
                    title = "Traffico dati",
                    description = "WiFi, Bluetooth e rete cellulare",
                    checked = consensoDati,
                    onCheckedChange = { consensoDati = it }
                )
                ConsentItem(
                    title = "Inviare n°Tel al Server",
                    description = "il numero viene inviato al server HERO",
                    checked = consensoTel,
                    onCheckedChange = { consensoTel = it }
                )
            }

            Spacer(Modifier.height(8.dp))
            // Tasti compatti e affiancati sotto l'area scorrevole.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                Button(
                    onClick = { cliente = ""; autista = ""; pin = ""; msg = "" },
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TracColors.panel, contentColor = TracColors.yellow
                    ),
                    modifier = Modifier.weight(1f).height(52.dp)
                ) { Text("🧹", fontSize = 22.sp) }

                // The clear button keeps both consent boxes as they are and resets only the text
                // fields and the message. It is disabled while busy, like the proceed button.
                Button(
                    onClick = { proceed(api, store, scope, busy, { busy = it }, cliente, autista, pin, { msg = it }, consensoDati, consensoTel, ctx, onEnrolled) },
                    enabled = !busy && cliente.isNotBlank() && autista.isNotBlank() && pin.length == 6,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TracColors.yellow, contentColor = TracColors.black
                    ),
                    modifier = Modifier.weight(1f).height(52.dp)
                ) {
                    // The label follows busy, so the user sees that a check is running while both
                    // buttons are disabled.
                    Text(
                        if (busy) "VERIFICA..." else "PROSEGUI",
                        fontWeight = FontWeight.Black, fontSize = 16.sp
                    )
                }
            }
        }
    }
}

/** Casella TESTO compatta: etichetta piccola sopra, valore centrato nella casella. */
@Composable
private fun InlineField(label: String, value: String, onChange: (String) -> Unit) {
    // Label above a single-line centred field. The value is shown exactly as given, and any
    // filtering or length limit is up to the caller's onChange.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            label, color = TracColors.yellow, fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 4.dp, bottom = 2.dp)
        )
        TextField(
            value = value, onValueChange = onChange, singleLine = true,
            textStyle = TextStyle(
                color = TracColors.yellow, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            ),
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = TracColors.panel, unfocusedContainerColor = TracColors.panel,
                focusedTextColor = TracColors.yellow, unfocusedTextColor = TracColors.yellow,
                focusedIndicatorColor = TracColors.yellow, unfocusedIndicatorColor = TracColors.yellow,
                cursorColor = TracColors.yellow
            ),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Consent row: checkbox plus title and description. The caller holds the checked state.
 */
@Composable
private fun ConsentItem(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = TracColors.yellow,
                uncheckedColor = Color.Gray,
                checkmarkColor = Color.Black
            )
        )

        // Tapping the text calls the same callback with the inverted value, so the row toggles
        // without hitting the small checkbox.
        Column(
            modifier = Modifier
                .padding(start = 2.dp)
                .clickable { onCheckedChange(!checked) }
        ) {
            Text(
                text = title,
                color = TracColors.txtSoft,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = description,
                color = TracColors.txtDim,
                fontSize = 11.sp
            )
        }
    }
}
