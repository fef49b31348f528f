package com.zendatec.heroaut

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

private suspend fun erogaFlow(api: Api, ble: BleEroClient, store: SecureStore, imp: Int, ter: Int, aut: Int, vei: Int, targa: String, km: Int, eroId: String, key: String, veicoloDes: String, prodotto: String, pompa: Int, online: Boolean, log: (String) -> Unit, onAuthorized: () -> Unit, onVolume: (Long) -> Unit, onResult: (Long) -> Unit, onSaved: (Long, Long) -> Unit, onCancelled: () -> Unit, onNotEnabled: (String) -> Unit, onFinished: () -> Unit, onRecovered: (Erogazione) -> Unit, stopRequested: () -> Boolean) {
    val line = Channel<String>(Channel.UNLIMITED)
    // The unlimited channel lets the BLE callback hand off lines with trySend without blocking or
    // dropping them.
    ble.onLine = { s -> line.trySend(s) }
    try {
        log("BLE: cerco erogatore $eroId...")
        val ok = withContext(Dispatchers.IO) { ble.open(eroId) }
        if (!ok) { log("ESP32 non trovato"); return }
        log("Connesso. Attendo nonce...")
        val ln = awaitLine(line, "NONCE ", 8000, log) ?: run { log("Nessun nonce"); return }
        val nonce = ln.removePrefix("NONCE ").trim()
        // Pending records are recovered after the nonce arrives and before this dispensing is
        // authorized.
        if (online) recoverPending(api, ble, line, eroId, log, onRecovered)
        val ar = (if (online) api.authorize(imp, aut, vei, eroId, nonce) else null)
        val exp: Long; val sig: String
        if (ar is ApiResult.Ok) { exp = ar.data.exp; sig = ar.data.sig }
        else {
            // 1) Revoca dal server -> MAI sblocco locale, nemmeno con chiave salvata.
            // 2) Qualsiasi altra risposta di errore -> neppure.
            // 3) Fallback locale: SOLO se irraggiungibile/non risponde E ho la K_dev in salvadanaio.
            val motivo = ar as? ApiResult.Err
            // A network failure is told apart from other errors only by this message prefix.
            val rete = ar is ApiResult.Err && ar.message.startsWith("Connessione fallita")
            // Local unlock needs a saved key and either no server call (offline) or a network
            // failure. A revoke or any other server error always ends here.
            if (key.isEmpty() || (ar != null && !rete)) {
                if (motivo != null) {
                    val msg = if (motivo.message == "__REVOKED__") "Dispositivo congedato dal gestore" else motivo.message
                    log("Autorizzazione negata: $msg")
                    onNotEnabled(msg)  // come "non abilitato"
                    return
                } else {
                    // irraggiungibile ma senza K_dev salvata: non puoi autorizzare in locale.
                    log("Server non raggiungibile e nessuna K_dev: non autorizzabile")
                    onNotEnabled("EROGATORE NON ABILITATO")
                    return
                }
            }
            if (online) log("Server non raggiungibile: autorizzo in LOCALE con K_dev (offline).")
            // Local token expires 120 seconds from now, in epoch seconds.
            exp = System.currentTimeMillis()/1000 + 120
            sig = HeroToken.signAuth(key, nonce, eroId, vei.toString(), exp)
        }
        withContext(Dispatchers.IO) { ble.send("AUTH $vei $exp $sig") }
        val ab = awaitLine(line, "AUTH ", 6000, log) ?: run { log("ESP rifiuta: timeout"); return }
        if (!ab.startsWith("AUTH OK")) { log("ESP rifiuta: ${ab}"); return }
        onAuthorized()
        log("Autorizzato ✓  ESTRARRE EROGATORE e rifornisci.")
        var resLine: String? = null; var canceled = false; var stopSent = false; var cancelLine = ""
        // Attende RESULT o CANCEL dal pod, inoltrando lo STOP se richiesto dall'operatore.
        withTimeoutOrNull(200_000) {
            // A stop requested during authorization is sent before the first wait.
            if (stopRequested() && !stopSent) { withContext(Dispatchers.IO) { ble.send("STOP") }; stopSent = true }
            while (true) {
                // The 400 ms receive timeout makes the loop check for a stop request at least that
                // often.
                val ln = withTimeoutOrNull(400) { line.receive() }
                if (ln != null) {
                    when {
                        ln.startsWith("VOL ") -> onVolume(ln.removePrefix("VOL ").trim().toLongOrNull() ?: 0)
                        ln.startsWith("LOG ") -> log(ln.removePrefix("LOG "))
                        ln.startsWith("RESULT ") -> { resLine = ln; return@withTimeoutOrNull }
                        ln.startsWith("CANCEL") -> { cancelLine = ln; canceled = true; return@withTimeoutOrNull }
                        else -> log(ln)
                    }
                }
                if (stopRequested() && !stopSent) { withContext(Dispatchers.IO) { ble.send("STOP") }; stopSent = true }
            }
        }
        var litriCent = 0L; var impulsi = 0L; var rsig = ""; var tsEro = 0L; var ttz = 0L
        val saved = if (canceled) {
            log("Operazione annullata per timeout")
            onCancelled()
            val cp = cancelLine.trim().split(" ")
            // CANCEL needs six fields: litres in cents at index 2, pulses at 3, signature at 4,
            // ttz at 5.
            if (cp.size < 6) { log("Pod con firmware < 049: annullo per timeout non riportato al server."); return }
            litriCent = cp[2].toLongOrNull() ?: 0; impulsi = cp[3].toLongOrNull() ?: 0
            val csigInt = cp[4]; cp[5].toLongOrNull()?.let { ttz = it }
            persistEro(api, imp, ter, eroId, aut, vei, targa, km, nonce, log, veicoloDes, prodotto, pompa, store, onSaved, litriCent, impulsi, csigInt, ttz)
            // The cancel path saves through persistEro and returns, so the queue below only
            // handles RESULT.
            return
        } else {
            val rl = resLine
            if (rl == null) { log("Nessun risultato"); return }
            // RESULT fields are litres in cents, pulses, signature and an optional ttz. Missing
            // values become 0 or empty.
            val p = rl.trim().split(" "); litriCent = p.getOrNull(1)?.toLongOrNull() ?: 0; impulsi = p.getOrNull(2)?.toLongOrNull() ?: 0; rsig = p.getOrNull(3) ?: ""
            p.getOrNull(4)?.toLongOrNull()?.let { ttz = it }
            // If a stop was sent, the result is still saved but reported as cancelled.
            if (stopSent) onCancelled() else onResult(litriCent)
            // 4550 cents is logged as 45.5 L.
            log("Erogati ${litriCent/100.0} L.")
            // Milliseconds here, while exp is in seconds.
            tsEro = System.currentTimeMillis()
            api.salvaErogazione(imp, ter, eroId, aut, vei, targa, km, litriCent, impulsi, nonce, rsig, tsEro, ttz)
        }
        if (saved is ApiResult.Ok) { log("✓ Salvato (rec ${saved.data})."); onSaved(saved.data, litriCent) }
        else {
            val rec = JSONObject().put("imp",imp).put("ter",ter).put("erogatore",eroId).put("aut",aut).put("vei",vei)
                .put("targa",targa).put("km",km).put("litriCent",litriCent).put("impulsi",impulsi).put("nonce",nonce)
                .put("sig",rsig).put("ts",tsEro).put("ttz",ttz).put("des",veicoloDes).put("pro",prodotto).put("pmp",pompa)
            store.queueAdd(rec.toString())
            log("Offline: erogazione in coda (${store.queueSize} da inviare).")
            // Record 0 means the dispensing was queued, not saved.
            onSaved(0, litriCent)
        }
    } finally {
        onFinished()
        // The callback is cleared before close on every return path.
        ble.onLine = null
        ble.close()
    }
}
