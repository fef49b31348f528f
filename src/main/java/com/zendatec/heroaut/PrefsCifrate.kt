package com.zendatec.heroaut

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

private fun creaPrefs(context: Context): SharedPreferences {
    val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    return EncryptedSharedPreferences.create(
        context,
        "hero_secure",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}

// Apre le preferenze cifrate; se illeggibili le cancella (file e master key) e le ricrea.
internal fun apriPrefsCifrate(context: Context): SharedPreferences {
    // Any exception while opening, such as a master key that can no longer decrypt the file, wipes
    // all stored data: enrolment, PIN hash and queue.
    try {
        return creaPrefs(context)
    } catch (e: Exception) {
        Log.w("HEROLOG", "preferenze cifrate illeggibili (${e.javaClass.simpleName}): le rifaccio")
        try {
            context.deleteSharedPreferences("hero_secure")
        } catch (_: Exception) {
            // se la cancellazione fallisce, svuoto le preferenze
            context.getSharedPreferences("hero_secure", Context.MODE_PRIVATE).edit().clear().commit()
        }
        // La master key sta nel KeyStore: va cancellata anche quella.
        try {
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            // Must match the alias MasterKey.Builder uses by default, which creaPrefs relies on.
            ks.deleteEntry("_androidx_security_master_key_")
        } catch (_: Exception) {
        }
        // Not caught: a second failure propagates to the SecureStore constructor.
        return creaPrefs(context)
    }
}
