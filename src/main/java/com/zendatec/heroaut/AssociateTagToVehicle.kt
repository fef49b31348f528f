/*
 * Runs as a suspend block: one server call, then a cache update and confirmation on success, or a
 * logged failure otherwise.
 */
package com.zendatec.heroaut

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Associates the scanned card UID with the selected vehicle and reports the outcome.
internal class AssociateTagToVehicle(
    private val api: Api,
    private val store: SecureStore,
    private val veiSel: VeicoloInfo,
    private val uid: String,
    private val onLog: (String) -> Unit,
    private val scope: CoroutineScope,
    private val bigMsg: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The plate, not the vehicle number, identifies the vehicle on the server.
        val r = api.setVeicoloUid(store.impCode, store.terminale, veiSel.targa, uid)
        when (r) {
            is ApiResult.Ok -> {
                // The cache is keyed by vehicle number and is changed only after the server
                // accepts.
                setVeicoloUidInCache(store, veiSel.num, uid)
                onLog("Tessera $uid associata a ${veiSel.targa}")
                showBigMessage(scope, bigMsg, "${veiSel.targa}\nUID $uid OK")
            }
            else -> {
                // Any non-Ok result lands here; a result that is not an Err logs null as its
                // message.
                onLog("Associazione UID fallita: ${(r as? ApiResult.Err)?.message}")
                showBigMessage(scope, bigMsg, "UID $uid\nASSOC. FALLITA")
            }
        }
    }
}
