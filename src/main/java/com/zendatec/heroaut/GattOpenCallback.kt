/*
 * Opens a GATT link for a BleEroClient through a chained handshake in which each callback starts
 * the next step: connect, request MTU 247, discover services, then enable notifications on the NUS
 * TX characteristic by writing its CCC descriptor. Link state is written straight into the
 * client's connected, ready, mtu, rxChar and txChar fields. The shared latch is counted down when
 * the descriptor write completes, when service setup fails, and on every disconnect, so a thread
 * waiting on the open is released. Incoming notifications are decoded as US-ASCII and passed to
 * the client's handleIncoming.
 */
package com.zendatec.heroaut

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.util.Log
import java.util.concurrent.CountDownLatch
import kotlin.text.Charsets

@SuppressLint("MissingPermission", "DeprecatedCallbacks")
class GattOpenCallback(
    private val client: BleEroClient,
    private val latch: CountDownLatch,
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.d("HEROBLE", "CONNECTED addr=${g.device?.address} status=$status")
                client.connected = true
                try { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) } catch (_: Exception) {}
                // Discovery normally starts from onMtuChanged; if requestMtu throws, discovery is
                // started here instead, since nothing else would start it.
                try { g.requestMtu(247) } catch (_: Exception) { try { g.discoverServices() } catch (_: Exception) {} }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // ready is read before it is cleared so that onDisconnected fires only for a link
                // that had finished setup and was not closed by the user.
                val wasReady = client.ready
                Log.d("HEROBLE", "DISCONNECTED addr=${g.device?.address} status=$status wasReady=$wasReady closingByUser=${client.closingByUser}")
                client.connected = false
                client.ready = false
                if (wasReady && !client.closingByUser) {
                    try { client.onDisconnected?.invoke() } catch (_: Exception) {}
                }
                // Counted down on every disconnect, so an opener still waiting is released when
                // the link drops in the middle of the handshake.
                latch.countDown()
            }
        }
    }
    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
        Log.d("HEROBLE", "MTU mtu=$mtu status=$status")
        // A failed MTU exchange leaves the client's mtu unchanged but still moves on to service
        // discovery.
        if (status == BluetoothGatt.GATT_SUCCESS) client.mtu = mtu
        try { g.discoverServices() } catch (_: Exception) {}
    }
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        Log.d("HEROBLE", "SERVICES status=$status nus=${g.getService(BleEroClient.NUS_SVC) != null}")
        val svc = g.getService(BleEroClient.NUS_SVC)
        if (svc == null) { latch.countDown(); return }
        client.rxChar = svc.getCharacteristic(BleEroClient.NUS_RX)
        client.txChar = svc.getCharacteristic(BleEroClient.NUS_TX)
        val tc = client.txChar
        // Both characteristics are required; if either is missing, the open ends here without the
        // client being marked ready.
        if (client.rxChar == null || tc == null) { latch.countDown(); return }
        try {
            g.setCharacteristicNotification(tc, true)
            val d = tc.getDescriptor(BleEroClient.CCC)
            d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Completion arrives in onDescriptorWrite, which marks the client ready if the write
            // succeeded.
            g.writeDescriptor(d)
        } catch (_: Exception) { latch.countDown() }
    }
    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
        // Only the CCC descriptor write finishes the open. ready becomes true only when that write
        // returned GATT_SUCCESS, but the latch is released in either case.
        if (d.uuid == BleEroClient.CCC) {
            Log.d("HEROBLE", "READY (NUS notify enabled) status=$status")
            if (Build.VERSION.SDK_INT >= 29) { try { g.setPreferredPhy(BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_OPTION_S8) } catch (_: Exception) {} }
            client.ready = status == BluetoothGatt.GATT_SUCCESS
            latch.countDown()
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
        // Null values are dropped. Each notification is decoded on its own, so a message longer
        // than one notification reaches handleIncoming in pieces.
        val data = ch.value ?: return
        val chunk = String(data, Charsets.US_ASCII)
        client.handleIncoming(chunk)
    }
}
