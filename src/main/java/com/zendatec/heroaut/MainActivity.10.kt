package com.zendatec.heroaut

import android.content.Context
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun runEroga(
    onLog: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    stopReq: AtomicBoolean,
    ble: BleEroClient,
    scope: CoroutineScope,
    blocked: MutableState<Boolean>,
    erogatori: MutableState<List<Erogatore>>,
    presenti: MutableState<Set<String>>,
    veiProMask: MutableState<Int>,
    ctx: Context,
    store: SecureStore,
    targaRichiesta: Boolean,
    api: Api,
    kmRichiesti: Boolean,
    serverBusy: MutableState<Boolean>,
    serverOk: MutableState<Boolean>,
    OFFLINE_MAX_MS: Long,
    bigMsg: MutableState<String>,
    targa: MutableState<String>,
    targaWarn: MutableState<Boolean>,
    km: MutableState<String>,
    authPump: MutableState<Int>,
    liveVol: MutableState<Long>,
    phase: MutableState<EroPhase>,
    erogazioni: MutableState<List<Erogazione>>,
    eroReloadKey: MutableState<Int>,
    pump: Int
) {
    if (blocked.value) {
        onLog("UTENTE BLOCCATO")
        return
    }
    val ero = erogatori.value.firstOrNull { it.pompa == pump }
    if (ero == null) {
        onLog("Pompa $pump non configurata")
        return
    }
    if (!presenti.value.contains(ero.id)) {
        onLog("Erogatore $pump non presente nell'area")
        return
    }
    if (!prodottoCompatibile(veiProMask, ero)) {
        onLog("Carburante non previsto per il veicolo")
        return
    }
    setBusy(true)
    // Clears any stop request left from an earlier run; the last callback polls this flag, so a
    // stale true would cancel this dispense at once.
    stopReq.set(false)
    ble.stopPresenceScan()
    scope.launch {
        val online = isOnline(ctx)
        if (online) {
            doServerSync(api, store, onLog, serverBusy, serverOk, erogatori, OFFLINE_MAX_MS, blocked)
        }
        // Runs even when offline, so the block state is recomputed against OFFLINE_MAX_MS whether
        // or not a sync happened.
        recomputeBlocked(store, OFFLINE_MAX_MS, blocked)
        if (blocked.value || !store.autistaAb) {
            onLog("Autista non abilitato")
            showEroWarn(scope, bigMsg, "AUTISTA NON ABILITATO")
            setBusy(false)
            return@launch
        }
        // chiave dell'erogatore dalla cache locale (vuota se assente o JSON non valido)
        var key = ""
        try {
            key = JSONObject(store.eroKeysJson).optString(ero.id, "")
        } catch (e: Exception) {
        }
        // An empty key only stops the dispense when offline; online, erogaFlow still runs with an
        // empty key.
        if (key.isEmpty() && !online) {
            onLog("Erogatore non abilitato (nessuna chiave, offline)")
            showEroWarn(scope, bigMsg, "EROGATORE NON ABILITATO")
            setBusy(false)
            return@launch
        }
        // veicolo: prima dalla cache, altrimenti dal server
        val veiR: VeicoloInfo? = if (targaRichiesta) {
            val info = veicoloFromCache(store, targa.value)
                ?: (api.veicoloByTarga(store.impCode, store.terminale, targa.value) as? ApiResult.Ok)?.data as VeicoloInfo?
            if (info == null) {
                onLog("Targa non trovata")
                targaWarn.value = true
                // The warning is cleared after 3 s in its own coroutine, so this return is not
                // delayed.
                scope.launch {
                    delay(3000)
                    targaWarn.value = false
                }
                setBusy(false)
                return@launch
            }
            if (!info.abilitato) {
                onLog("Veicolo non abilitato")
                targaWarn.value = true
                scope.launch {
                    delay(3000)
                    targaWarn.value = false
                }
                setBusy(false)
                return@launch
            }
            // The plate is added to history only once the vehicle is found and enabled.
            store.addTargaHistory(targa.value)
            info
        } else {
            null
        }
        // Km is used only when both plate and km are required; empty or non-numeric input becomes
        // 0.
        val kmVal = if (targaRichiesta && kmRichiesti) km.value.toIntOrNull() ?: 0 else 0
        erogaFlow(
            api, ble, store,
            store.impCode, store.terminale, store.autNum,
            veiR?.num ?: 0,
            veiR?.targa ?: "",
            kmVal,
            ero.id, key,
            veiR?.descrizione ?: "",
            ero.prodotto, ero.pompa, online, onLog,
            {
                authPump.value = pump
                liveVol.value = 0L
                phase.value = EroPhase.WAITING
            },
            { c: Long ->
                liveVol.value = c
                if (phase.value == EroPhase.WAITING) {
                    phase.value = EroPhase.EROGATING
                }
            },
            { c: Long ->
                liveVol.value = c
                phase.value = EroPhase.DONE
            },
            { rec: Long, c: Long ->
                if (rec > 0L) {
                    val now = System.currentTimeMillis()
                    val newRec = Erogazione(
                        rec, now,
                        SimpleDateFormat("dd/MM/yy HH:mm", Locale.ITALY).format(Date(now)),
                        veiR?.descrizione ?: "",
                        veiR?.targa ?: "",
                        erogazioni.value.firstOrNull()?.autistaDes ?: "",
                        ero.prodotto, kmVal, c / 100.0,
                        store.terminale, ero.pompa
                    )
                    store.erogazioneAppend(eroToJson(newRec).toString())
                    // New records go first, keeping the list newest-first.
                    erogazioni.value = listOf(newRec) + erogazioni.value
                }
            },
            { phase.value = EroPhase.CANCELLED },
            { msg: String ->
                showEroWarn(
                    scope, bigMsg,
                    if (msg.isBlank()) "EROGATORE NON ABILITATO" else msg.uppercase(Locale.ROOT)
                )
            },
            {
                // Only an unfinished phase is reset; DONE and CANCELLED are kept.
                if (phase.value == EroPhase.WAITING || phase.value == EroPhase.EROGATING) {
                    phase.value = EroPhase.IDLE
                }
                eroReloadKey.value = eroReloadKey.value + 1
            },
            { e: Erogazione ->
                // aggiunge l'erogazione solo se non è già in elenco
                if (erogazioni.value.none { it.rec == e.rec }) {
                    store.erogazioneAppend(eroToJson(e).toString())
                    erogazioni.value = listOf(e) + erogazioni.value
                }
            },
            { stopReq.get() }
        )
        // Every early return above also clears busy before leaving.
        setBusy(false)
    }
}
