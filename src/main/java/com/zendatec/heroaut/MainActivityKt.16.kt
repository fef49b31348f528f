package com.zendatec.heroaut

import org.json.JSONObject

// Saves a dispensing record through the API; when the save fails, the record is queued
// offline in the secure store so it can be sent later.
private suspend fun persistEro(
    api: Api,
    imp: Int,
    ter: Int,
    eroId: String,
    aut: Int,
    vei: Int,
    targa: String,
    km: Int,
    nonce: String,
    rsig: String,
    ttz: Long,
    litriCent: Long,
    impulsi: Long,
    veicoloDes: String,
    prodotto: String,
    pompa: Int,
    store: SecureStore,
    onLog: (String) -> Unit,
    onSaved: (Long, Long) -> Unit
) {
    // Taken once so a queued copy carries the same ts as the failed attempt.
    val ts = System.currentTimeMillis()
    when (val r = api.salvaErogazione(imp, ter, eroId, aut, vei, targa, km, litriCent, impulsi, nonce, rsig, ts, ttz)) {
        is ApiResult.Ok -> {
            val rec = r.data as Number
            onLog("✓ Salvato (rec ${r.data}).")
            onSaved(rec.toLong(), litriCent)
        }
        else -> {
            // Every non-Ok result queues the record.
            val job = JSONObject()
                .put("imp", imp).put("ter", ter).put("erogatore", eroId)
                .put("aut", aut).put("vei", vei).put("targa", targa).put("km", km)
                .put("litriCent", litriCent).put("impulsi", impulsi)
                .put("nonce", nonce).put("sig", rsig).put("ts", ts).put("ttz", ttz)
                .put("des", veicoloDes).put("pro", prodotto).put("pmp", pompa)
            store.queueAdd(job.toString())
            onLog("Offline: erogazione in coda (${store.queueSize} da inviare).")
            // Record number 0 marks a queued dispensing with no server record yet; the litres are
            // still reported so totals stay consistent.
            onSaved(0L, litriCent)
        }
    }
}
