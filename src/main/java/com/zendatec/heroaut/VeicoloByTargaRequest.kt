/*
 * Sends impCode, terminale and targa as the imp, loc and targa JSON fields to the /veicolo
 * endpoint through Api, then maps the reply into an ApiResult of VeicoloInfo. The class is itself
 * a suspend function of CoroutineScope, so callers run it by invoking it.
 */
package com.zendatec.heroaut

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Lookup veicolo per targa: ritorna l'anagrafica completa se la targa è nota,
 *  altrimenti Err ("targa non riconosciuta"). */
internal class VeicoloByTargaRequest(
    private val impCode: Int,
    private val terminale: Int,
    private val targa: String,
    private val api: Api,
) : suspend (CoroutineScope) -> ApiResult<VeicoloInfo> {

    override suspend fun invoke(scope: CoroutineScope): ApiResult<VeicoloInfo> =
        try {
            Log.d("HEROVEH", "req imp=$impCode loc=$terminale targa='$targa' len=${targa.length}")
            val body = JSONObject().put("imp", impCode).put("loc", terminale).put("targa", targa)
            val resp = api.postJson("/veicolo", body)
            Log.d("HEROVEH", "resp=$resp")
            // optBoolean yields false when ok is absent or not a boolean, so such replies take the
            // Err branch.
            if (resp.optBoolean("ok")) {
                // A missing veicolo object becomes an empty one, so every field below takes its
                // default: 0 for numbers, empty text, and true for abi, rta and rkm.
                val v = resp.optJSONObject("veicolo") ?: JSONObject()
                ApiResult.Ok(
                    VeicoloInfo(
                        num = v.optInt("num"),
                        descrizione = v.optString("des"),
                        targa = v.optString("tar"),
                        abilitato = v.optBoolean("abi", true),
                        km = v.optInt("km"),
                        proMask = v.optInt("pro"),
                        uid = v.optString("uid"),
                        reqTarga = v.optBoolean("rta", true),
                        reqKm = v.optBoolean("rkm", true),
                    )
                )
            } else {
                // The server's error text is used when present.
                ApiResult.Err(resp.optString("error", "Targa non riconosciuta"))
            }
        } catch (e: Exception) {
            // Any Exception, coroutine cancellation included, is returned as an Err built by
            // api.netMsg.
            ApiResult.Err(api.netMsg(e))
        }
}
