// STAND-IN for the HERO server (not the real one): HTTPS + JSON on 127.0.0.1, written from what Api.kt sends
// and reads. Real checks and records, held in memory from a JSON seed (stubs/server/seed.json); the key of the
// self-signed `localhost` certificate that the app pins (res/raw/hero_cert) is stubs/server/hero_server.p12.
// Runs in process in the tests and the start, or alone: HeroServer.main(port, seed).
package com.zendatec.heroaut.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zendatec.heroaut.HeroToken
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class HeroServer(seed: File = File("stubs/server/seed.json"), port: Int = 0) {
    val data = JSONObject(seed.readText())
    private val imp = data.getInt("imp")
    private val revoked = HashSet<String>().apply { data.optJSONArray("revoked")?.let { a -> for (i in 0 until a.length()) add(a.getString(i)) } }
    /** device id -> the /enroll body that registered it (aut, tel, ...). */
    val devices = HashMap<String, JSONObject>()
    /** nonce -> /authorize body of an authorised fill. */
    private val authorized = HashMap<String, JSONObject>()
    val records: JSONArray = data.optJSONArray("erogazioni") ?: JSONArray()
    private var nextRec = (0 until records.length()).maxOfOrNull { records.getJSONObject(it).getLong("rec") }?.plus(1) ?: 1L
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "https://localhost:${server.address.port}"

    init {
        val ks = KeyStore.getInstance("PKCS12")
        File("stubs/server/hero_server.p12").inputStream().use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.executor = Executors.newFixedThreadPool(4)
        mapOf<String, (JSONObject) -> JSONObject>(
            "/enroll" to ::enroll, "/sync" to ::sync, "/veicolo" to ::veicolo, "/veicolo/uid" to ::veicoloUid,
            "/erogatori" to ::erogatori, "/erogazioni" to ::erogazioni, "/authorize" to ::authorize,
            "/erogazione" to ::erogazione, "/erogazione/recover" to ::recover,
        ).forEach { (path, handler) -> server.createContext(path) { ex -> answer(ex, path, handler) } }
        server.start()
    }

    fun stop() { server.stop(0); (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow() }

    /** The manager revokes a device: it is refused from then on. */
    @Synchronized fun revoke(device: String) { revoked += device }

    fun autista(aut: Int): JSONObject? = find("autisti") { it.getInt("aut") == aut }
    fun veicolo(num: Int): JSONObject? = find("veicoli") { it.getInt("num") == num }
    fun erogatore(id: String): JSONObject? = find("erogatori") { it.getString("id") == id }

    private fun find(list: String, pred: (JSONObject) -> Boolean): JSONObject? {
        val a = data.getJSONArray(list)
        return (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull(pred)
    }

    private fun answer(ex: HttpExchange, path: String, handler: (JSONObject) -> JSONObject) {
        val out = try {
            // A context also receives its sub-paths ("/veicolo" gets "/veicolo/x"): only the exact path answers.
            // Written out under the lock too: an answer can hold the seed's own objects, which another request may change.
            if (ex.requestURI.path != path || ex.requestMethod != "POST") err("Richiesta non valida").toString()
            else synchronized(this) { handler(JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))).toString() }
        } catch (e: Exception) { err("Richiesta non valida: ${e.message}").toString() }
        val bytes = out.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun err(msg: String) = JSONObject().put("ok", false).put("error", msg)
    private fun norm(t: String) = t.uppercase().replace(Regex("[^A-Z0-9]"), "")

    private fun enroll(b: JSONObject): JSONObject {
        val device = b.optString("device")
        if (device in revoked) return JSONObject().put("ok", false).put("revoked", true)
        if (b.optInt("imp") != imp) return err("Codice cliente sconosciuto")
        val a = autista(b.optInt("aut")) ?: return err("Codice autista sconosciuto")
        if (a.getInt("pin") != b.optInt("pin")) return err("PIN errato")
        devices[device] = b
        return ok()
    }

    private fun sync(b: JSONObject): JSONObject {
        if (b.optInt("imp") != imp) return err("Codice cliente sconosciuto")
        val a = autista(b.optInt("aut")) ?: return err("Codice autista sconosciuto")
        val eros = data.getJSONArray("erogatori")
        return ok().put("trac", data.optBoolean("trac"))
            .put("autista", JSONObject().put("ab", a.getBoolean("ab")).put("tar", a.getBoolean("tar")).put("rkm", a.getBoolean("rkm")))
            .put("erogatori", JSONArray((0 until eros.length()).map { i ->
                val e = eros.getJSONObject(i)
                JSONObject().put("id", e.getString("id")).put("prodotto", e.getString("prodotto")).put("pompa", e.getInt("pompa"))
                    .put("cpr", e.getInt("cpr")).put("key", e.getString("key"))
            }))
            .put("veicoli", data.getJSONArray("veicoli"))
    }

    private fun veicolo(b: JSONObject): JSONObject {
        val t = norm(b.optString("targa"))
        val v = find("veicoli") { t.isNotEmpty() && norm(it.getString("tar")) == t } ?: return err("Targa non riconosciuta")
        return ok().put("veicolo", v)
    }

    private fun veicoloUid(b: JSONObject): JSONObject {
        val t = norm(b.optString("targa"))
        val v = find("veicoli") { t.isNotEmpty() && norm(it.getString("tar")) == t } ?: return err("Targa non riconosciuta")
        v.put("uid", b.optString("uid"))
        return ok()
    }

    private fun erogatori(b: JSONObject): JSONObject {
        if (b.optInt("imp") != imp) return err("Codice cliente sconosciuto")
        val eros = data.getJSONArray("erogatori")
        return ok().put("list", JSONArray((0 until eros.length()).map { i ->
            val e = eros.getJSONObject(i)
            JSONObject().put("id", e.getString("id")).put("prodotto", e.getString("prodotto"))
                .put("pompa", e.getInt("pompa")).put("online", true).put("cpr", e.getInt("cpr"))
        }))
    }

    private fun erogazioni(b: JSONObject): JSONObject {
        if (b.optInt("imp") != imp) return err("Codice cliente sconosciuto")
        val aut = b.optInt("aut")
        val mine = (0 until records.length()).map { records.getJSONObject(it) }.filter { it.getInt("aut") == aut }
        return ok().put("list", JSONArray(mine.sortedByDescending { it.getLong("ts") }.map { r ->
            val v = veicolo(r.optInt("vei"))
            JSONObject().put("rec", r.getLong("rec")).put("ts", r.getLong("ts"))
                .put("dataora", SimpleDateFormat("dd/MM/yy HH:mm", Locale.ITALY).format(Date(r.getLong("ts"))))
                .put("veiDes", v?.getString("des") ?: "").put("veiTar", v?.getString("tar") ?: r.optString("targa"))
                .put("autDes", autista(aut)?.getString("des") ?: "").put("prodotto", r.getString("prodotto"))
                .put("km", r.optLong("km")).put("litri", r.getLong("litriCent") / 100.0)
                .put("impianto", r.optInt("impianto", 1)).put("pompa", r.getInt("pompa"))
        }))
    }

    private fun authorize(b: JSONObject): JSONObject {
        val device = b.optString("device")
        if (device in revoked) return JSONObject().put("ok", false).put("revoked", true)
        if (device !in devices) return err("Dispositivo non registrato")
        if (b.optInt("imp") != imp) return err("Codice cliente sconosciuto")
        val a = autista(b.optInt("aut")) ?: return err("Codice autista sconosciuto")
        if (!a.getBoolean("ab")) return err("Autista non abilitato")
        val vei = b.optInt("vei")
        if (vei != 0 && veicolo(vei)?.getBoolean("abi") != true) return err("Veicolo non abilitato")
        val ero = erogatore(b.optString("erogatore")) ?: return err("Erogatore sconosciuto")
        val nonce = b.optString("nonce")
        val exp = System.currentTimeMillis() / 1000 + 120
        authorized[nonce] = b
        return ok().put("exp", exp).put("sig", HeroToken.signAuth(ero.getString("key"), nonce, ero.getString("id"), vei.toString(), exp))
    }

    private fun erogazione(b: JSONObject): JSONObject {
        val ero = erogatore(b.optString("erogatore")) ?: return err("Erogatore sconosciuto")
        val nonce = b.optString("nonce")
        val sig = HeroToken.signResult(ero.getString("key"), nonce, ero.getString("id"), b.optLong("litriCent"), b.optLong("impulsi"))
        if (sig != b.optString("sig")) return err("Firma non valida")
        val rec = store(nonce, ero, b.optInt("aut"), b.optInt("vei"), b.optString("targa"), b.optLong("km"), b.optLong("litriCent"),
            b.optLong("ts").takeIf { it > 0 } ?: System.currentTimeMillis(), b.optInt("loc", 1))
        return ok().put("rec", rec.getLong("rec"))
    }

    private fun recover(b: JSONObject): JSONObject {
        val nonce = b.optString("nonce")
        val auth = authorized[nonce] ?: return err("Nonce sconosciuto")
        val ero = erogatore(b.optString("erogatore"))?.takeIf { it.getString("id") == auth.getString("erogatore") } ?: return err("Erogatore errato")
        val sig = HeroToken.signResult(ero.getString("key"), nonce, ero.getString("id"), b.optLong("litriCent"), b.optLong("impulsi"))
        if (sig != b.optString("sig")) return err("Firma non valida")
        val vei = auth.optInt("vei")
        val r = store(nonce, ero, auth.optInt("aut"), vei, veicolo(vei)?.getString("tar") ?: "", 0, b.optLong("litriCent"), System.currentTimeMillis(), 1)
        val v = veicolo(vei)
        return ok().put("rec", r.getLong("rec")).put("vei", vei).put("veiDes", v?.getString("des") ?: "").put("veiTar", v?.getString("tar") ?: "")
            .put("aut", r.getInt("aut")).put("autDes", autista(r.getInt("aut"))?.getString("des") ?: "").put("pmp", r.getInt("pompa"))
            .put("prodotto", r.getString("prodotto")).put("km", r.getLong("km")).put("ts", r.getLong("ts"))
    }

    /** Stores a record once per nonce: the same nonce again gives back the first record. */
    private fun store(nonce: String, ero: JSONObject, aut: Int, vei: Int, targa: String, km: Long, litriCent: Long, ts: Long, impianto: Int): JSONObject {
        (0 until records.length()).map { records.getJSONObject(it) }.firstOrNull { it.optString("nonce") == nonce }?.let { return it }
        val r = JSONObject().put("rec", nextRec++).put("ts", ts).put("aut", aut).put("vei", vei).put("targa", targa)
            .put("prodotto", ero.getString("prodotto")).put("km", km).put("litriCent", litriCent).put("pompa", ero.getInt("pompa"))
            .put("nonce", nonce).put("erogatore", ero.getString("id")).put("impianto", impianto)
        records.put(r)
        return r
    }

    companion object {
        private val PASS = "heroaut".toCharArray()

        /** Alone: `HeroServer [port] [seed.json]` (run from the project folder). */
        @JvmStatic fun main(args: Array<String>) {
            val s = HeroServer(File(args.getOrElse(1) { "stubs/server/seed.json" }), args.getOrNull(0)?.toInt() ?: 8444)
            println("HERO server stand-in on ${s.url}")
        }
    }
}
