package com.zendatec.heroaut

import java.security.SecureRandom
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Simulated erogation (test mode without a real pole). Emulates the whole flow:
 *  authorization, fill with increasing volume, result signed with K_dev,
 *  and saving (or queueing if offline). */
private suspend fun simulateEroga(
    api: Api, store: SecureStore, imp: Int, ter: Int, aut: Int, vei: Int,
    targa: String, km: Int, eroId: String, key: String, veicoloDes: String,
    prodotto: String, pompa: Int,
    log: (String) -> Unit,
    onAuthorized: () -> Unit, onVolume: (Long) -> Unit, onResult: (Long) -> Unit,
    onSaved: (rec: Long, litriCent: Long) -> Unit, onCancelled: () -> Unit,
    onFinished: () -> Unit
) {
    // onFinished runs on every exit, including early returns and exceptions.
    try {
        log("SIM: erogatore $eroId (pod simulato)")
        // 16 random bytes as 32 hex chars; the same nonce goes to authorization, signature and
        // save.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

        // 1) Authorization, requested only when no key is available
        if (key.isEmpty()) {
            when (val a = api.authorize(imp, aut, vei, eroId, nonce)) {
                is ApiResult.Ok -> Unit
                is ApiResult.Err -> { log("Autorizzazione negata: ${a.message}"); onCancelled(); return }
            }
        }
        onAuthorized()
        log("Autorizzato ✓ (SIM) - erogazione in corso...")

        // 2) Fill: target and increasing volume (updates the UI)
        val target = (2L..20L).random() * 100L
        var c = 0L
        // Steps of 10 hundredths every 100 ms; coerceAtMost makes the last update equal the target
        // exactly, e.g. 700 gives 70 updates over about 7 s.
        while (c < target) { c = (c + 10).coerceAtMost(target); onVolume(c); delay(100) }
        val litriCent = target
        val impulsi = litriCent

        // 3) Sign the result
        if (key.isEmpty()) { log("SIM: manca la K_dev (serve un sync online) -> impossibile firmare il risultato"); onCancelled(); return }
        val sig = HeroToken.signResult(key, nonce, eroId, litriCent, impulsi)
        onResult(litriCent)
        log("SIM: erogati ${litriCent / 100.0} L")

        // 4) Save, or queue if offline
        val tsEro = System.currentTimeMillis()
        val r = api.salvaErogazione(imp, ter, eroId, aut, vei, targa, km, litriCent, impulsi, nonce, sig, tsEro)
        val savedRec: Long
        if (r is ApiResult.Ok) {
            savedRec = r.data
            log("✓ Salvato (rec ${r.data}).")
        } else {
            // Queued records report rec 0, yet onSaved still runs.
            savedRec = 0L
            val o = JSONObject().put("imp", imp).put("ter", ter).put("erogatore", eroId)
                .put("aut", aut).put("vei", vei).put("targa", targa).put("km", km)
                .put("litriCent", litriCent).put("impulsi", impulsi).put("nonce", nonce)
                .put("sig", sig).put("ts", tsEro).put("des", veicoloDes).put("pro", prodotto).put("pmp", pompa)
            store.queueAdd(o.toString())
            log("Offline: erogazione in coda (${store.queueSize} da inviare).")
        }
        onSaved(savedRec, litriCent)
    } finally { onFinished() }
}
