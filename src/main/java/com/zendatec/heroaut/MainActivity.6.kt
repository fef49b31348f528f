package com.zendatec.heroaut

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --- ACCESSORI LETTURA/SCRITTURA STATO (isolano il backing field delegato) ---
private fun readCliente(s: MutableState<String>) = s.value
private fun writeCliente(s: MutableState<String>, v: String) { s.value = v }
private fun readAutista(s: MutableState<String>) = s.value
private fun writeAutista(s: MutableState<String>, v: String) { s.value = v }
private fun readPin(s: MutableState<String>) = s.value
private fun writePin(s: MutableState<String>, v: String) { s.value = v }
private fun readMsg(s: MutableState<String>) = s.value
private fun writeMsg(s: MutableState<String>, v: String) { s.value = v }
private fun readBusy(s: MutableState<Boolean>) = s.value
private fun writeBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readConsensoDati(s: MutableState<Boolean>) = s.value
private fun writeConsensoDati(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readConsensoTel(s: MutableState<Boolean>) = s.value
private fun writeConsensoTel(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// --- LOGICA ENROLL ---
private fun enrollProceed(
    api: Api,
    store: SecureStore,
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    clienteDelegate: MutableState<String>,
    autistaDelegate: MutableState<String>,
    pinDelegate: MutableState<String>,
    msgDelegate: MutableState<String>,
    consensoDatiDelegate: MutableState<Boolean>,
    consensoTelDelegate: MutableState<Boolean>,
    ctx: Context,
    onEnrolled: (Int) -> Unit,
) {
    // Re-entry guard: taps while an enroll is in flight are ignored. Busy is cleared here only on
    // an error.
    if (readBusy(busyDelegate)) return
    if (readCliente(clienteDelegate).isBlank() || readAutista(autistaDelegate).isBlank() || readPin(pinDelegate).length != 6) {
        writeMsg(msgDelegate, "Compila tutti i campi (PIN 6 cifre)"); return
    }
    if (!readConsensoDati(consensoDatiDelegate) || !readConsensoTel(consensoTelDelegate)) {
        writeMsg(msgDelegate, "Servono tutte e due le autorizzazioni in fondo"); return
    }
    writeBusy(busyDelegate, true); writeMsg(msgDelegate, "")
    // A non-numeric cliente or autista is sent as 0 rather than rejected.
    val cliente = readCliente(clienteDelegate).toIntOrNull() ?: 0
    val autista = readAutista(autistaDelegate).toIntOrNull() ?: 0
    // Only the length is checked, and the PIN goes on as a number, so "012345" becomes 12345.
    val pin = readPin(pinDelegate).toInt()
    // Set before launching so the enroll request carries this device's id.
    api.deviceId = store.deviceId
    scope.launch {
        val tel = readPhoneNumber(ctx)
        when (val r = api.enroll(cliente, autista, pin, store.deviceId, tel, ssaid = store.ssaid)) {
            is ApiResult.Ok -> {}
            is ApiResult.Err -> {
                // On error, return before any config or PIN hash is stored, so nothing is saved
                // locally.
                writeMsg(msgDelegate, r.message)
                writeBusy(busyDelegate, false)
                return@launch
            }
        }
        store.saveConfig(cliente, autista); LastConfig.save(ctx, cliente, autista)
        store.savePinHash(pin)
        syncToStore(api, store)
        onEnrolled(pin)
    }
}

// --- GESTIONE CONSENSO TELEFONO ---
private fun onConsensoTelChanged(ctx: Context, consensoTelDelegate: MutableState<Boolean>, newVal: Boolean) {
    writeConsensoTel(consensoTelDelegate, newVal)
    // The toggle is always stored. The number hint is requested only when enabling, and only from
    // a MainActivity context.
    if (newVal) {
        (ctx as? MainActivity)?.requestPhoneNumberHint()
    }
}
