package com.zendatec.heroaut

// Calls the server sync, copies the result into the secure store and serialises the
// keys, vehicles and dispensers to JSON. Returns the sync data, or null on an error result.
private suspend fun syncToStore(api: Api, store: SecureStore): SyncData? {
    val r = api.sync(store.impCode, store.terminale, store.autNum)
    if (r is ApiResult.Ok) {
        val s = r.data
        store.autistaAb = s.ab
        store.modalitaTrac = s.modalitaTrac
        store.autistaTar = s.tar
        store.autistaRkm = s.rkm
        // Epoch milliseconds, recorded only after a successful sync.
        store.lastSyncMs = System.currentTimeMillis()
        val ko = org.json.JSONObject()
        s.keys.forEach { (k, v) -> ko.put(k, v) }
        store.eroKeysJson = ko.toString()
        val vj = org.json.JSONArray()
        s.veicoli.forEach { v ->
            vj.put(
                org.json.JSONObject().put("num", v.num).put("des", v.descrizione)
                    .put("tar", v.targa).put("abi", v.abilitato).put("km", v.km)
                    .put("pro", v.proMask)
                    .put("uid", v.uid).put("rta", v.reqTarga).put("rkm", v.reqKm)
            )
        }
        // Unlike the dispensers below, the vehicle list is always overwritten, so an empty list
        // from the server clears the stored vehicles.
        store.vehiclesJson = vj.toString()
        // The stored dispenser list is only replaced when the server sent at least one.
        if (s.erogatori.isNotEmpty()) {
            val ej = org.json.JSONArray()
            s.erogatori.forEach { e ->
                ej.put(
                    org.json.JSONObject().put("id", e.id).put("prodotto", e.prodotto)
                        .put("pompa", e.pompa).put("cpr", e.prodCod)
                )
            }
            store.erogatoriJson = ej.toString()
        }
        return s
    }
    // Any result other than Ok returns here without writing to the store, so the previous values
    // and lastSyncMs are kept.
    return null
}
