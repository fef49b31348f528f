/*
 * Collects BLE scan results into the shared candidates map keyed by device address, keeping for
 * each address the device, its name and the strongest RSSI seen.
 */
package com.zendatec.heroaut

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import java.util.concurrent.ConcurrentHashMap
import kotlin.Triple

@SuppressLint("MissingPermission")
class ScanCandidateCallback(
    private val candidates: ConcurrentHashMap<String, Triple<BluetoothDevice, String, Int>>,
) : ScanCallback() {
    override fun onScanResult(t: Int, r: ScanResult) {
        val dev  = r.device ?: return
        val name = r.scanRecord?.deviceName
            ?: dev.name ?: ""
        // If reading the address throws SecurityException, or the address is null, the result is
        // dropped instead of failing the callback.
        val addr = try { dev.address } catch(e: SecurityException) { return } ?: return
        val prev = candidates[addr]
        // An entry is replaced only on a strictly higher RSSI; for example, -60 replaces -70, but
        // a second -70 keeps the first entry and its name.
        if (prev == null || r.rssi > prev.third) candidates[addr] = Triple(dev, name, r.rssi)
    }
}
