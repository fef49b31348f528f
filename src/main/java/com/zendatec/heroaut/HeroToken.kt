/*
 * Computes lowercase-hex HMAC-SHA256 signatures over two pipe-separated ASCII messages, one
 * carrying an expiry and one carrying litres in cents and a pulse count, both keyed by the UTF-8
 * bytes of a shared string. Each call builds its own Mac, so calls share no state.
 */
package com.zendatec.heroaut

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Firme HMAC-SHA256 (esadecimale minuscolo) per il token di autorizzazione e per il risultato dell'erogazione.
 */
object HeroToken {

    fun signAuth(keyUtf8: String, nonceHex: String, eroId: String, veicolo: String, exp: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyUtf8.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val msg = "HERO1|$nonceHex|$eroId|$veicolo|$exp".toByteArray(Charsets.US_ASCII)
        // "%02x" renders each signed byte as two hex digits (byte -1 becomes "ff"), so the 32-byte
        // digest always yields 64 characters.
        return mac.doFinal(msg).joinToString("") { "%02x".format(it) }
    }

    /**
     * Firma del risultato: HERO1R|<nonce>|<erogatore>|<litri in centesimi>|<impulsi>.
     */
    fun signResult(keyUtf8: String, nonceHex: String, eroId: String, litriCent: Long, impulsi: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyUtf8.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val msg = "HERO1R|$nonceHex|$eroId|$litriCent|$impulsi".toByteArray(Charsets.US_ASCII)
        return mac.doFinal(msg).joinToString("") { "%02x".format(it) }
    }
}
