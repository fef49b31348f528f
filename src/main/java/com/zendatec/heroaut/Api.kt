/*
 * Wraps the app's HTTP calls to its server: each suspend endpoint builds a JSON body, posts it
 * through postJson on the IO dispatcher and maps the reply to ApiResult. Every call uses one
 * OkHttpClient, which trusts only the certificate bundled in res/raw. A reply counts as accepted
 * only when its "ok" flag is true, and any thrown exception becomes an Err built by netMsg. The
 * deviceId property is shared state: a successful enroll sets it, and authorize, salvaErogazione,
 * erogazioneRecover and sync send it, or an empty string while it is still null, so enroll has to
 * succeed first for those calls to carry a device.
 */
package com.zendatec.heroaut

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the application context is passed on, and it is used just once, to read the bundled
 * certificate while the client is built.
 */
class Api(context: Context) {

    companion object {
        const val DEFAULT_BASE_URL = "https://srv26.fleet.example:8444"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Returned as the Err text when the server sets "revoked", so callers can test equality
         * with this constant to tell a revoked key from any other error message.
         */
        const val REVOKED = "__REVOKED__"  // segnale: chiave revocata
    }

    // URL effettivo (configurabile). Default = costante.
    var baseUrl: String = DEFAULT_BASE_URL
    // Device ID registrato con enroll: inviato in authorize, erogazione, recover e sync.
    var deviceId: String? = null

    // HTTP con il certificato del server fissato (res/raw/hero_cert)
    private val client: OkHttpClient = buildPinnedClient(context.applicationContext)

    // --- core ---

    private fun buildPinnedClient(ctx: Context): OkHttpClient {
        // The certificate is parsed once, when the Api is built; if the resource is missing or
        // invalid, the constructor throws.
        val cf = CertificateFactory.getInstance("X.509")
        val cert = ctx.resources.openRawResource(R.raw.hero_cert).use { cf.generateCertificate(it) }
        // load(null, null) creates an empty keystore, which must be initialised before
        // setCertificateEntry; the store then holds only this one certificate.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("hero", cert)
        }
        // Because the trust manager is built from that keystore, TLS connections validate only
        // against the bundled certificate, and the system CA store is not consulted.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(ks)
        }
        // first throws NoSuchElementException if the factory returns no X509TrustManager; OkHttp
        // needs this same manager passed next to the socket factory.
        val tm = tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
        val ssl = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(tm), null)
        }
        // Connecting may take up to 15 seconds and each read may wait up to 30 seconds before the
        // call throws, which the endpoints turn into a netMsg error.
        return OkHttpClient.Builder()
            .sslSocketFactory(ssl.socketFactory, tm)
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Blocking call, so it must run off the main thread; every endpoint here wraps it in
     * withContext(Dispatchers.IO).
     */
    internal fun postJson(path: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // use closes the response even when JSON parsing throws; a body that is not JSON throws
        // JSONException, which the calling endpoint's catch turns into an Err.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty().ifBlank { "{}" }
            // A blank body becomes "{}", so an empty error reply parses to an object without "ok",
            // and callers fall back to their default message.
            val json = JSONObject(text)
            // The HTTP status is added as "_http_ok"; the endpoints below decide only from the
            // server's "ok" field.
            json.put("_http_ok", resp.isSuccessful)
            return json
        }
    }

    // ========== endpoint ==========

    suspend fun enroll(impCode: Int, autNum: Int, pin: Int, deviceId: String, tel: String, pubkey: String = "", pubalg: String = "EC256", ssaid: String = ""): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // Unlike the other endpoints, "loc" is always sent as 1 here rather than a
                // terminal number.
                val j = JSONObject()
                    .put("imp", impCode).put("loc", 1)
                    .put("aut", autNum).put("pin", pin)
                    .put("device", deviceId).put("tel", tel)
                    .put("pubkey", pubkey).put("pubalg", pubalg)
                    .put("ssaid", ssaid)
                val res = postJson("/enroll", j)
                // "ok" is checked before "revoked", so a reply carrying both is a success; with
                // neither, the server's "error" text or the default is used.
                if (res.optBoolean("ok")) {
                    // The qualifier is needed because the deviceId parameter shadows the property;
                    // the property changes only on success.
                    this@Api.deviceId = deviceId   // chiave accettata: il device è questo
                    ApiResult.Ok(Unit)
                } else if (res.optBoolean("revoked")) {
                    ApiResult.Err(REVOKED)
                } else {
                    ApiResult.Err(res.optString("error", "Arruolamento negato"))
                }
            } catch (e: Exception) { ApiResult.Err(netMsg(e)) }
        }

    /**
     * The lookup runs on the IO dispatcher, with the request object passed as the block and given
     * this Api.
     */
    suspend fun veicoloByTarga(impCode: Int, terminale: Int, targa: String): ApiResult<VeicoloInfo> =
        withContext(Dispatchers.IO, VeicoloByTargaRequest(impCode, terminale, targa, this))

    // Associa l'UID della tessera al veicolo della targa.
    suspend fun setVeicoloUid(impCode: Int, terminale: Int, targa: String, uid: String): ApiResult<Boolean> =
        withContext(Dispatchers.IO) {
            try {
                val j = JSONObject()
                    .put("imp", impCode).put("loc", terminale)
                    .put("targa", targa).put("uid", uid)
                val res = postJson("/veicolo/uid", j)
                // Success always yields true; every failure goes through Err, never Ok(false).
                if (res.optBoolean("ok")) ApiResult.Ok(true)
                else ApiResult.Err(res.optString("error", "associazione fallita"))
            } catch (e: Exception) { ApiResult.Err(netMsg(e)) }
        }

    suspend fun erogatori(impCode: Int, terminale: Int): ApiResult<List<Erogatore>> =
        withContext(Dispatchers.IO) {
            try {
                val j = JSONObject().put("imp", impCode).put("loc", terminale)
                val res = postJson("/erogatori", j)
                // return@withContext leaves the block early with the server's error, or "Errore"
                // when no error text is given.
                if (!res.optBoolean("ok")) return@withContext ApiResult.Err(res.optString("error","Errore"))
                // A missing "list" gives an empty JSONArray, so the result is Ok with an empty
                // list rather than an error.
                val arr = res.optJSONArray("list") ?: JSONArray()
                val list = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Fields missing from an item become 0 or "", except online, which defaults to
                    // true.
                    Erogatore(
                        id = o.optString("id"),
                        prodotto = o.optString("prodotto"),
                        pompa = o.optInt("pompa"),
                        online = o.optBoolean("online", true),
                        prodCod = o.optInt("cpr")
                    )
                }
                ApiResult.Ok(list)
            } catch (e: Exception) { ApiResult.Err(netMsg(e)) }
        }

    suspend fun authorize(
        impCode: Int, autNum: Int, veicoloNum: Int,
        erogatore: String, nonceHex: String,
        ts: Long = 0L, bsig: String = ""
    ): ApiResult<AuthToken> = withContext(Dispatchers.IO) {
        try {
            val j = JSONObject()
                .put("imp", impCode).put("aut", autNum).put("vei", veicoloNum)
                .put("erogatore", erogatore).put("nonce", nonceHex)
                .put("device", deviceId ?: "")
                .put("ts", ts).put("bsig", bsig)
            val res = postJson("/authorize", j)
            // ts and bsig go out as 0 and "" when not given, and deviceId as "" while it is null.
            if (res.optBoolean("ok")) {
                // The vehicle number is stored as text, for example 42 becomes "42"; a missing exp
                // or sig becomes 0 or "".
                ApiResult.Ok(AuthToken(
                    erogatore = erogatore,
                    veicolo = veicoloNum.toString(),
                    exp = res.optLong("exp"),
                    sig = res.optString("sig")
                ))
            } else if (res.optBoolean("revoked")) {
                ApiResult.Err(REVOKED)
            } else {
                ApiResult.Err(res.optString("error","Autorizzazione negata"))
            }
        } catch (e: Exception) { ApiResult.Err(netMsg(e)) }
    }

    suspend fun salvaErogazione(
        impCode: Int, terminale: Int, erogatore: String, autNum: Int, veicoloNum: Int,
        targa: String, km: Int, litriCent: Long, impulsi: Long,
        nonceHex: String, sigHex: String, tsMillis: Long = 0L, ttz: Long = 0L
    ): ApiResult<Long> = withContext(Dispatchers.IO) {
        try {
            val j = JSONObject()
                .put("imp", impCode).put("loc", terminale)
                .put("erogatore", erogatore).put("aut", autNum).put("vei", veicoloNum)
                .put("targa", targa).put("km", km)
                .put("litriCent", litriCent).put("impulsi", impulsi)
                .put("nonce", nonceHex).put("sig", sigHex)
                .put("device", deviceId ?: "")
                .put("ts", tsMillis).put("ttz", ttz)
            val res = postJson("/erogazione", j)
            // The new record number is read from "rec"; a success without it yields Ok(0).
            if (res.optBoolean("ok")) ApiResult.Ok(res.optLong("rec"))
            else ApiResult.Err(res.optString("error","Salvataggio negato"))
        } catch (e: Exception) { ApiResult.Err(netMsg(e)) }
    }

    suspend fun erogazioneRecover(
        erogatore: String, nonceHex: String, litriCent: Long, impulsi: Long,
        sigHex: String, ttz: Long = 0L
    ): ApiResult<RecoverResult> = withContext(Dispatchers.IO) {
        try {
            val j = JSONObject()
                .put("erogatore", erogatore).put("nonce", nonceHex)
                .put("litriCent", litriCent).put("impulsi", impulsi).put("sig", sigHex)
                .put("ttz", ttz).put("device", deviceId ?: "")
            val res = postJson("/erogazione/recover", j)
            // There is no revoked branch here: any reply without "ok" is handled in the else
            // branch below, and only exceptions produce Err.
            if (res.optBoolean("ok")) {
                // The values are passed by position, so their order must match RecoverResult's
                // constructor.
                ApiResult.Ok(RecoverResult(
                    res.optLong("rec"), res.optInt("vei"), res.optString("veiDes"),
                    res.optString("veiTar"), res.optInt("aut"), res.optString("autDes"),
                    res.optInt("pmp", 0), res.optString("prodotto"),
                    res.optLong("km"), res.optLong("ts")))
            } else {
                // non riconosciuto: Ok con rec = -1, NON è un errore
                ApiResult.Ok(RecoverResult(-1, 0, "", "", 0, "", 0, "", 0, 0))
            }
        } catch (e: Exception) { ApiResult.Err(netMsg(e)) }
    }

    suspend fun erogazioniRecenti(impCode: Int, terminale: Int, autNum: Int): ApiResult<List<Erogazione>> =
        withContext(Dispatchers.IO) {
            try {
                val j = JSONObject().put("imp", impCode).put("loc", terminale).put("aut", autNum)
                val res = postJson("/erogazioni", j)
                if (!res.optBoolean("ok")) return@withContext ApiResult.Err(res.optString("error","Errore"))
                val arr = res.optJSONArray("list") ?: JSONArray()
                val list = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    Erogazione(
                        rec = o.optLong("rec"),
                        ts = o.optLong("ts"),
                        dataora = o.optString("dataora"),
                        veicoloDes = o.optString("veiDes"),
                        veicoloTar = o.optString("veiTar"),
                        autistaDes = o.optString("autDes"),
                        prodotto = o.optString("prodotto"),
                        km = o.optLong("km"),
                        litri = o.optDouble("litri"),
                        impianto = o.optInt("impianto"),
                        pompa = o.optInt("pompa")
                    )
                }
                ApiResult.Ok(list)
            } catch (e: Exception) { ApiResult.Err(netMsg(e)) }
        }

    suspend fun sync(impCode: Int, terminale: Int, autNum: Int): ApiResult<SyncData> =
        withContext(Dispatchers.IO) {
            try {
                val j = JSONObject()
                    .put("imp", impCode).put("loc", terminale).put("aut", autNum)
                    .put("device", deviceId ?: "")
                val res = postJson("/sync", j)
                if (!res.optBoolean("ok")) return@withContext ApiResult.Err(res.optString("error","Errore sync"))

                // With no "autista" object, ab, tar and rkm all default to true, while trac
                // defaults to false.
                val a = res.optJSONObject("autista") ?: JSONObject()
                val ab = a.optBoolean("ab", true)
                val tar = a.optBoolean("tar", true)
                val rkm = a.optBoolean("rkm", true)  // default PERMISSIVO
                val trac = res.optBoolean("trac", false)

                val eArr = res.optJSONArray("erogatori") ?: JSONArray()
                val eros = mutableListOf<Erogatore>()
                val keys = HashMap<String, String>()
                // Every dispenser from sync is marked online regardless of the payload; its key is
                // stored by id, so a repeated id keeps the last key and a missing key is stored as
                // "".
                for (i in 0 until eArr.length()) {
                    val o = eArr.getJSONObject(i)
                    eros.add(Erogatore(o.optString("id"), o.optString("prodotto"), o.optInt("pompa"),
                        true, o.optInt("cpr")))
                    keys[o.optString("id")] = o.optString("key")
                }

                val vArr = res.optJSONArray("veicoli") ?: JSONArray()
                // abi, rta and rkm default to true when absent, so a vehicle is enabled and both
                // checks are required unless the server sends false.
                val veis = (0 until vArr.length()).map { i ->
                    val o = vArr.getJSONObject(i)
                    VeicoloInfo(
                        num = o.optInt("num"), descrizione = o.optString("des"),
                        targa = o.optString("tar"), abilitato = o.optBoolean("abi", true),
                        km = o.optInt("km"), proMask = o.optInt("pro"),
                        uid = o.optString("uid"),
                        reqTarga = o.optBoolean("rta", true),
                        reqKm = o.optBoolean("rkm", true)   // default PERMISSIVO
                    )
                }

                // SyncData takes its arguments by position, so this order must match its
                // constructor.
                ApiResult.Ok(SyncData(ab, tar, rkm, trac, eros, keys, veis))
            } catch (e: Exception) { ApiResult.Err(netMsg(e)) }
        }

    /**
     * Uses the exception message, or the simple class name when the message is null, for example
     * an IOException with no message gives "Connessione fallita: IOException"; JSON parse errors
     * get the same prefix because the endpoints catch every Exception.
     */
    internal fun netMsg(e: Exception): String =
        "Connessione fallita: ${e.message ?: e.javaClass.simpleName}"
}
