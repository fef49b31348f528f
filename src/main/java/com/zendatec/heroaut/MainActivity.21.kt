package com.zendatec.heroaut

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// Sends the queued records to the server, keeps the ones that fail, and rewrites the queue with them.
private suspend fun uploadQueue(api: Api, store: SecureStore, log: (String) -> Unit): Int {
    val queued = store.queueAll(); if (queued.isEmpty()) return 0
    val remaining = mutableListOf<String>(); var sent = 0
    val dateFmt = SimpleDateFormat("dd/MM/yy HH:mm", Locale.ITALY)
    for (raw in queued) {
        // Records that are not valid JSON are kept unchanged.
        val o = try { JSONObject(raw) } catch (e: Exception) { remaining.add(raw); continue }
        // Ricostruisce gli argomenti dal record in coda (litriCent/impulsi numerici)
        val r = try {
            api.salvaErogazione(
                o.getInt("imp"), o.getInt("ter"), o.getString("erogatore"), o.getInt("aut"),
                o.getInt("vei"), o.getString("targa"), o.getInt("km"),
                o.getLong("litriCent"), o.getLong("impulsi"),
                o.getString("nonce"), o.getString("sig"),
                o.optLong("ts", 0), o.optLong("ttz", 0))
        } catch (e: Exception) { remaining.add(raw); continue }
        if (r is ApiResult.Ok) {
            sent++
            // Ricostruisce la riga leggibile -> archivio
            try {
                val tsMillis = o.optLong("ts", 0)
                val etichetta = (r.data as Number).toLong()
                // A missing or zero ts gives an empty date.
                val dataLocale = if (tsMillis > 0) dateFmt.format(Date(tsMillis)) else ""
                val ero = Erogazione(
                    numero = etichetta, data = tsMillis, dataLocale = dataLocale,
                    prodotto = o.optString("des"), targa = o.optString("targa"),
                    badge = "", badgeId = o.optString("pro"), km = o.optLong("km"),
                    litri = o.optLong("litriCent") / 100.0, ter = o.optInt("ter"),
                    pmp = o.optInt("pmp"))
                // If building or archiving the row throws after the server accepted it, the raw
                // record stays queued and is sent again on a later run.
                store.erogazioneAppend(eroToJson(ero).toString())
            } catch (e: Exception) { remaining.add(raw) }
        }
        else remaining.add(raw)
    }
    // The queue is rebuilt only from records that failed, in their original order, so every record
    // the server accepted and archived leaves the queue.
    store.queueClear(); remaining.forEach { store.queueAdd(it) }
    if (sent > 0) log("Coda: $sent erogazioni trasferite.")
    return sent
}
