/*
 * Keeps the console's settings, enrollment data, PIN hash, history lists and pending transaction
 * queue in encrypted SharedPreferences opened through apriPrefsCifrate. Each property maps to one
 * preference key with a fixed default, and each write goes through apply(). Lists are stored as
 * JSON or ';'-joined strings and are parsed again on every read. The PIN hash is salted with
 * deviceId, so it only verifies while the stored "device" value is unchanged; clearEnrollment
 * removes both keys together.
 */
package com.zendatec.heroaut

import android.content.Context
import android.content.SharedPreferences

class SecureStore(context: Context) {
    /**
     * The application context is used only for the ANDROID_ID lookup in ssaid.
     */
    private val appContext = context.applicationContext
    /**
     * If the store cannot be read, apriPrefsCifrate deletes and recreates it, so building a
     * SecureStore can wipe every saved value.
     */
    private val prefs: SharedPreferences = apriPrefsCifrate(context)

    val enrolled get() = prefs.getBoolean("enrolled", false)

    val impCode get(): Int = prefs.getInt("imp", 0)
    /**
     * saveConfig always writes 1 here, so the default and the stored value match.
     */
    val terminale get(): Int = prefs.getInt("ter", 1)   // TER = 1 fisso
    val autNum get(): Int = prefs.getInt("aut", 0)

    // deviceId: 20 cifre casuali generate e salvate localmente. Niente seriale/IMEI/ANDROID_ID reali.
    val deviceId: String
        get() {
            val esistente = prefs.getString("device", null)
            // A stored value is reused only if it is exactly 20 digits; any other value is
            // replaced by a new one.
            if (esistente != null && esistente.length == 20 && esistente.all { it.isDigit() }) return esistente
            val nuovo = randomNumericId(20)
            prefs.edit().putString("device", nuovo).apply()
            return nuovo
        }

    private fun randomNumericId(len: Int): String {
        val rnd = java.security.SecureRandom()
        // Each character is a SecureRandom digit from 0 to 9, kept as text so leading zeros
        // survive. With len 20 the result is always 20 characters long.
        return buildString(len) { repeat(len) { append(rnd.nextInt(10)) } }
    }

    /**
     * Returns an empty string when the system gives no ANDROID_ID.
     */
    @get:android.annotation.SuppressLint("HardwareIds")
    val ssaid: String get() = android.provider.Settings.Secure.getString(appContext.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Writing enrolled=true in the same edit as the config keeps the two from being saved apart.
     */
    fun saveConfig(imp: Int, aut: Int) {
        prefs.edit().putInt("imp", imp).putInt("ter", 1).putInt("aut", aut).putBoolean("enrolled", true).apply()
    }

    /**
     * Removes config, PIN data, device id, vehicle and dispenser data, history and queue. Display,
     * tone, period, plate history, last km/plate, sync time and PIN-memory settings are kept.
     */
    fun clearEnrollment() {
        prefs.edit()
            .putBoolean("enrolled", false)
            .remove("imp").remove("ter").remove("aut").remove("pin").remove("tel")
            .remove("pin_hash").remove("device")
            .remove("ero_keys").remove("aut_ab").remove("aut_tar").remove("aut_rkm")
            .remove("vehicles").remove("erogatori").remove("storico_seeded").remove("erogazioni_hist").remove("ero_queue")
            .apply()
    }

    var lastKm: String
        get() = prefs.getString("lastkm", "") ?: ""
        set(v) { prefs.edit().putString("lastkm", v).apply() }

    var lastTarga: String
        get() = prefs.getString("lasttar", "") ?: ""
        set(v) { prefs.edit().putString("lasttar", v).apply() }

    // retroilluminazione display LCD: tema colore + inverso (è memoria della console: si tiene tra spegnimenti)
    var lcdTheme: Int
        get() = prefs.getInt("lcdtheme", 1)
        set(v) { prefs.edit().putInt("lcdtheme", v).apply() }
    var lcdInverse: Boolean
        get() = prefs.getBoolean("lcdinv", false)
        set(v) { prefs.edit().putBoolean("lcdinv", v).apply() }

    // suoneria tastiera (default -1)
    var keyTone: Int
        get() = prefs.getInt("key_tone", -1)
        set(v) { prefs.edit().putInt("key_tone", v).apply() }
    // periodo corrente (default 0)
    var periodo: Int
        get() = prefs.getInt("periodo", 0)
        set(v) { prefs.edit().putInt("periodo", v).apply() }

    // ultime targhe usate (memoria della console: più recente in testa)
    val lastTarghe: List<String>
        get() = (prefs.getString("targhe_hist", "") ?: "")
            .split(";").filter { it.isNotBlank() }

    fun addTargaHistory(targa: String) {
        // Blank plates are ignored, so they never enter the history.
        if (targa.isBlank()) return
        val lista = lastTarghe.toMutableList()
        // Example: history [A,B,C] plus B becomes [A,C], then [B,A,C]. Only the first 6 are saved.
        lista.remove(targa)          // dedup: la più recente torna in testa
        lista.add(0, targa)
        prefs.edit().putString("targhe_hist", lista.take(6).joinToString(";")).apply()
    }

    // abilitazioni selezioni tastiera
    var autistaAb: Boolean
        get() = prefs.getBoolean("aut_ab", true)
        set(v) { prefs.edit().putBoolean("aut_ab", v).apply() }
    var autistaTar: Boolean
        get() = prefs.getBoolean("aut_tar", true)
        set(v) { prefs.edit().putBoolean("aut_tar", v).apply() }
    var autistaRkm: Boolean
        get() = prefs.getBoolean("aut_rkm", true)
        set(v) { prefs.edit().putBoolean("aut_rkm", v).apply() }

    // ultima sincronizzazione (ms)
    var lastSyncMs: Long
        get() = prefs.getLong("last_sync", 0L)
        set(v) { prefs.edit().putLong("last_sync", v).apply() }

    // tabella chiavi erogatori (oggetto JSON)
    var eroKeysJson: String
        get() = prefs.getString("ero_keys", "{}") ?: "{}"
        set(v) { prefs.edit().putString("ero_keys", v).apply() }

    // snapshot automezzi (array JSON)
    var vehiclesJson: String
        get() = prefs.getString("vehicles", "[]") ?: "[]"
        set(v) { prefs.edit().putString("vehicles", v).apply() }

    // censimento erogatori (array JSON)
    var erogatoriJson: String
        get() = prefs.getString("erogatori", "[]") ?: "[]"
        set(v) { prefs.edit().putString("erogatori", v).apply() }

    // STORICO EROGAZIONI della console: massimo 500 record JSON, il più recente in testa.
    var erogazioniJson: String
        get() = prefs.getString("erogazioni_hist", "[]") ?: "[]"
        set(v) { prefs.edit().putString("erogazioni_hist", v).apply() }
    var storicoSeeded: Boolean
        get() = prefs.getBoolean("storico_seeded", false)
        set(v) { prefs.edit().putBoolean("storico_seeded", v).apply() }
    fun erogazioneAppend(json: String) {
        // Throws JSONException on a malformed stored value before anything is written.
        val arr = org.json.JSONArray(erogazioniJson)
        val nuovo = org.json.JSONArray()
        nuovo.put(org.json.JSONObject(json))
        // The new record goes first, then older ones are copied until 500 entries. With 500
        // stored, the oldest one is dropped.
        for (i in 0 until arr.length()) { if (nuovo.length() >= 500) break; nuovo.put(arr.get(i)) }
        erogazioniJson = nuovo.toString()
    }

    // MEMORIA PIN (console)
    var ricordaPin: Boolean
        get() = prefs.getBoolean("ricorda_pin", false)
        set(v) { prefs.edit().putBoolean("ricorda_pin", v).apply() }
    var widgetProposto: Boolean
        get() = prefs.getBoolean("widget_proposto", false)
        set(v) { prefs.edit().putBoolean("widget_proposto", v).apply() }
    var pinRicordato: Int
        get() = prefs.getInt("pin_ricordato", -1)        // -1 = nessuno
        set(v) { prefs.edit().putInt("pin_ricordato", v).apply() }

    // MODALITÀ TRAC: OFF di default.
    var modalitaTrac: Boolean
        get() = prefs.getBoolean("mod_trac", false)
        set(v) { prefs.edit().putBoolean("mod_trac", v).apply() }

    // ─── accesso con PIN locale ──────────────────────────────────────────────
    // Il PIN (6 cifre) si verifica localmente.
    // Si conserva SOLO un hash salato (SHA-256 sul deviceId+PIN) in preferenze cifrate: mai il PIN in chiaro.
    val hasPinHash: Boolean get() = prefs.getString("pin_hash", null) != null

    fun savePinHash(pin: Int) { prefs.edit().putString("pin_hash", pinHash(pin)).apply() }

    fun checkPin(pin: Int): Boolean {
        // With no stored hash, every PIN is rejected.
        val h = prefs.getString("pin_hash", null) ?: return false
        return h == pinHash(pin)
    }

    private fun pinHash(pin: Int): String {
        // Maps any Int into 0..999999, e.g. -1 becomes 999999 and 1234567 becomes 234567. The
        // number is formatted without leading zeros.
        val norm = ((pin % 1_000_000) + 1_000_000) % 1_000_000
        // Reading deviceId here may create and save a new id if none is valid.
        val dig = java.security.MessageDigest.getInstance("SHA-256")
            .digest("$deviceId:$norm".toByteArray(Charsets.UTF_8))
        // Gives 64 lowercase hex characters for the 32-byte digest.
        return dig.joinToString("") { "%02x".format(it) }
    }

    // coda transazioni in attesa di invio (JSON array string)
    fun queueAdd(json: String) {
        // Each transaction is stored as a JSON string element, not as a nested object.
        val arr = org.json.JSONArray(prefs.getString("ero_queue", "[]"))
        arr.put(json)
        prefs.edit().putString("ero_queue", arr.toString()).apply()
    }
    fun queueAll(): List<String> {
        val arr = org.json.JSONArray(prefs.getString("ero_queue", "[]"))
        // Returns the entries in insertion order.
        return (0 until arr.length()).map { arr.getString(it) }
    }
    fun queueClear() { prefs.edit().putString("ero_queue", "[]").apply() }
    /**
     * Parses the whole queue on every read.
     */
    val queueSize get() = org.json.JSONArray(prefs.getString("ero_queue", "[]")).length()
}
