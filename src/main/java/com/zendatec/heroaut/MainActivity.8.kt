package com.zendatec.heroaut

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun pinOf(pin: MutableState<String>): String = pin.value

private fun setPin(pin: MutableState<String>, v: String) {
    pin.value = v
}

private fun msgOf(msg: MutableState<String>): String = msg.value

private fun setMsg(msg: MutableState<String>, v: String) {
    msg.value = v
}

private fun busyOf(busy: MutableState<Boolean>): Boolean = busy.value

private fun setBusy(busy: MutableState<Boolean>, v: Boolean) {
    busy.value = v
}

private fun ricordaOf(ricorda: MutableState<Boolean>): Boolean = ricorda.value

private fun setRicorda(ricorda: MutableState<Boolean>, v: Boolean) {
    ricorda.value = v
}

/** Conferma il PIN inserito. */
private fun submit(
    scope: CoroutineScope,
    pin: MutableState<String>,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    ctx: Context,
    api: Api,
    store: SecureStore,
    onUnlock: (Int) -> Unit,
    onRevoked: () -> Unit,
    ricorda: MutableState<Boolean>,
) {
    // Only a complete 6-character PIN is sent, and never while a request is still running. The
    // busy flag blocks double taps.
    if (pinOf(pin).length != 6 || busyOf(busy)) return
    setBusy(busy, true)
    setMsg(msg, "")
    // Leading zeros are lost here. For example, "012345" becomes 12345, and that number is what
    // gets hashed, remembered and passed to onUnlock.
    val pinInt = pinOf(pin).toInt()
    scope.launch {
        val tel = readPhoneNumber(ctx)
        // The api gets the stored device id before enroll is called.
        api.deviceId = store.deviceId
        val r = api.enroll(
            store.impCode, store.autNum, pinInt,
            store.deviceId, tel, ssaid = store.ssaid
        )
        when (r) {
            is ApiResult.Ok -> {
                // PIN confermato dal server: aggiorna la copia locale e procedi.
                store.savePinHash(pinInt)
                // Salva la scelta "Ricorda PIN".
                store.setRicordaPin(ricordaOf(ricorda))
                // -1 is stored when the PIN must not be remembered.
                store.setPinRicordato(if (ricordaOf(ricorda)) pinInt else -1)
                // Sync immediato post-enrollment, prima di sbloccare.
                syncToStore(api, store)
                // On success busy stays true, so further submits are ignored.
                onUnlock(pinInt)
            }
            is ApiResult.Err -> when {
                // A revoked device loses its enrollment, and input is re-enabled before onRevoked
                // runs.
                r.message == "__REVOKED__" -> { store.clearEnrollment(); setBusy(busy, false); onRevoked() }
                // Offline (connessione fallita): si accede solo se il PIN inserito corrisponde
                // a quello già confermato online e memorizzato in locale.
                (r.message.startsWith("Connessione fallita")) -> {
                    // Offline unlock needs a hash saved by an earlier online success.
                    if (store.hasPinHash && store.checkPin(pinInt)) {
                        store.setRicordaPin(ricordaOf(ricorda))
                        store.setPinRicordato(if (ricordaOf(ricorda)) pinInt else -1)
                        onUnlock(pinInt)
                    } else {
                        // Nessuna conferma: azzera la scelta "Ricorda PIN".
                        store.setRicordaPin(false)
                        store.setPinRicordato(-1)
                        setRicorda(ricorda, false)
                        setMsg(msg, if (!store.hasPinHash) "Offline: primo accesso richiede rete"
                                    else "PIN errato (offline)")
                        setPin(pin, "")
                        setBusy(busy, false)
                    }
                }
                else -> {
                    // On any other error the remembered PIN is cleared and the field is emptied
                    // for retry.
                    store.setRicordaPin(false)
                    store.setPinRicordato(-1)
                    setRicorda(ricorda, false)
                    setMsg(msg, r.message); setPin(pin, ""); setBusy(busy, false)
                }
            }
        }
    }
}

/** Tap sul toggle "Ricorda PIN": commuta lo stato e segnala il tap. */
private fun onRicordaKeyTap(keyTap: () -> Unit, ricorda: MutableState<Boolean>) {
    val v = !ricordaOf(ricorda)
    setRicorda(ricorda, v)
    keyTap()
}
