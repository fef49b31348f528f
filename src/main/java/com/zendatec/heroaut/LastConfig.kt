/*
 * Persists two integers as "imp=…" and "aut=…" lines in a text file under Downloads/HERO through
 * MediaStore, and reads them back. Both save and load locate the file by display name via findUri.
 * Save rewrites that file in place or inserts a new entry, and load extracts each value with a
 * regex. Below API 29 both do nothing, and any exception is swallowed.
 */
package com.zendatec.heroaut

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/** Ultima configurazione (IMP/AUT), salvata in /Download/HERO/hero_config.txt (MediaStore, API 29+). */
object LastConfig {
    private const val FILE = "hero_config.txt"

    // Scrittura via MediaStore: aggiorna il file se esiste, altrimenti lo crea.
    fun save(ctx: Context, imp: Int, aut: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        try {
            val resolver = ctx.contentResolver
            val content = "imp=$imp\naut=$aut\n".toByteArray(Charsets.UTF_8)
            val existing = findUri(ctx)
            if (existing != null) {
                // Mode "wt" truncates first, so shorter content leaves no stale tail (for example,
                // imp=100 then imp=5).
                resolver.openOutputStream(existing, "wt")?.use { it.write(content) }
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, FILE)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/HERO")
                }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
                resolver.openOutputStream(uri)?.use { it.write(content) }
            }
        } catch (_: Exception) { /* persistenza best-effort: errori ignorati */ }
    }

    /** Legge IMP/AUT dal file; null se assente, illeggibile o incompleto. */
    @Suppress("unused")
    fun load(ctx: Context): Pair<Int, Int>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val uri = findUri(ctx) ?: return null
            val text = ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: return null
            // Each regex takes the first run of digits after its key. A negative value, or one
            // beyond Int range (where toIntOrNull gives null), makes load return null.
            val imp = Regex("""imp=(\d+)""").find(text)?.groupValues?.get(1)?.toIntOrNull()
            val aut = Regex("""aut=(\d+)""").find(text)?.groupValues?.get(1)?.toIntOrNull()
            if (imp != null && aut != null) imp to aut else null
        } catch (_: Exception) { null }
    }

    private fun findUri(ctx: Context): Uri? {
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME}=?"
        val args = arrayOf(FILE)
        // The match is on DISPLAY_NAME only, so the first row with that name anywhere in Downloads
        // is used whatever its RELATIVE_PATH. Returning from inside use still closes the cursor.
        ctx.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, args, null)
            ?.use { c -> if (c.moveToFirst()) return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)) }
        return null
    }
}
