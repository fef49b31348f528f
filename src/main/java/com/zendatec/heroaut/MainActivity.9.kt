package com.zendatec.heroaut

import android.app.ActivityManager
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray

/* ---------------- Cache ---------------- */

private fun veicoloFromCache(store: SecureStore, t: String): VeicoloInfo? {
    // Both the input and each cached "tar" are normalized this way, so "ab-123 cd" matches
    // "AB123CD".
    val norm = t.uppercase().replace(Regex("[^A-Z0-9]"), "")
    // Input with no letters or digits returns null, so it never matches entries whose "tar" is
    // empty.
    if (norm.isEmpty()) return null
    // Unreadable or malformed cached JSON gives null, the same as no match.
    return try {
        val arr = JSONArray(store.vehiclesJson)
        (0 until arr.length()).asSequence()
            .map { arr.getJSONObject(it) }
            .firstOrNull { o -> o.optString("tar").uppercase().replace(Regex("[^A-Z0-9]"), "") == norm }
            ?.let { o ->
                VeicoloInfo(
                    o.optInt("num"),
                    o.optString("des"),
                    o.optString("tar"),
                    o.optBoolean("abi", true),
                    o.optInt("km"),
                    o.optInt("pro"),
                    o.optString("uid"),
                    o.optBoolean("rta", true),
                    o.optBoolean("rkm", true)
                )
            }
    } catch (_: Exception) { null }
}

private fun veicoloByUidFromCache(store: SecureStore, uidHex: String): VeicoloInfo? {
    // Keeps only hex digits, so "04:a1:ff" and "04A1FF" compare equal.
    val u = uidHex.uppercase().replace(Regex("[^0-9A-F]"), "")
    if (u.isEmpty()) return null
    return try {
        val arr = JSONArray(store.vehiclesJson)
        (0 until arr.length()).asSequence()
            .map { arr.getJSONObject(it) }
            .firstOrNull { o -> o.optString("uid").uppercase().replace(Regex("[^0-9A-F]"), "") == u }
            ?.let { o ->
                VeicoloInfo(
                    o.optInt("num"),
                    o.optString("des"),
                    o.optString("tar"),
                    o.optBoolean("abi", true),
                    o.optInt("km"),
                    o.optInt("pro"),
                    o.optString("uid"),
                    o.optBoolean("rta", true),
                    o.optBoolean("rkm", true)
                )
            }
    } catch (_: Exception) { null }
}

fun setVeicoloUidInCache(store: SecureStore, num: Int, uidHex: String) {
    try {
        val arr = org.json.JSONArray(store.vehiclesJson)
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Every entry with this "num" gets the UID, not just the first one.
            if (o.optInt("num") == num) o.put("uid", uidHex)
        }
        // The whole array is written back; if parsing fails the store is left unchanged.
        store.vehiclesJson = arr.toString()
    } catch (_: Exception) {}
}

/* ---------------- Big message ---------------- */

fun showBigMessage(scope: CoroutineScope, bigMsg: MutableState<String>, msg: String) {
    bigMsg.value = msg
    // The message is cleared to empty after 3000 ms.
    scope.launch { delay(3000); bigMsg.value = "" }
}

private fun showEroWarn(scope: CoroutineScope, bigMsg: MutableState<String>, msg: String) {
    showBigMessage(scope, bigMsg, msg)
}

private fun confermaTarga(
    onLog: (String) -> Unit,
    ctx: Context,
    scope: CoroutineScope,
    targa: MutableState<String>,
    targaOk: MutableState<Boolean>,
    veiProMask: MutableState<Int>,
    api: Api,
    store: SecureStore,
    serverBusy: MutableState<Boolean>,
    bigMsg: MutableState<String>,
    veiReqKm: MutableState<Boolean>,
    km: MutableState<String>,
    kmOk: MutableState<Boolean>
) {
    // easter-egg: reset pieno dei dati app
    if (targa.value.trim().equals("RESET", ignoreCase = true)) {
        onLog("RESET: reset totale dati app")
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.clearApplicationUserData()
        // Nothing else runs after the app data is cleared.
        return
    }
    if (targa.value.isBlank()) {
        targaOk.value = false; veiProMask.value = 0; return
    }
    scope.launch {
        val online = isOnline(ctx)
        var vei: VeicoloInfo? = null
        if (online) {
            // Set only when online, but the finally block always resets it.
            serverBusy.value = true
        }
        try {
            if (online) {
                val r = api.veicoloByTarga(store.impCode, store.terminale, targa.value)
                if (r is ApiResult.Ok) vei = r.data
            }
            // The cache is used when offline or when the server result is not Ok.
            if (vei == null) {
                vei = veicoloFromCache(store, targa.value)
            }
            if (vei == null) {
                onLog("Targa non trovata")
                showBigMessage(scope, bigMsg, "TARGA\nNON TROVATA")
                targaOk.value = false
                veiProMask.value = 0
                return@launch
            }
            if (!vei.abilitato) {
                onLog("Veicolo non abilitato")
                showBigMessage(scope, bigMsg, "VEICOLO\nNON ABILITATO")
                targaOk.value = false
                veiProMask.value = 0
                return@launch
            }

            veiProMask.value = vei.proMask
            veiReqKm.value = vei.reqKm
            store.addTargaHistory(vei.targa)
            targaOk.value = true
            // pre-compila i KM con l'ultimo valore + 1
            km.value = (vei.km + 1).toString()
            store.setLastKm(km.value)
            // forza il campo in "stato di modifica"
            kmOk.value = false
        } finally {
            serverBusy.value = false
        }
    }
}

// ricalcola blocco operatività
private fun recomputeBlocked(store: SecureStore, offlineMaxMs: Long, blocked: MutableState<Boolean>) {
    // In modalità TRAC l'operatività è sempre bloccata
    if (store.modalitaTrac) { blocked.value = true; return }

    // Se non c'è alcun sync e l'operatore è Abilitato, consenti
    if (store.lastSyncMs == 0L) {
        // With no sync yet, only the operator flag decides; the offline limit does not apply.
        blocked.value = !store.autistaAb
        return
    }
    // Strictly greater than: with a 60000 ms limit, a sync exactly 60000 ms ago does not block.
    val offlineTooLong = (System.currentTimeMillis() - store.lastSyncMs) > offlineMaxMs
    blocked.value = (!store.autistaAb) || offlineTooLong
}
