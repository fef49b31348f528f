// STAND-IN for the dispenser ("erogatore", a Bluetooth LE pod speaking lines over the Nordic UART service), not the
// real firmware: its side of the line protocol that erogaFlow and recoverPending speak, plugged into Robolectric's
// Bluetooth shadows so that BleEroClient runs unchanged. Advertises its serial as its name (with '*' while in use)
// and the NUS service; answers NONCE, AUTH (checked with its key, HeroToken.signAuth form), streams VOL and ends with a
// signed RESULT; STOP ends early; an unstarted fill ends as CANCEL; GETPEND/ACKPEND serve a pending record.
package com.zendatec.heroaut.pod

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.zendatec.heroaut.BleEroClient
import com.zendatec.heroaut.HeroToken
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import org.robolectric.Shadows.shadowOf

class HeroPod(
    private val adapter: BluetoothAdapter,
    val serial: String,
    @Volatile var key: String,
    address: String = "C0:FF:EE:00:00:01",
) {
    /** Centilitres the next fill delivers. */
    @Volatile var fillCent = 1250L
    /** When false the pump never starts after AUTH OK, so the fill ends as CANCEL. */
    @Volatile var starts = true
    /** A record left from an interrupted fill: litriCent, impulsi, nonce (signed on GETPEND). */
    @Volatile var pending: Triple<Long, Long, String>? = null
    /** The largest ATT MTU the pod accepts; a write longer than the link's payload (MTU - 3) is cut, as on the air. */
    @Volatile var mtu = 247
    /** When false the pod refuses the notification descriptor write, so it never notifies. */
    @Volatile var notifies = true
    /** Every line the app wrote. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val device = adapter.getRemoteDevice(address)
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var inUse = false
    @Volatile private var running = true
    private val ttz = 1L

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt -> main.post { session(gatt) } }
        Thread {
            while (running) { advertise(); Thread.sleep(200) }
        }.apply { isDaemon = true }.start()
    }

    fun stop() { running = false }

    private fun advertise() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BleEroClient.NUS_SVC.leastSignificantBits).putLong(BleEroClient.NUS_SVC.mostSignificantBits).array()
        val n = (serial + if (inUse) "*" else "").toByteArray()
        val adv = byteArrayOf(2, 0x01, 0x06) + byteArrayOf((n.size + 1).toByte(), 0x09) + n + byteArrayOf(17, 0x07) + uuid
        val result = ScanResult(device, ScanRecord.parseFromBytes(adv), -60, System.nanoTime())
        // A phone delivers scan results on the main thread, so a result never lands after stopScan there.
        main.post {
            val callbacks = try { adapter.bluetoothLeScanner?.let { shadowOf(it).scanCallbacks.toList() } } catch (_: Exception) { null }
            callbacks?.forEach { cb -> try { cb.onScanResult(1, result) } catch (_: Exception) {} }
        }
    }

    /** One GATT connection: NUS service, a peer between the shadow and the app's callback, then "connected". */
    private fun session(gatt: BluetoothGatt) {
        val sg = shadowOf(gatt)
        val svc = BluetoothGattService(BleEroClient.NUS_SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(BleEroClient.NUS_RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val tx = BluetoothGattCharacteristic(BleEroClient.NUS_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(BleEroClient.CCC, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        svc.addCharacteristic(rx); svc.addCharacteristic(tx)
        sg.addDiscoverableService(svc)
        sg.allowCharacteristicNotification(tx)
        sg.gattCallback = Peer(sg.gattCallback, gatt, tx)
        sg.notifyConnection(device.address)
    }

    private inner class Peer(private val app: BluetoothGattCallback, private val gatt: BluetoothGatt,
                             private val tx: BluetoothGattCharacteristic) : BluetoothGattCallback() {
        private val buf = StringBuilder()
        private var nonce = ""
        private var linkMtu = 23
        @Volatile private var stopReq = false

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) inUse = false
            app.onConnectionStateChange(g, status, newState)
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            linkMtu = minOf(mtu, this@HeroPod.mtu)
            app.onMtuChanged(g, linkMtu, status)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (!notifies) return app.onDescriptorWrite(g, d, BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
            app.onDescriptorWrite(g, d, status)
            // Notifications on: a new session, a new challenge.
            nonce = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            inUse = true
            notify("NONCE $nonce")
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (c.uuid != BleEroClient.NUS_RX) return
            synchronized(buf) {
                for (ch in String(c.value, 0, minOf(c.value.size, linkMtu - 3), Charsets.US_ASCII)) {
                    if (ch == '\n') { val l = buf.toString(); buf.setLength(0); received += l; line(l) } else buf.append(ch)
                }
            }
        }

        @Suppress("DEPRECATION")
        private fun notify(s: String) {
            synchronized(tx) { tx.value = "$s\n".toByteArray(Charsets.US_ASCII); app.onCharacteristicChanged(gatt, tx) }
        }

        private fun line(l: String) {
            val p = l.split(" ")
            when (p[0]) {
                "AUTH" -> {
                    val exp = p.getOrNull(2)?.toLongOrNull() ?: 0
                    val ok = p.size == 4 && exp >= System.currentTimeMillis() / 1000 &&
                        HeroToken.signAuth(key, nonce, serial, p[1], exp) == p[3]
                    if (!ok) { notify("AUTH KO firma"); inUse = false; return }
                    notify("AUTH OK")
                    Thread { fill() }.apply { isDaemon = true }.start()
                }
                "STOP" -> stopReq = true
                "GETPEND" -> pending?.let { (cent, imp, n) ->
                    notify("PENDING $cent $imp ${HeroToken.signResult(key, n, serial, cent, imp)} $ttz $n")
                } ?: notify("NOPEND")
                "ACKPEND" -> if (pending?.third == p.getOrNull(1)) { pending = null; notify("OK ackpend") }
            }
        }

        private fun fill() {
            var cent = 0L
            if (!starts) {
                Thread.sleep(300)
                notify("CANCEL timeout $cent $cent ${HeroToken.signResult(key, nonce, serial, cent, cent)} $ttz")
                inUse = false; return
            }
            while (cent < fillCent && !stopReq) {
                cent = minOf(fillCent, cent + 250)
                notify("VOL $cent")
                Thread.sleep(60)
            }
            notify("RESULT $cent $cent ${HeroToken.signResult(key, nonce, serial, cent, cent)} $ttz")
            inUse = false
        }
    }
}
