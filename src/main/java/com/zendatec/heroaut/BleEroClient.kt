package com.zendatec.heroaut

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * Client di sessione BLE con una eroga "Hero" (Nordic UART Service).
 *
 * Il firmware invia RIGHE ASCII terminate da '\n', consegnate a [onLine].
 * Seriale eroga = nome senza '*', la '*' finale = in uso.
 * [send] è synchronized: le scritture non si sovrappongono.
 */
class BleEroClient(private val context: Context) {

    /** Connessa E pronta a scambiare righe. */
    val isOpen: Boolean get() = connected && ready

    /** true = scan base di presenza attivo. */
    val isPresenceScanning: Boolean get() = presenceCb != null

    // === Stato sessione ===
    @Volatile private var gatt: BluetoothGatt? = null
    internal var rxChar: BluetoothGattCharacteristic? = null
    internal var txChar: BluetoothGattCharacteristic? = null
    @Volatile internal var connected = false
    @Volatile internal var ready = false
    /** ATT MTU of the link: DEFAULT_MTU until the device accepts a larger one (onMtuChanged). */
    @Volatile internal var mtu = DEFAULT_MTU
    /** true = chiusura richiesta dall'utente. */
    @Volatile internal var closingByUser = false

    /** Riga ricevuta dall'eroga (esiti verbi: "claim:ok", "prelievi:ok", ...). */
    var onLine: ((String) -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null

    private val rxBuffer = StringBuilder()

    // === Presenza in scan: un callback resta attivo con SCAN_MODE_LOW_LATENCY e
    // CALLBACK_TYPE_ALL_MATCHES -> i dispositivi vengono timbrati nelle mappe con il
    // timestamp d'ultima osservazione; present()/busy() pescano i "visti entro TTL".
    private val seenMap = ConcurrentHashMap<String, Long>()   // "EroHero_NN" -> t.ultimo visto
    private val busyMap = ConcurrentHashMap<String, Long>()   // nome -> t.ultimo visto con '*' (in uso)
    @Volatile private var presenceCb: ScanCallback? = null
    private val seenDev = ConcurrentHashMap<String, BluetoothDevice>() // target ultimo → open() senza rescan

    /** Avvia lo scan BASE di presenza (idempotente); i dispositivi si materializzano
     *  in seen/busy col loro timestamp. true = scan attivo. */
    @SuppressLint("MissingPermission")
    fun startPresenceScan(): Boolean {
        // An already running scan is left as is, and the call reports true.
        presenceCb?.let { return true }
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        val adapter = mgr.adapter ?: return false
        if (!adapter.isEnabled) return false
        val scanner = adapter.bluetoothLeScanner ?: return false
        val cb = object : ScanCallback() {
            override fun onScanResult(t: Int, r: ScanResult) {
                val dev = r.device ?: return
                val raw = (r.scanRecord?.deviceName?.takeIf { it.isNotEmpty() } ?: dev.name?.takeIf { it.isNotEmpty() } ?: "")
                val inUso = raw.endsWith("*")
                val n = if (inUso) raw.dropLast(1) else raw
                val hasNus = r.scanRecord?.serviceUuids?.any { it.uuid == NUS_SVC } ?: false
                // A device counts if it advertises the NUS service or its name starts with 'E',
                // 'S' or 'L'.
                val looksHero = hasNus || (n.firstOrNull().let { it == 'E' || it == 'S' || it == 'L' })
                if (n.isEmpty() || !looksHero) return
                val now = System.currentTimeMillis()
                seenMap[n] = now
                // seenDev is never cleared, not even by stopPresenceScan(), so open() can skip the
                // scan for any device seen earlier.
                seenDev[n] = dev
                // A sighting without '*' clears the busy mark, so busy follows the most recent
                // advertisement.
                if (inUso) busyMap[n] = now else busyMap.remove(n)
            }
            override fun onScanFailed(errorCode: Int) {
                Log.d("HEROSCAN", "presence scan failed: $errorCode")
            }
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .setReportDelay(0)
            .build()
        return try {
            scanner.startScan(null, settings, cb)
            // The callback is recorded only after startScan returns, so an exception leaves
            // isPresenceScanning false.
            presenceCb = cb
            Log.d("HEROSCAN", "presence scan AVVIATA")
            true
        } catch (e: Exception) {
            Log.d("HEROSCAN", "presence start err: ${e.message}"); false
        }
    }

    /** Ferma lo scan base e svuota le mappe. */
    @SuppressLint("MissingPermission")
    fun stopPresenceScan() { stopPresenceScan(true) }

    @SuppressLint("MissingPermission")
    private fun stopPresenceScan(clear: Boolean) {
        val cb = presenceCb ?: return
        // Clearing first makes a repeated stop return early instead of stopping twice.
        presenceCb = null
        try {
            val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            mgr?.adapter?.bluetoothLeScanner?.stopScan(cb)
        } catch (_: Exception) {}
        if (clear) { seenMap.clear(); busyMap.clear() }
        Log.d("HEROSCAN", "presence scan FERMATA")
    }

    /** Riavvia lo scan base: le mappe NON si toccano. */
    fun restartPresenceScan() {
        // Keeping the maps lets present() and busy() answer across the restart while fresh
        // sightings refresh the timestamps.
        stopPresenceScan(false)
        startPresenceScan()
    }

    /** View sul presence: le seriali visibili entro [ttlMs] dall'ultima osservazione. */
    fun present(ttlMs: Long = 2500): Set<String> {
        val now = System.currentTimeMillis()
        // The comparison is strict. Example: seen at t=1000 with ttl 2500, the entry still counts
        // at 3499 but not at 3500.
        return seenMap.entries.filter { now - it.value < ttlMs }.map { it.key }.toSet()
    }

    /** View sul presence: le seriali "in uso" entro [ttlMs] dall'ultima osservazione. */
    fun busy(ttlMs: Long = 2500): Set<String> {
        val now = System.currentTimeMillis()
        return busyMap.entries.filter { now - it.value < ttlMs }.map { it.key }.toSet()
    }

    /**
     * Risolve [targetName] (cache di presenza o scan mirato), connette GATT con più
     * tentativi. true a sessione pronta (comandi inviabili). Blocca il chiamante fino
     * all'esito; MAI chiamare dal main thread.
     */
    @SuppressLint("MissingPermission")
    fun open(targetName: String, timeoutMs: Long = 12000): Boolean {
        // Reset so that a later unexpected drop of this session notifies onDisconnected again.
        closingByUser = false
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        val adapter = mgr.adapter ?: return false
        if (!adapter.isEnabled) return false

        // 1) Risolvi il device: cache da presence (no rescan), altrimenti scan mirato.
        var dev = seenDev[targetName]
        if (dev == null) {
            val scanner = adapter.bluetoothLeScanner ?: return false
            val candidates = ConcurrentHashMap<String, Triple<BluetoothDevice, String, Int>>()
            val scanCb = ScanCandidateCallback(candidates)
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            try {
                scanner.startScan(null, settings, scanCb)
                // The scan window is min(5000, timeoutMs/2): 5000 ms by default, 2000 ms for
                // timeoutMs = 4000. It ends early once the name shows up.
                val scanDeadline = System.currentTimeMillis() + minOf(5000L, timeoutMs / 2)
                while (System.currentTimeMillis() < scanDeadline &&
                       candidates.values.none { it.second == targetName }) Thread.sleep(150)
            } catch (e: Exception) { return false }
            finally { try { scanner.stopScan(scanCb) } catch (_: Exception) {} }
            // The match compares the full advertised name, so a device advertising "X*" does not
            // match "X" here.
            dev = candidates.values.firstOrNull { it.second == targetName }?.first ?: return false
        }

        try { Thread.sleep(200) } catch (_: Exception) {}

        // 2) Connect GATT con 3 tentativi: i primi due brevi, l'ultimo con budget più ampio.
        for (attempt in 0 until 3) {
            // Attempt budgets: the first two wait 3500 ms each, the third waits max(4500,
            // timeoutMs/3). With the default 12000 ms that is 3500 + 3500 + 4500 = 11500 ms, plus
            // the scan and the pauses, so timeoutMs is not an overall cap.
            val per = if (attempt < 2) 3500L else maxOf(4500L, timeoutMs / 3)
            val latch = CountDownLatch(1)
            // Each attempt starts from a clean state, so flags, MTU and partial lines left by the
            // previous session do not count.
            connected = false; ready = false; mtu = DEFAULT_MTU
            synchronized(rxBuffer) { rxBuffer.setLength(0) }
            val devRef = dev        // capture immutabile: smart cast stabile nel lambda main-thread
            val cb = GattOpenCallback(this, latch)
            // connectGatt runs on the main looper, so `gatt` is set asynchronously. A
            // SecurityException leaves it null and ends the wait at once.
            Handler(Looper.getMainLooper()).post {
                gatt = try { devRef.connectGatt(context, false, cb, BluetoothDevice.TRANSPORT_LE) }
                catch (e: SecurityException) { latch.countDown(); null }
            }
            // The latch is released on disconnect, on missing NUS characteristics, on a failed
            // connect call or after the descriptor write, so only `ready` tells success from
            // failure. A timeout also falls through to `ready`, which is normally still false.
            val ok = try { latch.await(per, TimeUnit.MILLISECONDS); ready } catch (e: InterruptedException) { false }
            if (ok) return true
            Log.d("HEROBLE", "connect attempt ${attempt + 1} fallito, retry")
            // The failed handle is released before the next attempt builds a new callback and
            // connection.
            try { gatt?.disconnect() } catch (_: Exception) {}
            try { gatt?.close() } catch (_: Exception) {}
            gatt = null; rxChar = null; txChar = null; connected = false; ready = false
            try { Thread.sleep(250) } catch (_: Exception) {}
        }
        return false
    }

    /**
     * Verifica GENERICA di presenza: scansiona il traffico BLE per [timeoutMs] e
     * ritorna l'insieme dei nomi visti.
     */
    @SuppressLint("MissingPermission")
    fun scanPresent(timeoutMs: Long = 4000): Set<String> {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return emptySet()
        val adapter = mgr.adapter ?: return emptySet()
        if (!adapter.isEnabled) return emptySet()
        val scanner = adapter.bluetoothLeScanner ?: return emptySet()

        val names = ConcurrentHashMap<String, Boolean>()
        val scanCb = object : ScanCallback() {
            override fun onScanResult(cbType: Int, result: ScanResult) {
                val dev = result.device ?: return
                val advName = result.scanRecord?.deviceName
                val name = if (advName.isNullOrEmpty()) dev.name else advName
                // Sempre il macaddress; il nome, se presente, anche sotto quello.
                names[dev.address] = true
                if (!name.isNullOrEmpty()) names[name] = true
            }
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        return try {
            scanner.startScan(null, settings, scanCb)
            Thread.sleep(timeoutMs)
            Log.d("HEROSCAN", "scan finita: ${names.keys.toString()}")
            names.keys.toSet()
        } catch (e: Exception) {
            Log.d("HEROSCAN", "scan err: ${e.message}")
            emptySet()
        } finally {
            try { scanner.stopScan(scanCb) } catch (_: Exception) {}
        }
    }

    /** Accumula i caratteri RX e rilascia righe complete al '\n', ignorando i '\r'. */
    internal fun handleIncoming(s: String) {
        synchronized(rxBuffer) {
            for (c in s) {
                when (c) {
                    '\n' -> {
                        val line = rxBuffer.toString()
                        rxBuffer.setLength(0)
                        // Empty lines, such as those between consecutive "\r\n", are dropped and
                        // never reach onLine.
                        if (line.isNotEmpty()) { Log.d("HEROBLE", "rx: $line"); onLine?.invoke(line) }
                    }
                    '\r' -> { /* ignora */ }
                    else -> rxBuffer.append(c)
                }
            }
        }
    }

    /** Scrive riga+'\n' sul RX, a pezzi da al più WRITE_CHUNK (entro il payload dell'MTU) con WRITE_TYPE_NO_RESPONSE.
     *  Retry sul busy di SINGOLO pezzo; un pezzo che fallisce annulla TUTTO.
     *  false = invio non riuscito. */
    @Synchronized
    fun send(cmd: String): Boolean {
        val rc = rxChar ?: return false
        val g = gatt ?: return false
        return try {
            // Characters outside ASCII are encoded as '?' by the US_ASCII charset.
            val bytes = (cmd + "\n").toByteArray(Charsets.US_ASCII)
            var i = 0
            while (i < bytes.size) {
                // Pieces fit the link's payload (MTU - 3). Example: with the MTU raised to 247, a
                // 400-character command becomes 401 bytes with '\n', sent as 180 + 180 + 41; at
                // the default MTU of 23, pieces of 20.
                val end = minOf(i + minOf(WRITE_CHUNK, mtu - 3), bytes.size)
                rc.value = bytes.copyOfRange(i, end)
                rc.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                var wrote = false
                // Up to 40 tries with 3 ms pauses, so about 120 ms of waiting per chunk before
                // giving up.
                for (spin in 0 until 40) {
                    wrote = try { g.writeCharacteristic(rc) } catch (e: Exception) { false }
                    if (wrote) break
                    Thread.sleep(3)
                }
                // Chunks already written stay sent. A failed chunk only stops the remaining ones,
                // and the peer may hold a partial line.
                if (!wrote) return false
                i = end
            }
            true
        } catch (e: Exception) { false }
    }

    /** Chiudi la sessione su richiesta dell'utente. */
    @SuppressLint("MissingPermission")
    fun close() {
        // Set before disconnect so the resulting STATE_DISCONNECTED does not invoke
        // onDisconnected.
        closingByUser = true
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null; rxChar = null; txChar = null; connected = false; ready = false
    }

    companion object {
        // Dimensione massima di un pezzo di scrittura.
        private const val WRITE_CHUNK = 180
        // ATT MTU of a link before any MTU exchange (payload 20 bytes).
        private const val DEFAULT_MTU = 23

        // UUID Nordic UART Service
        val NUS_SVC: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val NUS_RX: UUID  = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E") // write -> eroga
        val NUS_TX: UUID  = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E") // notify <- eroga
        val CCC: UUID     = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
