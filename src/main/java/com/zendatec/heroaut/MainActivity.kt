package com.zendatec.heroaut

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// Tempo di attesa (ms) prima di emettere un sollecito sull'erogatore.
private const val ATTESA_SOLLECITO_ERO_MS = 10_000L
// Lunghezza del PIN.
private const val PIN_LEN = 6
private const val VOCE_SELEZIONA_ERO = "Selezionare erogatore"
// Apre il registro tramite CompositionLocal. Di default e' un no-op.
val LocalOpenLog: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }
// Dimensione del font del codice.
private val CODICE_FONT = 19.sp
// Placeholder del PIN: 6 trattini separati da spazi.
private val PIN_PLACEHOLDER = List(PIN_LEN) { "–" }.joinToString(" ")

// Palette "LCD" per la card scontrino: 6 temi. Impaginazione identica, cambiano solo i colori.
private val LCD_THEMES = listOf(
    LcdTheme(0xFF6F746CL, 0xFFC7CDBBL, 0xFFACB39CL, 0xFF121412L),     // 0 grigio
    LcdTheme(0xFF5A4A2AL, 0xFFFFC247L, 0xFFE39314L, 0xFF2A1A00L),     // 1 ambra
    LcdTheme(0xFF274A5AL, 0xFF8FD8F0L, 0xFF35A6DCL, 0xFF05222FL),     // 2 azzurro
    LcdTheme(0xFF595420L, 0xFFF4E64CL, 0xFFD8C61CL, 0xFF2A2600L),     // 3 giallo
    LcdTheme(0xFF3A2050L, 0xFFD4A0FFL, 0xFF9040D0L, 0xFF12002AL),     // 4 viola
    LcdTheme(0xFF000000L, 0xFF000000L, 0xFF000000L, 0xFFFFFFFFL),     // 5 nero (stampa)
)

private val VerdanaBold = FontFamily(Font(R.font.verdana_bold, FontWeight.Bold))

// Formatta un volume in centesimi con il punto decimale (es. 180 -> "1.80").
private fun fmtVolDot(cent: Long): String = "%d.%02d".format(cent / 100, cent % 100)

// Carica la lista erogatori dalla cache; lista vuota se il JSON non e' valido.
private fun loadErogatoriCache(store: SecureStore): List<Erogatore> = try {
    // Any parse error, including a string that is not a JSON array, drops the whole cache and
    // yields an empty list.
    val arr = JSONArray(store.erogatoriJson)
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // The fourth field is always false here because it is not stored in the cache. Missing
        // keys become "" or 0, and a single non-object element makes getJSONObject throw, which
        // empties the whole list.
        Erogatore(o.optString("id"), o.optString("prodotto"), o.optInt("pompa"), false, o.optInt("cpr"))
    }
} catch (e: Exception) { emptyList() }

// Carica le erogazioni in cache; lista vuota se il JSON non e' valido.
private fun loadErogazioniCache(store: SecureStore): List<Erogazione> = try {
    // A single malformed element discards every cached erogazione, not just that one.
    val arr = JSONArray(store.erogazioniJson)
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // The keys must stay in step with eroToJson. Missing numeric keys become 0, except
        // "litri", where optDouble gives NaN.
        Erogazione(
            o.optLong("rec"), o.optLong("ts"), o.optString("dataora"),
            o.optString("veiDes"), o.optString("veiTar"), o.optString("autDes"),
            o.optString("prodotto"), o.optLong("km"), o.optDouble("litri"),
            o.optInt("impianto"), o.optInt("pompa")
        )
    }
} catch (e: Exception) { emptyList() }

// Serializza un'erogazione in JSON (chiavi compatte) per la cache.
private fun eroToJson(e: Erogazione): JSONObject = JSONObject()
    .put("rec", e.rec)
    .put("ts", e.ts)
    .put("dataora", e.dataora)
    .put("veiDes", e.veicoloDes)
    .put("veiTar", e.veicoloTar)
    .put("autDes", e.autistaDes)
    .put("prodotto", e.prodotto)
    .put("km", e.km)
    .put("litri", e.litri)
    .put("impianto", e.impianto)
    .put("pompa", e.pompa)
