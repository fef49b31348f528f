package com.zendatec.heroaut

import androidx.compose.runtime.MutableState

// Server synchronisation routine for the main screen: it marks the server as busy, syncs with the
// store, updates the server and erogatori state, uploads the queue when data arrives, and
// recomputes the blocked flag.
private suspend fun mainScreenDoServerSync(api: Api, store: SecureStore, log: (String) -> Unit, serverBusy: MutableState<Boolean>, serverOk: MutableState<Boolean>, erogatori: MutableState<List<Erogatore>>, OFFLINE_MAX_MS: Long, blocked: MutableState<Boolean>): Boolean {
    mainScreenLambda200(serverBusy, true)
    try {
        val syncData = syncToStore(api, store)
        if (syncData != null) {
            mainScreenLambda197(serverOk, true)
            // An empty list keeps the erogatori already shown.
            if (!syncData.erogatori.isEmpty()) {
                mainScreenLambda130(erogatori, syncData.erogatori)
            }
            uploadQueue(api, store, log)
            mainScreenRecomputeBlocked(store, OFFLINE_MAX_MS, blocked)
            return true
        }
        // A null result counts as failure; upload and blocked recompute are skipped.
        mainScreenLambda197(serverOk, false)
        return false
    } finally {
        // Runs on every exit, exceptions included, so serverBusy is never left true.
        mainScreenLambda200(serverBusy, false)
    }
}
