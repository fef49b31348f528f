package com.zendatec.heroaut

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

// ---------- TTS ----------
// KeyTone negativi = voci: -2 → indice lista 0, -3 → 1, -4 → 2, …
private fun applyVoiceSlot(
    voiceSlots: MutableState<List<Pair<Voice, Float>>>,
    tts: TextToSpeech?,
    keyTone: MutableState<Int>
) {
    val kt = keyTone.value
    if (kt > -2) return
    // Clamped to slots 0..5, so any keyTone below -7 (e.g. -10) also selects slot 5.
    val voiceIdx = (-kt - 2).coerceIn(0, 5)   // -2→0, -3→1, -4→2, -5→3, -6→4, -7→5
    // A missing slot leaves the current voice and pitch unchanged.
    val slot = voiceSlots.value.getOrNull(voiceIdx) ?: return
    try { slot.first?.let { tts?.setVoice(it) } } catch (_: Exception) {}
    // pitch dello slot, reimpostato ad ogni speak
    try { tts?.setPitch(slot.second) } catch (_: Exception) {}
}

private fun speak(tts: TextToSpeech?, ttsReady: MutableState<Boolean>, voiceSlots: MutableState<List<Pair<Voice, Float>>>, keyTone: MutableState<Int>, text: String) {
    // Text arriving before TTS is ready is dropped, not queued.
    if (!ttsReady.value) return
    applyVoiceSlot(voiceSlots, tts, keyTone)
    // QUEUE_FLUSH discards anything still pending; speakAdd appends instead.
    try { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null) } catch (e: Exception) {}
}
private fun speakAdd(tts: TextToSpeech?, ttsReady: MutableState<Boolean>, voiceSlots: MutableState<List<Pair<Voice, Float>>>, keyTone: MutableState<Int>, text: String) {
    if (!ttsReady.value) return
    applyVoiceSlot(voiceSlots, tts, keyTone)
    try { tts?.speak(text, TextToSpeech.QUEUE_ADD, null, null) } catch (e: Exception) {}
}

// ---------- Selezione prodotto per veicolo ----------
// Se il veicolo non ha restrizioni (mask = 0) lascia passare tutti i prodotti.
// Altrimenti il prodotto della colonna deve essere presente nella maschera.
private fun prodottoCompatibile(veiProMask: MutableState<Int>, ero: Erogatore): Boolean {
    if (veiProMask.value == 0) return true
    // With a restricting mask, a zero or negative product code still passes.
    if (ero.prodCod <= 0) return true   // prodotto sconosciuto: non bloccare
    // Bit prodCod of the mask enables that product; mask 10 (binary 1010) accepts prodCod 1 and 3.
    return (veiProMask.value and (1 shl ero.prodCod)) != 0
}

// ---------- Permessi Bluetooth (runtime) ----------
private fun blePerms(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
private fun blePermsGranted(ctx: Context): Boolean = blePerms().all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

// ---------- Connettività ----------
private fun ensureConnectivity(
    ctx: Context,
    btEnableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // 1. Bluetooth
    val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    val ad = bm?.adapter
    if (ad != null && !ad.isEnabled) {
        // If direct enabling returns false or throws, fall back to the system enable dialog.
        val ok = try { ad.enable() } catch (_: Exception) { false }   // tenta direttamente
        if (!ok) try { btEnableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) } catch (_: Exception) {}
    }
    // 2. Dati / Wi-Fi: apre il pannello impostazioni se siamo offline
    if (!isOnline(ctx)) {
        try {
            // The connectivity panel exists only from Android Q on.
            val panelAction = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            else
                android.provider.Settings.ACTION_WIRELESS_SETTINGS
            ctx.startActivity(Intent(panelAction))
        } catch (_: Exception) {}
    }
}
private fun onBlePermsResult(
    onLog: (String) -> Unit,
    ctx: Context,
    btEnableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    res: Map<String, Boolean>
) {
    // An empty result map also counts as all granted and goes on to connectivity.
    if (res.values.all { it }) {
        ensureConnectivity(ctx, btEnableLauncher)
    } else onLog("Permesso scansione negato")
}
