/*
 * Watches BLE scan results and records the names of devices that look like HERO units into the
 * shared names map. The value is always true, so the map serves as a set of names seen.
 */
package com.zendatec.heroaut

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("MissingPermission")
class PresentNameCallback(
    private val names: ConcurrentHashMap<String, Boolean>,
) : ScanCallback() {
    override fun onScanResult(t: Int, r: ScanResult) {
        val rec = r.scanRecord
        // Prefers the advertised name, then the device's own name. A blank name ends up empty and
        // is never recorded.
        val n = rec?.deviceName?.takeIf { it.isNotEmpty() }
            ?: r.device?.name?.takeIf { !it.isNullOrEmpty() } ?: ""
        val hasNus = rec?.serviceUuids?.any { it.uuid == BleEroClient.NUS_SVC } ?: false
        Log.d("HEROSCAN", "name='$n' rssi=${r.rssi} nus=$hasNus")
        // Dispositivo HERO: annuncia il servizio NUS oppure il nome inizia con E, S o L
        val looksHero = n.isNotEmpty() && (hasNus || n.first() in listOf('E','S','L'))
        if (n.isNotEmpty() && looksHero) names[n] = true
    }
}
