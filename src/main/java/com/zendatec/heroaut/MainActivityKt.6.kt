package com.zendatec.heroaut

import android.content.Context
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file shows one section of the main screen's top-level helpers: the handlers for
// the BLE permission result, the pump start sequence, the NFC tag read and the keypad
// input for kilometres and plate. The members below are declared in other sections and
// are used here:
//   private fun getKm(kmDelegate: MutableState<String>): String
//   private fun setKm(kmDelegate: MutableState<String>, s: String)
//   private fun getTarga(targaDelegate: MutableState<String>): String
//   private fun setTarga(targaDelegate: MutableState<String>, s: String)
//   private fun isKmOk(kmOkDelegate: MutableState<Boolean>): Boolean
//   private fun isTargaOk(targaOkDelegate: MutableState<Boolean>): Boolean
//   private fun setTargaOk(targaOkDelegate: MutableState<Boolean>, z: Boolean)
//   private fun getPendingPump(pendingPumpDelegate: MutableState<Int>): Int
//   private fun setPendingPump(pendingPumpDelegate: MutableState<Int>, i: Int)
//   private fun setPompaPremuta(pompaPremutaDelegate: MutableState<Boolean>, z: Boolean)
//   private fun setConfTargaWarn(confTargaWarnDelegate: MutableState<Boolean>, z: Boolean)
//   private fun setConfKmWarn(confKmWarnDelegate: MutableState<Boolean>, z: Boolean)
//   private fun setVeiProMask(veiProMaskDelegate: MutableState<Int>, i: Int)
//   private fun isTargaSelected(targaSelectedDelegate: MutableState<Boolean>): Boolean
//   private fun setTargaSelected(targaSelectedDelegate: MutableState<Boolean>, z: Boolean)
//   private fun speak(tts: TextToSpeech, ttsReadyDelegate: MutableState<Boolean>, voiceSlots: MutableState<List<Pair<Voice, Float>>>, keyToneDelegate: MutableState<Int>, text: String)
//   private fun blePerms(): Array<String>
//   private fun veicoloFromCache(store: SecureStore, t: String): VeicoloInfo?
//   private fun veicoloByUidFromCache(store: SecureStore, uidHex: String): VeicoloInfo?
//   fun showBigMessage(scope: CoroutineScope, bigMsgDelegate: MutableState<String>, msg: String)
//   private fun isOnline(ctx: Context): Boolean
//   runEroga(...) and confermaTarga(...), declared elsewhere and called by their full argument lists

private fun blePermsResult(
    onLog: (String) -> Unit,
    pendingPumpD: MutableState<Int>,
    setBusy: (Boolean) -> Unit,
    stopReq: AtomicBoolean,
    ble: BleEroClient,
    scope: CoroutineScope,
    blockedD: MutableState<Boolean>,
    erogatoriD: MutableState<List<Erogatore>>,
    presentiD: MutableState<Set<String>>,
    veiProMaskD: MutableState<Int>,
    ctx: Context,
    store: SecureStore,
    targaRich: Boolean,
    api: Api,
    kmRich: Boolean,
    serverBusyD: MutableState<Boolean>,
    serverOkD: MutableState<Boolean>,
    offlineMaxMs: Long,
    bigMsgD: MutableState<String>,
    targaD: MutableState<String>,
    targaWarnD: MutableState<Boolean>,
    kmD: MutableState<String>,
    authPumpD: MutableState<Int>,
    liveVolD: MutableState<Long>,
    phaseD: MutableState<EroPhase>,
    erogazioniD: MutableState<List<Erogazione>>,
    eroReloadKeyD: MutableState<Int>,
    res: Map<String, Boolean>
) {
    // The result callback does not carry the pump number, so it is read back from the pending-pump
    // state that onPump stored before launching the request. The pump starts only if every
    // requested permission was granted; one denial is enough to log and stop.
    if (res.values.all { it }) runEroga(
        onLog, setBusy, stopReq, ble, scope, blockedD, erogatoriD, presentiD, veiProMaskD,
        ctx, store, targaRich, api, kmRich, serverBusyD, serverOkD, offlineMaxMs,
        bigMsgD, targaD, targaWarnD, kmD, authPumpD, liveVolD, phaseD, erogazioniD,
        eroReloadKeyD, getPendingPump(pendingPumpD)
    )
    else onLog("Permessi BLE negati")
}

private fun onPump(
    targaRich: Boolean, kmRich: Boolean, scope: CoroutineScope, vocale: Boolean,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pompaPremutaD: MutableState<Boolean>,
    targaD: MutableState<String>, targaOkD: MutableState<Boolean>, kmOkD: MutableState<Boolean>,
    confTargaWarnD: MutableState<Boolean>, confKmWarnD: MutableState<Boolean>,
    tts: TextToSpeech, ttsReadyD: MutableState<Boolean>, voiceSlotsD: MutableState<List<Pair<Voice, Float>>>,
    keyToneD: MutableState<Int>,
    pendingPumpD: MutableState<Int>,
    ctx: Context, onLog: (String) -> Unit, setBusy: (Boolean) -> Unit,
    stopReq: AtomicBoolean, ble: BleEroClient, blockedD: MutableState<Boolean>,
    erogatoriD: MutableState<List<Erogatore>>, presentiD: MutableState<Set<String>>,
    veiProMaskD: MutableState<Int>, store: SecureStore, api: Api,
    serverBusyD: MutableState<Boolean>, serverOkD: MutableState<Boolean>,
    offlineMaxMs: Long, bigMsgD: MutableState<String>,
    targaWarnD: MutableState<Boolean>, kmD: MutableState<String>, authPumpD: MutableState<Int>,
    liveVolD: MutableState<Long>, phaseD: MutableState<EroPhase>,
    erogazioniD: MutableState<List<Erogazione>>, eroReloadKeyD: MutableState<Int>,
    n: Int
) {
    // Marked as pressed before any check, so the press is recorded even when validation below
    // rejects it.
    setPompaPremuta(pompaPremutaD, true)
    var ok = true
    // Plate and km are validated only when a plate is required; if only km is required, nothing is
    // checked here.
    if (targaRich) {
        val badT = getTarga(targaD).isBlank() || !isTargaOk(targaOkD)
        val badK = kmRich && !isKmOk(kmOkD)
        if (badT) {
            setConfTargaWarn(confTargaWarnD, true)
            // Each warning clears itself after 2000 ms; both can show at once when plate and km
            // are both unconfirmed.
            scope.launch { delay(2000); setConfTargaWarn(confTargaWarnD, false) }
            ok = false
        }
        if (badK) {
            setConfKmWarn(confKmWarnD, true)
            scope.launch { delay(2000); setConfKmWarn(confKmWarnD, false) }
            ok = false
        }
        if (vocale) {
            // Only one prompt is spoken, and the plate takes precedence over km.
            when {
                badT -> speak(tts, ttsReadyD, voiceSlotsD, keyToneD, "Confermare targa")
                badK -> speak(tts, ttsReadyD, voiceSlotsD, keyToneD, "Confermare chilometri")
            }
        }
    }
    if (!ok) return
    // Must be stored before the permission request, because blePermsResult reads it back to choose
    // the pump.
    setPendingPump(pendingPumpD, n)
    // A single missing permission triggers the request for the whole set.
    val need = blePerms().any { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
    if (need) permLauncher.launch(blePerms())
    else runEroga(onLog, setBusy, stopReq, ble, scope, blockedD, erogatoriD, presentiD,
        veiProMaskD, ctx, store, targaRich, api, kmRich, serverBusyD, serverOkD, offlineMaxMs,
        bigMsgD, targaD, targaWarnD, kmD, authPumpD, liveVolD, phaseD, erogazioniD, eroReloadKeyD, n)
}

private fun isFirstLoad(firstLoadD: MutableState<Boolean>): Boolean = firstLoadD.value

private fun setFirstLoad(firstLoadD: MutableState<Boolean>, z: Boolean) {
    firstLoadD.value = z
}

private fun onNfcUid(onLog: (String) -> Unit, ctx: Context, scope: CoroutineScope,
    store: SecureStore, targaD: MutableState<String>, bigMsgD: MutableState<String>, api: Api,
    targaSelD: MutableState<Boolean>, targaOkD: MutableState<Boolean>,
    veiProMaskD: MutableState<Int>, serverBusyD: MutableState<Boolean>,
    veiReqKmD: MutableState<Boolean>, kmD: MutableState<String>, kmOkD: MutableState<Boolean>,
    uid: String
) {
    onLog("NFC UID: $uid")
    val cur = getTarga(targaD).trim()
    // A plate is looked up only when one has been typed; an empty or blank field skips the
    // association path.
    val targaVei = if (cur.isNotEmpty()) veicoloFromCache(store, cur) else null

    // A cached vehicle without a tag takes precedence: the scanned UID is associated with the
    // current plate rather than used to look up a vehicle.
    if (targaVei != null && targaVei.uid.isBlank()) {
        // Association needs the network; offline, the UID is only shown and nothing changes.
        if (!isOnline(ctx)) { showBigMessage(scope, bigMsgD, "UID $uid\nSERVE RETE"); return }
        showBigMessage(scope, bigMsgD, "UID $uid\nASSOCIO...")
        scope.launch { associateTagToVehicle(api, store, targaVei, uid, onLog, scope, bigMsgD) }
        return
    }
    val veiByUid = veicoloByUidFromCache(store, uid)
    if (veiByUid != null) {
        onLog("Tessera $uid -> targa ${veiByUid.targa}")
        // The plate found from the tag replaces the field, is saved as the last plate and
        // deselected before confirmation runs.
        setTarga(targaD, veiByUid.targa)
        store.setLastTarga(getTarga(targaD))
        setTargaSelected(targaSelD, false)
        confermaTarga(onLog, ctx, scope, targaD, targaOkD, veiProMaskD, api, store,
            serverBusyD, bigMsgD, veiReqKmD, kmD, kmOkD)
    } else {
        showBigMessage(scope, bigMsgD, "UID TAG\n$uid")
    }
}

private fun onPagerTap(scope: CoroutineScope, pagerState: PagerState) {
    scope.launch { scrollPagerToStart(pagerState) }
}

private fun onKmDigit(store: SecureStore, kmD: MutableState<String>, t: String) {
    // Input is capped at 8 characters and saved on each change, e.g. "1234567" + "8" gives
    // "12345678", after which further digits are ignored.
    if (getKm(kmD).length < 8) { setKm(kmD, getKm(kmD) + t); store.setLastKm(getKm(kmD)) }
}

private fun onKmBackspace(store: SecureStore, kmD: MutableState<String>) {
    // Empty input is left unchanged and not saved again.
    if (getKm(kmD).isNotEmpty()) { setKm(kmD, getKm(kmD).dropLast(1)); store.setLastKm(getKm(kmD)) }
}

private fun onTargaChar(store: SecureStore, targaOkD: MutableState<Boolean>,
    veiProMaskD: MutableState<Int>, targaSelD: MutableState<Boolean>,
    targaD: MutableState<String>, x: String) {
    // Any typed character invalidates a previous confirmation and resets the mask to 0, even when
    // the 8-character cap drops the character.
    setTargaOk(targaOkD, false)
    setVeiProMask(veiProMaskD, 0)
    // A selected plate is replaced by the typed character instead of being appended to.
    if (isTargaSelected(targaSelD)) {
        setTarga(targaD, x)
        setTargaSelected(targaSelD, false)
        store.setLastTarga(getTarga(targaD))
    } else if (getTarga(targaD).length < 8) {
        setTarga(targaD, getTarga(targaD) + x)
        store.setLastTarga(getTarga(targaD))
    }
}

private fun onTargaBackspace(store: SecureStore, targaSelD: MutableState<Boolean>,
    targaD: MutableState<String>, targaOkD: MutableState<Boolean>,
    veiProMaskD: MutableState<Int>) {
    // With the plate selected, backspace clears it entirely and resets confirmation and mask;
    // otherwise it removes one character.
    if (isTargaSelected(targaSelD)) {
        setTarga(targaD, ""); setTargaSelected(targaSelD, false)
        setTargaOk(targaOkD, false)
        setVeiProMask(veiProMaskD, 0)
        store.setLastTarga("")
    } else if (getTarga(targaD).isNotEmpty()) {
        setTarga(targaD, getTarga(targaD).dropLast(1))
        store.setLastTarga(getTarga(targaD))
    }
}
