/*
 * Runs a fuel-dispensing terminal app built with Jetpack Compose, from first setup through PIN
 * unlock to a main screen where the driver confirms a plate and kilometres and then picks a pump.
 * MainActivity builds Api, BleEroClient and SecureStore and hands them to HeroApp. MainScreen
 * creates every MutableState once and passes those state objects to top-level helpers such as
 * runEroga, confermaTarga and onPump, so the helpers write screen state directly. A dispensing
 * talks to the pump's BLE pod through text lines (NONCE, AUTH, VOL, RESULT, CANCEL). The server
 * signs the authorization, or the stored key signs it when the server cannot be reached. Results
 * are saved through Api or queued in SecureStore, and uploadQueue sends the queue after the next
 * successful sync.
 */
package com.zendatec.heroaut

import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import android.app.ActivityManager
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.TextUnit
import kotlin.math.min
import kotlin.ranges.coerceIn
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableStateMapOf
import java.util.Calendar
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextOverflow
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.ui.text.style.TextDecoration
import java.security.SecureRandom
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalDensity
import android.util.Log
import android.content.ComponentName
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.draw.scale
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.ui.draw.rotate
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Tempo di attesa (ms) prima di emettere un sollecito sull'erogatore.
private const val ATTESA_SOLLECITO_ERO_MS = 10_000L
// Lunghezza del PIN.
private const val PIN_LEN = 6
/**
 * Spoken by MainScreen when the plate and km are confirmed but no pump has been pressed for
 * ATTESA_SOLLECITO_ERO_MS, and only while a voice key tone is selected.
 */
private const val VOCE_SELEZIONA_ERO = "Selezionare erogatore"
// Apre il registro tramite CompositionLocal. Di default e' un no-op.
/**
 * Стабильная ссылка на открытие диагностического журнала. Кладётся в
 * CompositionLocal из [HeroApp].
 */
@Suppress("CompositionLocalAllowlist")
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

/**
 * Bold font family used only by NumericPad for its digit keys and the OK key.
 */
private val VerdanaBold = FontFamily(Font(R.font.verdana_bold, FontWeight.Bold))

// Attività di avvio: crea Api, BLE e SecureStore e mostra HeroApp.
class MainActivity : ComponentActivity() {
    // Client del server HERO; baseUrl è l'impostazione che punta l'app al server.
    lateinit var api: Api
    // Built in onCreate, passed into HeroApp, and closed in onDestroy once the composition is
    // gone.
    private lateinit var ble: BleEroClient
    // Player dei toni tasto della composizione in corso (HeroApp lo imposta e lo toglie).
    var keyToner: KeyTonePlayer? = null
    // The NFC reader callback reads this field each time a tag arrives, so setting it to null also
    // stops any late delivery from reaching a handler.
    private var nfcCb: ((String) -> Unit)? = null
    // Permesso numero di telefono: concesso, il numero della SIM va nelle preferenze ("tel").
    private val phonePerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) salvaNumeroTelefono()
    }

    // Api, BleEroClient and SecureStore must exist before setContent, because HeroApp receives
    // them as plain parameters and does not recreate them.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = Api(this)
        ble = BleEroClient(this)
        val store = SecureStore(this)
        setContent { HeroApp(api, ble, store) }
    }

    // The tone player is released and detached first, then BLE is closed, and only then is the
    // platform teardown run.
    override fun onDestroy() {
        keyToner?.release(); keyToner = null
        ble.close()
        super.onDestroy()
    }

    /** Lettore NFC in reader mode: l'UID del tag arriva in esadecimale maiuscolo sul main thread. */
    fun setOnNfcUid(cb: ((String) -> Unit)?) {
        // The callback is stored even on devices without NFC, but without an adapter it is never
        // called.
        nfcCb = cb
        // No NFC adapter means the method returns here without enabling reader mode.
        val nfc = NfcAdapter.getDefaultAdapter(this) ?: return
        try {
            // A null callback turns reader mode off. Otherwise reader mode is enabled for NFC-A,
            // B, F and V with the NDEF check skipped, so only the tag id is used. Any exception
            // from the adapter is swallowed.
            if (cb == null) nfc.disableReaderMode(this)
            else nfc.enableReaderMode(this, { tag ->
                val uid = tag.id.joinToString("") { "%02X".format(it) }
                // The reader callback runs off the main thread, so the hex id is posted to the UI
                // thread. For example, id bytes 0x04 and 0xA2 become "04A2".
                runOnUiThread { nfcCb?.invoke(uid) }
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
        } catch (_: Exception) {}
    }

    /** Chiede READ_PHONE_NUMBERS; con il permesso salva il numero della linea (se presente). */
    fun requestPhoneNumberHint() = phonePerm.launch(Manifest.permission.READ_PHONE_NUMBERS)

    // line1Number needs a phone permission that the caller has just obtained through phonePerm,
    // and it is a hardware identifier, hence the suppressions.
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun salvaNumeroTelefono() {
        // The number can be null, which becomes "" through orEmpty, or the call can throw
        // SecurityException, which also becomes "".
        val n = try {
            @Suppress("DEPRECATION")
            (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.line1Number.orEmpty().trim()
        } catch (_: SecurityException) { "" }
        // Only a non-blank number is written to the "tel" key of "hero_aut_prefs". readPhoneNumber
        // reads this same key before asking the telephony service.
        if (n.isNotBlank()) getSharedPreferences("hero_aut_prefs", Context.MODE_PRIVATE).edit().putString("tel", n).apply()
    }
}

// Formatta un volume in centesimi con il punto decimale (es. 180 -> "1.80").
private fun fmtVolDot(cent: Long): String = "%d.%02d".format(cent / 100, cent % 100)

// Carica la lista erogatori dalla cache; lista vuota se il JSON non e' valido.
private fun loadErogatoriCache(store: SecureStore): List<Erogatore> = try {
    // Reads the array that syncToStore writes with the keys id, prodotto, pompa and cpr. Any parse
    // failure yields an empty list, and MainScreen then shows NessunErogatoreBox.
    val arr = JSONArray(store.erogatoriJson)
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Missing keys become "" or 0 through the opt getters. The cpr value feeds the product
        // code that prodottoCompatibile tests against the vehicle mask.
        Erogatore(o.optString("id"), o.optString("prodotto"), o.optInt("pompa"), false, o.optInt("cpr"))
    }
} catch (e: Exception) { emptyList() }

// Carica le erogazioni in cache; lista vuota se il JSON non e' valido.
private fun loadErogazioniCache(store: SecureStore): List<Erogazione> = try {
    // Reads the entries appended by eroToJson, so both functions must keep the same compact keys.
    val arr = JSONArray(store.erogazioniJson)
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // The positional arguments must follow the Erogazione constructor order, which mirrors the
        // keys written by eroToJson.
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

// ─────────────────────────────────────────────────────────────────────────────────────────────
// TEMA LCD
// top: cor do topo do vidro (e dos dígitos no modo invertido)
// bot: cor de baixo do gradiente do vidro
// digit: cor dos dígitos no modo normal (e do vidro sólido no modo invertido)
// bezel: moldura em volta do vidro
// (classe LcdTheme in LcdTheme.kt; LCD_THEMES in testa al file)
// Tema 5 (índice 5) = B&W: sem reflexo nem dígitos fantasma.

// LCD de 7 segmentos (DSEG7 Bold Italic). Auto-size: "8888.88" ocupa a largura menos as margens.

@Composable
private fun Lcd7(value: String, themeIdx: Int = 1, inverse: Boolean = false,
                 height: androidx.compose.ui.unit.Dp = 120.dp, fixedFontSp: Float? = null,
                 rounded: Boolean = true, marginDp: androidx.compose.ui.unit.Dp = 14.dp) { // marginDp = margem lateral dos dígitos
    // The font family is remembered so it is not rebuilt on every recomposition.
    val dseg = remember { androidx.compose.ui.text.font.FontFamily(
        androidx.compose.ui.text.font.Font(R.font.dseg7_bold_italic)) }
    /**
     * An out-of-range index falls back to theme 1, so the list needs at least two themes.
     */
    val themes = LCD_THEMES; val t = themes.getOrElse(themeIdx) { LCD_THEMES[1] }
    // The black-and-white check is tied to position 5 in LCD_THEMES. Reordering the list would
    // change which theme loses the glare and the ghost digits.
    val bw = themeIdx == 5                                   // tema 5 = B&W: sem reflexo nem dígitos fantasma
    // In inverse mode the digits take the theme's top colour, because the glass behind them is
    // then filled with the digit colour.
    val on = androidx.compose.ui.graphics.Color(if (inverse) t.top else t.digit)
    // Vidro: normal = gradiente vertical top→bot; invertido = sólido digit.
    val glass: androidx.compose.ui.graphics.Brush = if (inverse) androidx.compose.ui.graphics.SolidColor(androidx.compose.ui.graphics.Color(t.digit))
        else androidx.compose.ui.graphics.Brush.verticalGradient(listOf(androidx.compose.ui.graphics.Color(t.top), androidx.compose.ui.graphics.Color(t.bot)))
    // Measures the reference string at the base size so the font can be scaled to the available
    // width.
    val measurer = androidx.compose.ui.text.rememberTextMeasurer()
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Moldura (bezel) com 7dp de padding em volta do vidro.
    Box(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(if (rounded) 14.dp else 0.dp)).background(androidx.compose.ui.graphics.Color(t.bezel)).padding(7.dp)) {
        // BoxWithConstraints exposes maxWidth and maxHeight of the glass, which drive the
        // auto-size below.
        BoxWithConstraints(Modifier.fillMaxSize().clip(RoundedCornerShape(if (rounded) 10.dp else 0.dp)).background(glass)) {
            // AUTO-SIZE: dígitos “8” (todos os segmentos, maior caso) ocupando até a margem esquerda
            // e direita, maximizando a fonte. Todos os temas usam a mesma margem.
            val margin = marginDp                                                      // mesma margem em todos os temas
            // Target width in pixels is the glass width minus the margin on both sides. For
            // example, a 300dp glass with a 14dp margin gives 272dp, converted through the current
            // density.
            val targetPx = with(density) { (maxWidth - margin * 2).toPx() }
            // Fifty sp is only a measuring reference. The real size is derived from it
            // proportionally.
            val baseStyle = TextStyle(fontSize = 50f.sp, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic, fontFamily = dseg)
            // Mede "8888.88" (todos os segmentos acesos) no tamanho base.
            val baseW = measurer.measure("8888.88", baseStyle).size.width.toFloat().coerceAtLeast(1f)
            // Escala pela LARGURA a partir da base de 50sp; fixedFontSp, se dado, fixa o tamanho em sp.
            // Cap de altura em sp (NÃO usar .toPx() — converteria sp→px e encolhia).
            val fitSp = 50f * (targetPx / baseW)
            // Caps the font at 92% of the glass height, converted to sp, so tall digits never
            // overflow vertically.
            val maxByH = with(density) { maxHeight.toSp().value } * 0.92f             // limite pela altura (92%)
            // A measured width of 400px at 50sp with a 600px target gives 75sp. If the height cap
            // is 70sp, then 70sp is used. A fixedFontSp bypasses both limits.
            val fontSp = if (fixedFontSp != null) fixedFontSp else kotlin.math.min(fitSp, maxByH)
            // Fora do tema B&W: reflexo no topo do vidro + "8888.88" fantasma atrás do valor.
            if (!bw) Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().fillMaxHeight(0.3f).background(androidx.compose.ui.graphics.Color.White.copy(alpha = if (inverse) .06f else .2f)))
            // The ghost digits use the same end alignment, padding and font as the value, so lit
            // segments sit exactly on top of unlit ones.
            if (!bw) Text("8888.88", Modifier.align(Alignment.CenterEnd).padding(end = margin), color = on.copy(alpha = .13f), fontSize = fontSp.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold, fontFamily = dseg, maxLines = 1)
            // The value is right-aligned on a single line, so shorter strings such as "0.00" fill
            // from the right like a real meter.
            Text(value, Modifier.align(Alignment.CenterEnd).padding(end = margin), color = on, fontSize = fontSp.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold, fontFamily = dseg, maxLines = 1)
        }
    }
}

/**
 * Header di prodotto: logo HERO a sinistra, blocchi opzionali al centro/destra,
 * palette scura TracColors.
 */
@Composable
private fun HeroHeader(
    busy: Boolean,
    ok: Boolean = true,
    subtitle: String = "rifornimento",
    // doppio tap sul logo (opzionale)
    onLogoDoubleTap: (() -> Unit)? = null,
    // press prolungato sul logo; se null si usa LocalOpenLog
    onLogoLongPress: (() -> Unit)? = null,
    // respiro (alpha oscillante) del logo
    breathe: Boolean = true,
    serverBusy: Boolean = false,
    center: @Composable () -> Unit = {},
    right: @Composable () -> Unit = {}
) {
    // opacità oscillante 50%↔100%
    val breathT = rememberInfiniteTransition("breath")
    // Alpha swings from 0.5 to 1 over 1250ms and then back, for as long as the header is composed.
    val alphaF by breathT.animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1250), RepeatMode.Reverse),
        label = "breathA"
    )
    // With breathe off, the logo stays at the lower alpha instead of pulsing.
    val logoColor = if (breathe) alphaF else 0.5f
    // fallback agganciato fuori dal pointerInput: keys stabili, niente restart gesture
    val openLog = LocalOpenLog.current
    // An explicit long-press handler wins. Otherwise the one provided through LocalOpenLog is
    // used, which HeroApp sets to open the log.
    val longPress = onLogoLongPress ?: openLog
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TracColors.black)
            .padding(start = 14.dp, top = 40.dp, end = 14.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            Modifier
                // SOLO il logo è cliccabile (non l'intera riga)
                .alpha(logoColor)
                .pointerInput(onLogoDoubleTap, longPress) {
                    // Handles one press at a time. Each loop waits for a fresh down before
                    // classifying the gesture.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // This returns null when the pointer is cancelled, for example when it
                        // leaves the logo's bounds, rather than on a release. No time threshold is
                        // applied before the long-press action runs.
                        val up = waitForUpOrCancellation()
                        if (up == null) {
                            // gesto non concluso con un rilascio: apre il log
                            longPress?.invoke()
                        } else {
                            // tap: un secondo tocco entro 300ms vale come double-tap
                            down.consume(); up.consume()
                            if (onLogoDoubleTap != null) {
                                // A second down within 300ms counts as a double tap.
                                // requireUnconsumed is false so that a down already consumed
                                // elsewhere still counts.
                                val up2 = withTimeoutOrNull(300L) { awaitFirstDown(requireUnconsumed = false) }
                                if (up2 != null) onLogoDoubleTap()
                            }
                        }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // logo HERO da asset, alto 45dp
            Image(
                painter = painterResource(R.drawable.hero_logo),
                contentDescription = "HERO",
                modifier = Modifier.height(45.dp),
                contentScale = ContentScale.Fit
            )
        }
        // Spacing, then the server LED driven by serverBusy, then the subtitle, which is shown
        // only when non-blank.
        Spacer(Modifier.width(10.dp))
        ServerLed(serverBusy)
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(subtitle, color = TracColors.txtDim, fontSize = 12.sp)
        }
        // The center slot takes all width left between the logo group and the right slot, and its
        // content is centered there.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { center() }
        right()
    }
}

// =====================================================================
//  CODICE CLIENTE / AUTISTA / PIN: prima configurazione
// =====================================================================
@Composable
internal fun EnrollScreen(
    api: Api,
    store: SecureStore,
    scope: CoroutineScope,
    onEnrolled: (Int) -> Unit
) {
    // Context is needed for LastConfig, the phone number and the permission request in
    // onConsensoTelChanged.
    val ctx = LocalContext.current
    // Each field keeps its MutableState object as well as a delegate, because enrollProceed writes
    // through the state objects from a coroutine while the UI reads the delegates.
    val clienteState = remember { mutableStateOf("") }; var cliente by clienteState
    val autistaState = remember { mutableStateOf("") }; var autista by autistaState
    val pinState = remember { mutableStateOf("") }; var pin by pinState
    val msgState = remember { mutableStateOf("") }; var msg by msgState
    val busyState = remember { mutableStateOf(false) }; val busy by busyState
    val consensoDatiState = remember { mutableStateOf(false) }; var consensoDati by consensoDatiState
    // "Inviare n°Tel al Server": default disattivo
    val consensoTelState = remember { mutableStateOf(false) }; val consensoTel by consensoTelState
    // Precaricamento: codici cliente/autista dallo store, altrimenti dall'ultima configurazione salvata.
    LaunchedEffect(Unit) {
        // Stored codes take priority, and only positive values count as set.
        if (store.impCode > 0) cliente = store.impCode.toString()
        if (store.autNum > 0) autista = store.autNum.toString()
        // Falls back to the last saved configuration only for fields still blank. LastConfig.load
        // returns a pair or null.
        if (cliente.isBlank() || autista.isBlank()) {
            LastConfig.load(ctx)?.let { (c, a) ->
                if (cliente.isBlank()) cliente = c.toString()
                if (autista.isBlank()) autista = a.toString()
            }
        }
    }

    // With false, ActivateConnectivity only opens the network settings when offline, and no BLE
    // permissions are requested during setup.
    ActivateConnectivity(false)

    Column(Modifier.fillMaxSize()) {
        // Shows the header with the busy flag but no subtitle.
        HeroHeader(busy = busy, subtitle = "")

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            // Area scorrevole: compilazione. I pulsanti restano sempre VISIBILI.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    buildAnnotatedString {
                        append("PRIMA CONFIGURAZIONE")
                        withStyle(SpanStyle(color = TracColors.txtDim, fontSize = 13.sp)) {
                            append("    [V169]")
                        }
                    },
                    color = TracColors.yellow, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // Campi solo numerici: cliente max 4 cifre, autista e PIN max 6.
                InlineField("CODICE CLIENTE", cliente) { cliente = it.filter(Char::isDigit).take(4) }
                // The driver code allows up to six digits, filtered the same way.
                InlineField("CODICE AUTISTA", autista) { autista = it.filter(Char::isDigit).take(6) }
                // The PIN is cut at PIN_LEN, which also keeps it within Int range for toInt in
                // enrollProceed.
                InlineField("PIN-CODE", pin) { pin = it.filter(Char::isDigit).take(PIN_LEN) }

                // The message set by enrollProceed or by a server error appears here in the alarm
                // colour.
                if (msg.isNotBlank()) {
                    Text(
                        msg, color = TracColors.alarm, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }

                Spacer(Modifier.height(10.dp))
                Text(
                    "AUTORIZZAZIONI",
                    color = TracColors.yellow, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                // Consent to data traffic, which enrollProceed requires before contacting the
                // server.
                ConsentItem(
                    title = "Traffico dati",
                    description = "WiFi, Bluetooth e rete cellulare",
                    checked = consensoDati,
                    onCheckedChange = { consensoDati = it }
                )
                // The phone consent goes through onConsensoTelChanged so that ticking it also asks
                // for the phone-number permission.
                ConsentItem(
                    title = "Inviare n°Tel al Server",
                    description = "il numero viene inviato al server HERO",
                    checked = consensoTel,
                    onCheckedChange = { onConsensoTelChanged(ctx, consensoTelState, it) }
                )
            }

            Spacer(Modifier.height(8.dp))
            // Tasti compatti e affiancati sotto l'area scorrevole.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Clears the three fields and the message but leaves both consents as they are.
                Button(
                    onClick = { cliente = ""; autista = ""; pin = ""; msg = "" },
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TracColors.panel, contentColor = TracColors.yellow
                    ),
                    modifier = Modifier.weight(1f).height(52.dp)
                ) { Text("🧹", fontSize = 22.sp) }

                // The button is enabled only when all fields are filled and the PIN is complete.
                // The consents are checked inside enrollProceed, which reports a message instead
                // of keeping the button disabled.
                Button(
                    onClick = { enrollProceed(api, store, scope, busyState, clienteState, autistaState, pinState, msgState, consensoDatiState, consensoTelState, ctx, onEnrolled) },
                    enabled = !busy && cliente.isNotBlank() && autista.isNotBlank() && pin.length == PIN_LEN,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TracColors.yellow, contentColor = TracColors.black
                    ),
                    modifier = Modifier.weight(1f).height(52.dp)
                ) {
                    // The label switches while the server check is running.
                    Text(
                        if (busy) "VERIFICA..." else "PROSEGUI",
                        fontWeight = FontWeight.Black, fontSize = 16.sp
                    )
                }
            }
        }
    }
}

/** Casella TESTO compatta: etichetta piccola sopra, valore centrato nella casella. */
@Composable
private fun InlineField(label: String, value: String, onChange: (String) -> Unit) {
    // The caller's onChange gets the raw text, so filtering and length limits stay with the
    // caller.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            label, color = TracColors.yellow, fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 4.dp, bottom = 2.dp)
        )
        // A single-line field that uses the same yellow for text, indicator and cursor whether
        // focused or not.
        TextField(
            value = value, onValueChange = onChange, singleLine = true,
            textStyle = TextStyle(
                color = TracColors.yellow, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            ),
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = TracColors.panel, unfocusedContainerColor = TracColors.panel,
                focusedTextColor = TracColors.yellow, unfocusedTextColor = TracColors.yellow,
                focusedIndicatorColor = TracColors.yellow, unfocusedIndicatorColor = TracColors.yellow,
                cursorColor = TracColors.yellow
            ),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun ConsentItem(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Both the checkbox and the text column toggle the same value.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
    ) {
        // The checkbox reports the new value directly.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = TracColors.yellow,
                uncheckedColor = Color.Gray,
                checkmarkColor = Color.Black
            )
        )

        // Tapping the text negates the current value, so it behaves like tapping the box.
        Column(
            modifier = Modifier
                .padding(start = 2.dp)
                .clickable { onCheckedChange(!checked) }
        ) {
            Text(
                text = title,
                color = TracColors.txtSoft,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = description,
                color = TracColors.txtDim,
                fontSize = 11.sp
            )
        }
    }
}

// --- ACCESSORI LETTURA/SCRITTURA STATO (isolano il backing field delegato) ---
private fun readCliente(s: MutableState<String>) = s.value
/**
 * These accessors only read or write the state value, so logic outside the composable can work on
 * the same MutableState objects the screen observes.
 */
private fun writeCliente(s: MutableState<String>, v: String) { s.value = v }
private fun readAutista(s: MutableState<String>) = s.value
private fun writeAutista(s: MutableState<String>, v: String) { s.value = v }
private fun readPin(s: MutableState<String>) = s.value
private fun writePin(s: MutableState<String>, v: String) { s.value = v }
private fun readMsg(s: MutableState<String>) = s.value
private fun writeMsg(s: MutableState<String>, v: String) { s.value = v }
private fun readBusy(s: MutableState<Boolean>) = s.value
private fun writeBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readConsensoDati(s: MutableState<Boolean>) = s.value
private fun writeConsensoDati(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readConsensoTel(s: MutableState<Boolean>) = s.value
private fun writeConsensoTel(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// --- LOGICA ENROLL ---
private fun enrollProceed(
    api: Api,
    store: SecureStore,
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    clienteDelegate: MutableState<String>,
    autistaDelegate: MutableState<String>,
    pinDelegate: MutableState<String>,
    msgDelegate: MutableState<String>,
    consensoDatiDelegate: MutableState<Boolean>,
    consensoTelDelegate: MutableState<Boolean>,
    ctx: Context,
    onEnrolled: (Int) -> Unit,
) {
    // Rejects a second submission while the first request is still in flight.
    if (readBusy(busyDelegate)) return
    // Repeats the button's enable rules, because this function can be reached however the button's
    // state was computed.
    if (readCliente(clienteDelegate).isBlank() || readAutista(autistaDelegate).isBlank() || readPin(pinDelegate).length != PIN_LEN) {
        writeMsg(msgDelegate, "Compila tutti i campi (PIN 6 cifre)"); return
    }
    // Both consents are required. The phone consent has already triggered the permission request
    // through onConsensoTelChanged.
    if (!readConsensoDati(consensoDatiDelegate) || !readConsensoTel(consensoTelDelegate)) {
        writeMsg(msgDelegate, "Servono tutte e due le autorizzazioni in fondo"); return
    }
    // busy is set before the coroutine starts, so an immediate second tap stops at the first
    // check.
    writeBusy(busyDelegate, true); writeMsg(msgDelegate, "")
    // The fields hold digits only, at most four or six, so they always fit an Int. The fallback 0
    // covers an empty string.
    val cliente = readCliente(clienteDelegate).toIntOrNull() ?: 0
    val autista = readAutista(autistaDelegate).toIntOrNull() ?: 0
    // The PIN has exactly PIN_LEN digits at this point, so toInt cannot fail. Leading zeros are
    // lost here, which is why LockScreen pads with "%06d".
    val pin = readPin(pinDelegate).toInt()
    // The device id is set on the client before enroll runs.
    api.deviceId = store.deviceId
    scope.launch {
        // Reads the cached "tel" preference first, then the SIM line number, and gives "" when
        // neither is available.
        val tel = readPhoneNumber(ctx)
        // On error the server message is shown and busy is cleared. On success busy stays set,
        // because the screen is about to change.
        when (val r = api.enroll(cliente, autista, pin, store.deviceId, tel, ssaid = store.ssaid)) {
            is ApiResult.Ok -> {}
            is ApiResult.Err -> {
                writeMsg(msgDelegate, r.message)
                writeBusy(busyDelegate, false)
                return@launch
            }
        }
        // Codes are saved both in the store and in LastConfig, which the setup screen reads back
        // for prefilling.
        store.saveConfig(cliente, autista); LastConfig.save(ctx, cliente, autista)
        // The PIN hash lets submit accept this PIN later when the server cannot be reached.
        store.savePinHash(pin)
        // The sync result is not checked here, so a failed sync does not stop enrollment.
        syncToStore(api, store)
        // Passes the numeric PIN on to the caller.
        onEnrolled(pin)
    }
}

// --- GESTIONE CONSENSO TELEFONO ---
private fun onConsensoTelChanged(ctx: Context, consensoTelDelegate: MutableState<Boolean>, newVal: Boolean) {
    // The checkbox state is updated first so the UI responds even if no permission dialog appears.
    writeConsensoTel(consensoTelDelegate, newVal)
    // Only ticking asks for the permission, and only when the context is MainActivity. Unticking
    // leaves any saved number in place.
    if (newVal) {
        (ctx as? MainActivity)?.requestPhoneNumberHint()
    }
}

// Schermata di blocco con inserimento del PIN

@Composable
internal fun LockScreen(api: Api, store: SecureStore, scope: CoroutineScope,
                       keyTap: () -> Unit, onUnlock: (Int) -> Unit, onRevoked: () -> Unit) {
    // Context is needed by submit for the phone number.
    val ctx = LocalContext.current
    // stati del PIN nella schermata.
    val pinState = remember { mutableStateOf("") }; var pin by pinState
    val msgState = remember { mutableStateOf("") }; var msg by msgState
    val busyState = remember { mutableStateOf(false) }; val busy by busyState
    // stato iniziale della spunta RICORDA letto dal SecureStore.
    val ricordaState = remember { mutableStateOf(store.ricordaPin) }; val ricorda by ricordaState
    // With the default argument, this asks for the BLE permissions and switches Bluetooth on
    // before the main screen needs it.
    ActivateConnectivity()
    // PIN ricordato: all'avvio lo inserisce e lo invia subito.
    LaunchedEffect(Unit) {
        // -1 in pinRicordato means no remembered PIN.
        val r = store.pinRicordato
        // Auto-submits once, on first composition, only when remembering is on and nothing has
        // been typed or sent yet.
        if (store.ricordaPin && r >= 0 && pin.isEmpty() && !busy) {
            // Restores leading zeros lost by Int storage. For example, 4721 becomes "004721".
            pin = "%06d".format(r)
            // Sends the restored PIN exactly as the OK key would.
            submit(scope, pinState, busyState, msgState, ctx, api, store, onUnlock, onRevoked, ricordaState)
        }
    }
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
        HeroHeader(busy = busy, subtitle = "",
            right = {
                // riquadri dei codici C e A
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the stored client and driver codes, or dashes when not set.
                    CodiceBox("C", store.impCode)
                    Spacer(Modifier.width(5.dp))
                    CodiceBox("A", store.autNum)
                }
            })
        Column(Modifier.fillMaxSize().navigationBarsPadding().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(16.dp))
            Text("INSERISCI IL PIN", color = TracColors.yellow, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // Digits show as stars two spaces apart, e.g. "*  *  *".
            Text(if (pin.isEmpty()) PIN_PLACEHOLDER else pin.map { '*' }.joinToString("  "),
                color = TracColors.txt, fontSize = 44.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(10.dp))
            // Spunta RICORDA: toccando la riga si alterna (disabilitata durante l'accesso).
            Row(Modifier.clickable(enabled = !busy) { onRicordaKeyTap(keyTap, ricordaState) }.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // A custom checkbox: filled yellow with a tick when on, panel colour when off.
                Box(Modifier.size(26.dp).clip(RoundedCornerShape(5.dp))
                        .background(if (ricorda) TracColors.yellow else TracColors.panel)
                        .border(2.dp, TracColors.yellow, RoundedCornerShape(5.dp)),
                    contentAlignment = Alignment.Center) {
                    if (ricorda) Text("✓", color = TracColors.black, fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.width(10.dp))
                Text("RICORDA", color = TracColors.yellow, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // Errors are shown very large so they can be read from a distance.
            if (msg.isNotBlank()) Text(msg, modifier = Modifier.padding(top = 8.dp), color = TracColors.alarm, fontSize = 46.sp,
                fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 52.sp)
            Spacer(Modifier.weight(1f))
            // callback del tastierino, ricordate tra le ricomposizioni.
            val onDigit = remember { { d: String -> if (pin.length < PIN_LEN && !busy) { pin += d; msg = "" } } }
            // Backspace is not blocked while busy.
            val onBackspace = remember { { if (pin.isNotEmpty()) pin = pin.dropLast(1) } }
            // Rebuilt when any captured dependency changes, so submit always receives the current
            // api, store and callbacks.
            val onSubmit = remember(scope, ctx, api, store, onUnlock, onRevoked) {
                { submit(scope, pinState, busyState, msgState, ctx, api, store, onUnlock, onRevoked, ricordaState) }
            }
            // The pad plays the key tap and then calls the matching handler.
            NumericPad(keyTap, onDigit, onBackspace, onSubmit)
        }
    }
    // overlay durante l'accesso
    if (busy) SupercarOverlay("ACCESSO IN CORSO")
    } // fine Box con overlay
}

/**
 * Plain accessors on the state objects, so submit can run outside the composable and still update
 * what LockScreen shows.
 */
private fun pinOf(pin: MutableState<String>): String = pin.value

private fun setPin(pin: MutableState<String>, v: String) {
    pin.value = v
}

private fun msgOf(msg: MutableState<String>): String = msg.value

private fun setMsg(msg: MutableState<String>, v: String) {
    msg.value = v
}

private fun busyOf(busy: MutableState<Boolean>): Boolean = busy.value

private fun setBusy(busy: MutableState<Boolean>, v: Boolean) {
    busy.value = v
}

private fun ricordaOf(ricorda: MutableState<Boolean>): Boolean = ricorda.value

private fun setRicorda(ricorda: MutableState<Boolean>, v: Boolean) {
    ricorda.value = v
}

/** Conferma il PIN inserito. */
private fun submit(
    scope: CoroutineScope,
    pin: MutableState<String>,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    ctx: Context,
    api: Api,
    store: SecureStore,
    onUnlock: (Int) -> Unit,
    onRevoked: () -> Unit,
    ricorda: MutableState<Boolean>,
) {
    // Requires a complete PIN and no request in flight, so a double tap on OK sends only once.
    if (pinOf(pin).length != PIN_LEN || busyOf(busy)) return
    setBusy(busy, true)
    setMsg(msg, "")
    // Exactly six digits at this point, so the conversion always succeeds.
    val pinInt = pinOf(pin).toInt()
    scope.launch {
        // The phone number is fetched before the call and sent with it.
        val tel = readPhoneNumber(ctx)
        api.deviceId = store.deviceId
        // Unlocking re-runs enroll with the stored codes, so the server checks the PIN on every
        // online unlock.
        val r = api.enroll(
            store.impCode, store.autNum, pinInt,
            store.deviceId, tel, ssaid = store.ssaid
        )
        // Success stores the hash and the remember choice, syncs, and unlocks. Failures branch on
        // the message.
        when (r) {
            is ApiResult.Ok -> {
                // PIN confermato dal server: aggiorna la copia locale e procedi.
                store.savePinHash(pinInt)
                // Salva la scelta "Ricorda PIN".
                store.ricordaPin = ricordaOf(ricorda)
                // -1 keeps the LaunchedEffect in LockScreen from auto-submitting next time.
                store.pinRicordato = if (ricordaOf(ricorda)) pinInt else -1
                // Sync immediato post-enrollment, prima di sbloccare.
                syncToStore(api, store)
                onUnlock(pinInt)
            }
            is ApiResult.Err -> when {
                // A revoked device loses its enrollment locally before onRevoked leaves the lock
                // screen.
                r.message == Api.REVOKED -> { store.clearEnrollment(); setBusy(busy, false); onRevoked() }
                // Offline (connessione fallita): si accede solo se il PIN inserito corrisponde
                // a quello già confermato online e memorizzato in locale.
                (r.message.startsWith("Connessione fallita")) -> {
                    // Messages beginning with "Connessione fallita" mark network failures. Only
                    // then may the locally stored hash unlock, and only if a hash exists and
                    // matches.
                    if (store.hasPinHash && store.checkPin(pinInt)) {
                        store.ricordaPin = ricordaOf(ricorda)
                        store.pinRicordato = if (ricordaOf(ricorda)) pinInt else -1
                        // The offline unlock keeps the remember choice just as the online path
                        // does.
                        onUnlock(pinInt)
                    } else {
                        // Nessuna conferma: azzera la scelta "Ricorda PIN".
                        store.ricordaPin = false
                        // A failed offline attempt drops any remembered PIN, so the next start
                        // does not auto-submit a bad one.
                        store.pinRicordato = -1
                        // The on-screen tick follows the store.
                        setRicorda(ricorda, false)
                        // Tells apart never having been confirmed online from a wrong PIN.
                        setMsg(msg, if (!store.hasPinHash) "Offline: primo accesso richiede rete"
                                    else "PIN errato (offline)")
                        // Clears the typed PIN so the user starts over.
                        setPin(pin, "")
                        setBusy(busy, false)
                    }
                }
                else -> {
                    // Any other server error, such as a rejected PIN, also forgets the remembered
                    // PIN and shows the server's message.
                    store.ricordaPin = false
                    store.pinRicordato = -1
                    setRicorda(ricorda, false)
                    setMsg(msg, r.message); setPin(pin, ""); setBusy(busy, false)
                }
            }
        }
    }
}

/** Tap sul toggle "Ricorda PIN": commuta lo stato e segnala il tap. */
private fun onRicordaKeyTap(keyTap: () -> Unit, ricorda: MutableState<Boolean>) {
    // Only flips the state. The store gets the value when submit succeeds.
    val v = !ricordaOf(ricorda)
    setRicorda(ricorda, v)
    keyTap()
}

/* ---------------- Cache ---------------- */

internal fun veicoloFromCache(store: SecureStore, t: String): VeicoloInfo? {
    // Uppercases the plate and drops everything except A–Z and 0–9, so "ab-123 cd" becomes
    // "AB123CD". Cached plates are normalised the same way before comparing.
    val norm = t.uppercase().replace(Regex("[^A-Z0-9]"), "")
    // A plate with nothing left after normalising is never looked up.
    if (norm.isEmpty()) return null
    return try {
        // Reads the array written by syncToStore. The first normalised match wins, and missing
        // abi, rta or rkm default to true. Any parse error returns null.
        val arr = JSONArray(store.vehiclesJson)
        (0 until arr.length()).asSequence()
            .map { arr.getJSONObject(it) }
            .firstOrNull { o -> o.optString("tar").uppercase().replace(Regex("[^A-Z0-9]"), "") == norm }
            ?.let { o ->
                VeicoloInfo(
                    o.optInt("num"),
                    o.optString("des"),
                    o.optString("tar"),
                    o.optBoolean("abi", true),
                    o.optInt("km"),
                    o.optInt("pro"),
                    o.optString("uid"),
                    o.optBoolean("rta", true),
                    o.optBoolean("rkm", true)
                )
            }
    } catch (_: Exception) { null }
}

/**
 * Looks a vehicle up by tag id in the same cached array used for plate lookups.
 */
internal fun veicoloByUidFromCache(store: SecureStore, uidHex: String): VeicoloInfo? {
    // Keeps only hex characters, so "04:a2:1f" becomes "04A21F". Ids from MainActivity are already
    // uppercase hex without separators.
    val u = uidHex.uppercase().replace(Regex("[^0-9A-F]"), "")
    if (u.isEmpty()) return null
    // The first vehicle whose stored uid normalises to the same hex wins. A parse error returns
    // null.
    return try {
        val arr = JSONArray(store.vehiclesJson)
        (0 until arr.length()).asSequence()
            .map { arr.getJSONObject(it) }
            .firstOrNull { o -> o.optString("uid").uppercase().replace(Regex("[^0-9A-F]"), "") == u }
            ?.let { o ->
                VeicoloInfo(
                    o.optInt("num"),
                    o.optString("des"),
                    o.optString("tar"),
                    o.optBoolean("abi", true),
                    o.optInt("km"),
                    o.optInt("pro"),
                    o.optString("uid"),
                    o.optBoolean("rta", true),
                    o.optBoolean("rkm", true)
                )
            }
    } catch (_: Exception) { null }
}

/**
 * Writes the id into the cached vehicle entry so plate and tag lookups find it without a sync.
 */
fun setVeicoloUidInCache(store: SecureStore, num: Int, uidHex: String) {
    try {
        // On a parse error nothing is written and the cache keeps its previous content.
        val arr = org.json.JSONArray(store.vehiclesJson)
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Every entry whose num matches gets the id exactly as passed, without normalising it.
            if (o.optInt("num") == num) o.put("uid", uidHex)
        }
        // The whole array is written back as one string.
        store.vehiclesJson = arr.toString()
    } catch (_: Exception) {}
}

/* ---------------- Big message ---------------- */

fun showBigMessage(scope: CoroutineScope, bigMsg: MutableState<String>, msg: String) {
    // The overlay in MainScreen is shown while this text is non-blank.
    bigMsg.value = msg
    // Setting the text back to "" after three seconds hides the overlay.
    scope.launch { delay(3000); bigMsg.value = "" }
}

/**
 * Erogatore warnings use the same timed overlay as the other messages.
 */
private fun showEroWarn(scope: CoroutineScope, bigMsg: MutableState<String>, msg: String) {
    showBigMessage(scope, bigMsg, msg)
}

private fun confermaTarga(
    onLog: (String) -> Unit,
    ctx: Context,
    scope: CoroutineScope,
    targa: MutableState<String>,
    targaOk: MutableState<Boolean>,
    veiProMask: MutableState<Int>,
    api: Api,
    store: SecureStore,
    serverBusy: MutableState<Boolean>,
    bigMsg: MutableState<String>,
    veiReqKm: MutableState<Boolean>,
    km: MutableState<String>,
    kmOk: MutableState<Boolean>
) {
    // easter-egg: reset pieno dei dati app
    if (targa.value.trim().equals("RESET", ignoreCase = true)) {
        // Typing RESET as the plate clears all app data through ActivityManager and returns
        // without any lookup.
        onLog("RESET: reset totale dati app")
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.clearApplicationUserData()
        return
    }
    // A blank plate drops the confirmation and the product mask without a lookup.
    if (targa.value.isBlank()) {
        targaOk.value = false; veiProMask.value = 0; return
    }
    scope.launch {
        // Online is checked once. The LED is lit only when a server request will actually be made.
        val online = isOnline(ctx)
        var vei: VeicoloInfo? = null
        if (online) {
            // The finally block resets this even when the launch returns early.
            serverBusy.value = true
        }
        try {
            if (online) {
                // The server answer wins. Any error result falls through to the cached vehicles.
                val r = api.veicoloByTarga(store.impCode, store.terminale, targa.value)
                if (r is ApiResult.Ok) vei = r.data
            }
            if (vei == null) {
                // Used when offline or when the server lookup failed.
                vei = veicoloFromCache(store, targa.value)
            }
            if (vei == null) {
                // An unknown plate clears the confirmation and the mask, so pumps are not gated by
                // a stale vehicle.
                onLog("Targa non trovata")
                showBigMessage(scope, bigMsg, "TARGA\nNON TROVATA")
                targaOk.value = false
                veiProMask.value = 0
                return@launch
            }
            // A disabled vehicle is treated like an unknown one.
            if (!vei.abilitato) {
                onLog("Veicolo non abilitato")
                showBigMessage(scope, bigMsg, "VEICOLO\nNON ABILITATO")
                targaOk.value = false
                veiProMask.value = 0
                return@launch
            }

            // The vehicle's product mask is later checked by prodottoCompatibile before a pump can
            // start.
            veiProMask.value = vei.proMask
            // Feeds kmRichiesti in MainScreen, together with the driver's rkm flag.
            veiReqKm.value = vei.reqKm
            // Adds the vehicle's stored plate to the quick-pick history shown under the plate
            // field.
            store.addTargaHistory(vei.targa)
            targaOk.value = true
            // pre-compila i KM con l'ultimo valore + 1
            km.value = (vei.km + 1).toString()
            // Persists the pre-filled value, for example "12501" for a vehicle last recorded at
            // 12500, so it survives a restart through store.lastKm.
            store.lastKm = km.value
            // forza il campo in "stato di modifica"
            kmOk.value = false
        } finally {
            // Always clears the server LED, including after the early returns.
            serverBusy.value = false
        }
    }
}

// ricalcola blocco operatività
private fun recomputeBlocked(store: SecureStore, offlineMaxMs: Long, blocked: MutableState<Boolean>) {
    // In modalità TRAC l'operatività è sempre bloccata
    if (store.modalitaTrac) { blocked.value = true; return }

    // Se non c'è alcun sync e l'operatore è Abilitato, consenti
    if (store.lastSyncMs == 0L) {
        // Before any sync there is no age limit to apply, so only the driver's enabled flag
        // decides.
        blocked.value = !store.autistaAb
        return
    }
    // Blocked when the last sync is older than the limit. With 24 hours, a sync 25 hours ago
    // blocks and one 23 hours ago does not.
    val offlineTooLong = (System.currentTimeMillis() - store.lastSyncMs) > offlineMaxMs
    // Either a disabled driver or a stale sync blocks.
    blocked.value = (!store.autistaAb) || offlineTooLong
}

private fun runEroga(
    onLog: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    stopReq: AtomicBoolean,
    ble: BleEroClient,
    scope: CoroutineScope,
    blocked: MutableState<Boolean>,
    erogatori: MutableState<List<Erogatore>>,
    presenti: MutableState<Set<String>>,
    veiProMask: MutableState<Int>,
    ctx: Context,
    store: SecureStore,
    targaRichiesta: Boolean,
    api: Api,
    kmRichiesti: Boolean,
    serverBusy: MutableState<Boolean>,
    serverOk: MutableState<Boolean>,
    offlineMaxMs: Long,
    bigMsg: MutableState<String>,
    targa: MutableState<String>,
    targaWarn: MutableState<Boolean>,
    km: MutableState<String>,
    authPump: MutableState<Int>,
    liveVol: MutableState<Long>,
    phase: MutableState<EroPhase>,
    erogazioni: MutableState<List<Erogazione>>,
    eroReloadKey: MutableState<Int>,
    pump: Int,
    sim: Boolean = false
) {
    // All checks before the coroutine are cheap and synchronous, so a refusal only logs and never
    // sets busy.
    if (blocked.value) {
        onLog("UTENTE BLOCCATO")
        return
    }
    // The first configured erogatore with that pump number is used.
    val ero = erogatori.value.firstOrNull { it.pompa == pump }
    if (ero == null) {
        onLog("Pompa $pump non configurata")
        return
    }
    // In simulation mode BLE presence is not needed.
    if (!sim && !presenti.value.contains(ero.id)) {
        onLog("Erogatore $pump non presente nell'area")
        return
    }
    // A vehicle whose product mask excludes this erogatore's product cannot start it.
    if (!prodottoCompatibile(veiProMask, ero)) {
        onLog("Carburante non previsto per il veicolo")
        return
    }
    // busy is set before the coroutine, so pump buttons are disabled at once.
    setBusy(true)
    // Clears any STOP left over from the previous dispensing, so it cannot cancel this one.
    stopReq.set(false)
    // Presence scanning stops here. It restarts when onFinished bumps eroReloadKey and
    // MainScreen's presence effect runs again.
    ble.stopPresenceScan()
    scope.launch {
        // Online is sampled once, and erogaFlow uses the same value to decide between server and
        // local authorization.
        val online = isOnline(ctx)
        if (online) {
            // A fresh sync refreshes the driver flags, keys and vehicles before the checks below.
            doServerSync(api, store, onLog, serverBusy, serverOk, erogatori, offlineMaxMs, blocked)
        }
        // Runs even when offline, so the block state is recomputed against offlineMaxMs whether
        // or not a sync happened.
        recomputeBlocked(store, offlineMaxMs, blocked)
        // Checked again after the sync, because the server may have disabled the driver.
        if (blocked.value || !store.autistaAb) {
            onLog("Autista non abilitato")
            showEroWarn(scope, bigMsg, "AUTISTA NON ABILITATO")
            setBusy(false)
            return@launch
        }
        // chiave dell'erogatore dalla cache locale (vuota se assente o JSON non valido)
        var key = ""
        try {
            // Per-erogatore keys come from the JSON map that syncToStore writes, keyed by
            // erogatore id. A parse error leaves the key empty.
            key = JSONObject(store.eroKeysJson).optString(ero.id, "")
        } catch (e: Exception) {
        }
        // Offline without a key nothing can authorize the pump. Online with an empty key the flow
        // continues and must get the server's authorization.
        if (key.isEmpty() && !online) {
            onLog("Erogatore non abilitato (nessuna chiave, offline)")
            showEroWarn(scope, bigMsg, "EROGATORE NON ABILITATO")
            setBusy(false)
            return@launch
        }
        // veicolo: prima dalla cache, altrimenti dal server
        val veiR: VeicoloInfo? = if (targaRichiesta) {
            // Cache first, then the server. Any error result yields null through the safe cast.
            val info = veicoloFromCache(store, targa.value)
                ?: (api.veicoloByTarga(store.impCode, store.terminale, targa.value) as? ApiResult.Ok)?.data as VeicoloInfo?
            if (info == null) {
                onLog("Targa non trovata")
                // Marks the plate field in the alarm colour.
                targaWarn.value = true
                // The warning is cleared after 2 s in its own coroutine, so this return is not
                // delayed.
                scope.launch(block = ClearTargaWarn(targaWarn))
                setBusy(false)
                return@launch
            }
            if (!info.abilitato) {
                onLog("Veicolo non abilitato")
                targaWarn.value = true
                // The warning for a disabled vehicle is cleared the same way as for an unknown
                // one.
                scope.launch(block = ClearTargaWarn(targaWarn))
                setBusy(false)
                return@launch
            }
            // Records the plate as typed, while confermaTarga records the vehicle's stored plate.
            store.addTargaHistory(targa.value)
            // The found vehicle is the value of the if expression.
            info
        } else {
            null
        }
        // Km are sent only when both plate and km are required. Text that is not a number becomes
        // 0.
        val kmVal = if (targaRichiesta && kmRichiesti) km.value.toIntOrNull() ?: 0 else 0
        // Makes this pump's button show as authorized, resets the meter to 0.00, and enters the
        // waiting phase.
        val onAuthorized = {
                authPump.value = pump
                liveVol.value = 0L
                phase.value = EroPhase.WAITING
            }
        // The first volume report moves WAITING to EROGATING, and later reports only update the
        // meter.
        val onVolume = { c: Long ->
                liveVol.value = c
                if (phase.value == EroPhase.WAITING) {
                    phase.value = EroPhase.EROGATING
                }
            }
        // The final volume replaces the live reading, and the phase becomes DONE.
        val onResult = { c: Long ->
                liveVol.value = c
                phase.value = EroPhase.DONE
            }
        // rec 0 means the record was queued. Queued records are not added here because
        // ErogazioniPage already merges the queue through parseQueue.
        val onSaved = { rec: Long, c: Long ->
                if (rec > 0L) {
                    // The timestamp and the "dd/MM/yy HH:mm" text are taken when the save returns,
                    // not when pumping started.
                    val now = System.currentTimeMillis()
                    // The driver description is copied from the newest existing record, since no
                    // other source is at hand. Litres come from cents, so 1250 becomes 12.5.
                    val newRec = Erogazione(
                        rec, now,
                        SimpleDateFormat("dd/MM/yy HH:mm", Locale.ITALY).format(Date(now)),
                        veiR?.descrizione ?: "",
                        veiR?.targa ?: "",
                        erogazioni.value.firstOrNull()?.autistaDes ?: "",
                        ero.prodotto, kmVal.toLong(), c / 100.0,
                        store.terminale, ero.pompa
                    )
                    // The record is persisted and also prepended in memory, so the newest entry is
                    // first in the list.
                    store.erogazioneAppend(eroToJson(newRec).toString())
                    erogazioni.value = listOf(newRec) + erogazioni.value
                }
            }
        // Shared by a refused authorization, a pod cancel and an operator STOP.
        val onCancelled = { phase.value = EroPhase.CANCELLED }
        // DONE and CANCELLED are kept, but an unfinished phase returns to IDLE. Bumping the key
        // restarts presence scanning and reloads the erogatori list.
        val onFinished = {
                if (phase.value == EroPhase.WAITING || phase.value == EroPhase.EROGATING) {
                    phase.value = EroPhase.IDLE
                }
                eroReloadKey.value = eroReloadKey.value + 1
            }
        // Modalità SIM: stessi callback, nessun pod.
        if (sim) simulateEroga(
            api, store,
            store.impCode, store.terminale, store.autNum,
            veiR?.num ?: 0, veiR?.targa ?: "", kmVal, ero.id, key, veiR?.descrizione ?: "",
            ero.prodotto, ero.pompa, onLog, onAuthorized, onVolume, onResult, onSaved, onCancelled, onFinished
        ) else erogaFlow(
            api, ble, store,
            store.impCode, store.terminale, store.autNum,
            veiR?.num ?: 0,
            veiR?.targa ?: "",
            kmVal,
            ero.id, key,
            veiR?.descrizione ?: "",
            ero.prodotto, ero.pompa, online, onLog,
            onAuthorized, onVolume, onResult, onSaved, onCancelled,
            { msg: String ->
                showEroWarn(
                    scope, bigMsg,
                    if (msg.isBlank()) "EROGATORE NON ABILITATO" else msg.uppercase(Locale.ROOT)
                )
            },
            onFinished,
            { e: Erogazione ->
                // aggiunge l'erogazione solo se non è già in elenco
                if (erogazioni.value.none { it.rec == e.rec }) {
                    // Recovered records are added only when their rec is not already listed, so a
                    // recovery seen twice shows once.
                    store.erogazioneAppend(eroToJson(e).toString())
                    erogazioni.value = listOf(e) + erogazioni.value
                }
            },
            { stopReq.get() }
        )
        // erogaFlow and simulateEroga suspend until the dispensing ends, so busy covers the whole
        // operation.
        setBusy(false)
    }
}

// Full-screen overlay: centred text above a gradient bar that slides back and forth.
@Composable
private fun SupercarOverlay(text: String) {
    // The nearly opaque background hides the screen underneath while the overlay is up.
    Box(Modifier.fillMaxSize().background(TracColors.bg.copy(alpha=0.97f)), contentAlignment=Alignment.Center) {
        Column(horizontalAlignment=Alignment.CenterHorizontally) {
            Text(text, color=TracColors.yellow, fontSize=20.sp, fontWeight=FontWeight.Black, textAlign=TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // Deslizante simple
            val tr = rememberInfiniteTransition(label="supercar")
            // pos runs from 0 to 1 in 1100ms and back, linearly.
            val pos by tr.animateFloat(0f,1f, infiniteRepeatable(tween(1100,easing=LinearEasing),RepeatMode.Reverse),label="pos")
            // The dark track is 82% of the width and 16dp tall.
            BoxWithConstraints(Modifier.fillMaxWidth(0.82f).height(16.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF0E1A30))) {
                val carW = 56.dp
                // The offset spans the track minus the car width. On a 300dp track the 56dp car
                // moves between 0 and 244dp.
                Box(Modifier.offset(x=(maxWidth-carW)*pos).width(carW).fillMaxHeight().clip(RoundedCornerShape(8.dp))
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, TracColors.yellow, Color.Transparent))))
            }
        }
    }
}

// KeyBox: a fixed-height clickable box with rounded corners, an optional yellow border,
// and a heavy centred label.
@Composable
private fun KeyBox(
    text: String,
    modifier: Modifier,
    bg: Color,
    fg: Color,
    border: Boolean,
    fontFamily: FontFamily? = null,
    fontSize: TextUnit = 26.sp,
    onClick: () -> Unit
) {
    // Height is fixed at 72dp, and the caller's modifier usually sets the width through weight.
    var m = modifier.height(72.dp).clip(RoundedCornerShape(10.dp)).background(bg)
    // The border is added after the background, so it is drawn over it.
    if (border) m = m.border(1.dp, TracColors.yellow, RoundedCornerShape(10.dp))
    // The whole box is the touch target, not just the label.
    Box(
        modifier = m.clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = fg, fontSize = fontSize, fontWeight = FontWeight.Black, fontFamily = fontFamily)
    }
}

/**
 * Tastiera targa a griglia di 5 colonne: 7 righe di caratteri più una riga fissa.
 *  - Righe 1-4: 12345 / 67890 / ABCDE / FGHIJ
 *  - Riga 5: KLMNO
 *  - Riga 6: PQRST
 *  - Riga 7: UVWXY
 *  - Ultima riga fissa: ⌫ [spazio] Z [spazio] OK
 */
@Composable
private fun TargaPad(
    modifier: Modifier = Modifier,
    /** Richiamato a ogni pressione di tasto. */
    keyTap: () -> Unit = {},
    onChar: (String) -> Unit,
    onBack: () -> Unit,
    onOk: () -> Unit,
) {
    // Spacing between keys and rows.
    val gap = 6.dp
    val rad = RoundedCornerShape(12.dp)
    val cols = 5
    // Seven character rows plus the fixed bottom row. The key height divides the space by this
    // count.
    val nRows = 8
    val rows = listOf("12345", "67890", "ABCDE", "FGHIJ", "KLMNO", "PQRST", "UVWXY")

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(8.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // For example, 360dp available width gives (360 − 4×6) / 5 = 67.2dp per key.
        val keyW = (maxWidth - gap * (cols - 1)) / cols
        // With the 330dp height used by MainScreen, minus 16dp padding, this gives (314 − 7×6) / 8
        // = 34dp.
        val keyH = (maxHeight - gap * (nRows - 1)) / nRows
        // Uses the smaller key side. For 67.2dp by 34dp, 34 × 0.44 ≈ 15, which lies within 14–32,
        // so the labels get about 15sp.
        val fs = (min(keyW.value, keyH.value) * 0.44f).coerceIn(14f, 32f).sp

        // Every key plays the tap feedback before running its own action.
        @Composable
        fun Key(
            label: String,
            bg: androidx.compose.ui.graphics.Color?,
            border: Boolean,
            fg: androidx.compose.ui.graphics.Color,
            onClick: () -> Unit,
        ) {
            val base = Modifier
                .width(keyW).height(keyH)
                .clip(rad)
                .then(if (bg != null) Modifier.background(bg) else Modifier)
                .then(if (border) Modifier.border(1.5.dp, TracColors.yellow, rad) else Modifier)
                .clickable { keyTap(); onClick() }
            Box(base, contentAlignment = Alignment.Center) {
                Text(
                    label, fontSize = fs, fontWeight = FontWeight.Black, color = fg,
                )
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Righe 1-7 (12345 / 67890 / ABCDE / FGHIJ / KLMNO / PQRST / UVWXY)
            rows.forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each character becomes a bordered yellow key that sends that character.
                    row.forEach { ch ->
                        Key(ch.toString(), null, true, TracColors.yellow) { onChar(ch.toString()) }
                    }
                }
            }
            // Ultima riga fissa: ⌫ [spazio] Z [spazio] OK
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // Backspace is filled in the alarm colour so it stands apart from the characters.
                Key("⌫", TracColors.alarm, false, Color.White, onBack)
                // The empty slots keep Z in the middle column and OK in the last.
                Box(Modifier.width(keyW).height(keyH)) // slot vuoto
                Key("Z", null, true, TracColors.yellow) { onChar("Z") }
                Box(Modifier.width(keyW).height(keyH))
                // OK is filled in the ok colour.
                Key("OK", TracColors.ok, false, TracColors.black, onOk)
            }
        }
    }
}

/**
 * Attiva la connettività: con Bluetooth chiede i permessi BLE e poi accende l'adattatore,
 * altrimenti guida soltanto alla rete se offline.
 */
@Composable
private fun ActivateConnectivity(conBluetooth: Boolean = true) {
    // Context is used for the permission check, the Bluetooth adapter and settings intents.
    val ctx = LocalContext.current
    // The result of the enable-Bluetooth dialog is ignored.
    val btEnable = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    // Bluetooth is switched on only when every requested permission was granted.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it }) activate(ctx, btEnable)
    }
    // Keyed on the flag, so this runs once per value of it.
    LaunchedEffect(conBluetooth) {
        if (!conBluetooth) { apriRete(ctx); return@LaunchedEffect }
        // Permissions already held skip the dialog.
        val ok = blePerms().all { androidx.core.content.ContextCompat.checkSelfPermission(ctx, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }
        if (ok) activate(ctx, btEnable) else perm.launch(blePerms())
    }
}

// Se offline apre il pannello "connettività internet" (Android 10+) o le impostazioni wireless.
private fun apriRete(ctx: Context) {
    // Offline only. From API 29 the internet connectivity panel opens, otherwise the wireless
    // settings do. A failure to start either is ignored.
    if (!isOnline(ctx)) try {
        ctx.startActivity(Intent(
            if (android.os.Build.VERSION.SDK_INT >= 29) Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            else Settings.ACTION_WIRELESS_SETTINGS,
        ))
    } catch (_: Exception) {}
}

/**
 * Callers reach this only after the BLE permissions are granted.
 */
@SuppressLint("MissingPermission")
private fun activate(ctx: Context, btEnable: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>) {
    (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.let { bt ->
        if (!bt.isEnabled) {
            // First tries to switch the adapter on directly. A false result or an exception falls
            // back to the system's request dialog.
            val sys = try { bt.enable() } catch (_: Exception) { false }
            if (!sys) try { btEnable.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) } catch (_: Exception) {}
        }
    }
    // Dopo il Bluetooth guida anche alla rete, se offline.
    apriRete(ctx)
}

// Spunta di conferma: verde se selezionata, attenuata e non cliccabile se disabilitata.
@Composable
private fun ConfirmCheck(checked: Boolean, enabled: Boolean = true, onToggle: () -> Unit) {
    // When disabled, the icon is dimmed and ignores taps.
    Icon(
        Icons.Filled.CheckCircle, contentDescription = "conferma",
        tint = if (checked) TracColors.ok else TracColors.txtDim,
        modifier = Modifier.size(48.dp).alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled) { onToggle() },
    )
}

/* ============= UI ============== */

// Bordered box whose "CONFERMARE" label fades in and out continuously.
@Composable
private fun BlinkConferma(modifier: Modifier) {
    // Runs for as long as the warning is composed.
    val t = rememberInfiniteTransition("conf")
    // Alpha goes 0 to 1 in 125ms and back, a 250ms blink.
    val a by t.animateFloat(0f, 1f, infiniteRepeatable(tween(125), RepeatMode.Reverse), label="confA")
    Box(
        modifier = modifier.height(62.dp).clip(RoundedCornerShape(6.dp)).background(TracColors.panel)
            .border(1.dp,TracColors.alarm, RoundedCornerShape(6.dp)).padding(horizontal=10.dp),
        contentAlignment = Alignment.CenterStart
    ){ Text("CONFERMARE", color=TracColors.alarm.copy(alpha=a), fontSize=40.sp, fontWeight= FontWeight.Bold, softWrap=false, maxLines=1) }
}

// Lists the dispensing records grouped by period, scrolling to the latest entry,
// with expandable group headers.
@Composable
private fun ErogazioniPage(
    erogazioni: List<Erogazione>,
    store: SecureStore,
    periodo: Int
) {
    // Scroll state used to jump to the newest entry.
    val listState = rememberLazyListState()
    // Erogazioni ancora in coda locale, unite a quelle del feed.
    val pending = parseQueue(store)
    // Ascending by timestamp, so the newest is last. Queued records carry rec 0.
    val sorted = (erogazioni + pending).sortedBy { it.ts }
    // Gruppo: chiave -> (etichetta, sottoetichetta, items)
    val groups = LinkedHashMap<String, Triple<String, String, MutableList<Erogazione>>>()
    // Groups are created in chronological order, because the input is sorted and the map keeps
    // insertion order.
    for (e in sorted) {
        val info = erogazioniPageInfo(periodo, e.ts)
        // The labels come from the first record of each period.
        val g = groups.getOrPut(info.first) { Triple(info.second, info.third, mutableListOf()) }
        g.third.add(e)
    }
    // The newest record gets the highlighted border.
    val ultima = sorted.lastOrNull()
    // Di default è aperto solo il gruppo del periodo corrente; se non ha erogazioni, quello dell'ultima.
    // Le scelte manuali vengono azzerate quando cambia il periodo.
    val keyCorrente: String = remember(sorted.size, periodo) {
        // The current period's key wins when that group exists. Otherwise the newest record's
        // group opens, and with no records the current key is kept.
        val keyOggi = erogazioniPageInfo(periodo, System.currentTimeMillis()).first
        if (keyOggi in groups) keyOggi else ultima?.let { erogazioniPageInfo(periodo, it.ts).first } ?: keyOggi
    }
    // Manual open and close choices, reset whenever the period changes.
    val expanded = remember(periodo) { mutableStateMapOf<String, Boolean>() }
    // Auto-scroll sull'ultima erogazione quando cambia il periodo o il numero di erogazioni.
    LaunchedEffect(periodo, sorted.size) {
        // Scrolls only when there is something to show.
        if (sorted.isNotEmpty()) {
            // MAX_VALUE clampa al fondo reale della lista.
            listState.scrollToItem(Int.MAX_VALUE)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TracColors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
    // With no records and no queue, only a placeholder is shown.
    if (sorted.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Nessuna erogazione registrata.", color = TracColors.txtDim)
        }
    } else {
        // The header and cards share one lazy list, with the group header as a separate item.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp)
                .navigationBarsPadding(),
            state = listState,
            contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each group emits a header and, when open, its cards.
            groups.forEach { (keyYmd, g) ->
                // L'utente tappa l'header per espandere/collassare il gruppo.
                val isOpen = expanded[keyYmd] ?: (keyYmd == keyCorrente)
                // Header gruppo periodo.
                val label = if (g.second.isNotBlank()) "${g.first}  ${g.second}" else g.first
                // Count and litres are totalled over the whole group, even when it is collapsed.
                val nErog = g.third.size
                val totLitri = g.third.sumOf { it.litri }
                // Header keys are prefixed so they cannot clash with the card keys.
                item(key = "hdr_$keyYmd") {
                    // Stores an explicit value, which then overrides the default open state.
                    DateHeader(label, nErog, totLitri, isOpen) { expanded[keyYmd] = !isOpen }
                }
                    // Queued records all have rec 0, so the key also includes the timestamp to
                    // stay distinct.
                    if (isOpen) {
                        items(
                            g.third,
                            key = { "${it.rec}_${it.ts}" }
                        ) { e -> ErogazioneCard(e, e === ultima) }
                    }
                }
        }
    }
    }
}

// Famiglia monospazio e oro (come il bordo 0x33FFD54F) della riga compatta.
private val mono = FontFamily.Monospace
private val Gold = Color(0xFFFFD54F)

@Composable
private fun ErogazioniItem(
    e: Erogazione,
    ultima: Erogazione?
) {
                // Riga compatta mono, full-width: REC, data, litri; l'ultima erogazione è evidenziata.
                val isLast = e === ultima
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(e.rec.toString(),
                        fontSize = 10.sp, fontFamily = mono,
                        color = TracColors.txtDim,
                        fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Spacer(Modifier.weight(1f))
                    Text(e.dataora, fontSize = 11.sp, fontFamily = mono,
                        color = TracColors.txt, fontWeight = FontWeight.SemiBold, maxLines = 1,
                        modifier = Modifier.padding(horizontal = 2.dp))
                    Text("%.2f L".format(e.litri), fontSize = 12.sp, fontFamily = mono,
                        color = if (isLast) Gold else TracColors.txt, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                }
}

// Builds the three display labels for the selected period (week, month, year or day) from a timestamp.
// ============================================================
// UTIL
// ============================================================

/**
 * Restituisce Triple(pageKey, label principale, label secondario)
 * - periodo 0 (giorno): pageKey="dd/MM/yy", principale=data, secondario=giorno settimana abbreviato
 * - periodo 1 (settimana): pageKey="yyyy-WNN", principale="dd/MM - dd/MM", secondario=""
 * - periodo 2 (mese): pageKey="yyyy-MM", principale="anno mese", secondario=""
 * - periodo 3 (anno): pageKey="yyyy", principale="yyyy", secondario=""
 */
internal fun erogazioniPageInfo(periodo: Int, ts: Long): Triple<String, String, String> {
    // Italian locale calendar at the given instant. Only the week case needs a separate calendar.
    val cal = Calendar.getInstance(Locale.ITALY).also { it.timeInMillis = ts }
    return when (periodo) {
        1 -> { // settimana
            // Monday is set as first day, so the week's bounds run Monday to Sunday.
            val cal2 = Calendar.getInstance(Locale.ITALY).also { it.timeInMillis = ts; it.firstDayOfWeek = Calendar.MONDAY }
            val wk = cal2.get(Calendar.WEEK_OF_YEAR)
            // The key uses the calendar year together with WEEK_OF_YEAR, without zero padding, so
            // week 5 gives a key ending in "-W5".
            val yr = cal2.get(Calendar.YEAR)
            // Moves to the Monday of the same week. For a Wednesday, that is two days earlier.
            cal2.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            val sdf = java.text.SimpleDateFormat("dd/MM", Locale.ITALY)
            val lun = sdf.format(cal2.time)
            // Six days after Monday is that week's Sunday.
            cal2.add(Calendar.DAY_OF_MONTH, 6)
            val dom = sdf.format(cal2.time)
            Triple("$yr-W$wk", "$lun - $dom", "")
        }
        2 -> { // mese
            // The month name comes from the Italian locale, and the key is year and month in
            // digits.
            val mese = java.text.SimpleDateFormat("yyyy MMMM", Locale.ITALY).format(cal.time)
            Triple(java.text.SimpleDateFormat("yyyy-MM", Locale.ITALY).format(cal.time), mese, "")
        }
        3 -> { // anno
            // The year alone serves as key and label.
            val yr = java.text.SimpleDateFormat("yyyy", Locale.ITALY).format(cal.time)
            Triple(yr, yr, "")
        }
        else -> { // giorno (default)
            val data = java.text.SimpleDateFormat("dd/MM/yy", Locale.ITALY).format(cal.time)
            // Keeps the first three letters of the Italian weekday name and capitalises the first,
            // so "lunedì" becomes "Lun".
            val gs = java.text.SimpleDateFormat("EEEE", Locale.ITALY).format(cal.time).take(3)
                .replaceFirstChar { c -> c.uppercase() }
            Triple(data, data, gs)
        }
    }
}

// Clickable header row with an expand/collapse marker, a label and two figures.
@Composable
private fun DateHeader(
    label: String,
    nErog: Int,
    totLitri: Double,
    expanded: Boolean,
    labelColor: Color = Color.White,
    onToggle: () -> Unit
) {
    // The whole header row toggles the group.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(41.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(TracColors.viola)
            .clickable(onClick = onToggle)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Circled minus when the group is open, plus when it is closed.
            Box(
                modifier = Modifier
                    .size(29.dp)
                    .border(2.dp, TracColors.black, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (expanded) "−" else "+",
                    color = TracColors.black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }

            Spacer(modifier = Modifier.width(8.dp))

            // The label is uppercased and cut with an ellipsis so the two figures keep their fixed
            // columns.
            Text(
                text = label.uppercase(Locale.ITALY),
                modifier = Modifier.weight(1f),
                color = labelColor,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Record count in a fixed right-aligned column.
            Text(
                text = "%d".format(nErog),
                modifier = Modifier.width(46.dp),
                color = Color.Black,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1
            )

            Spacer(modifier = Modifier.width(12.dp))

            // Litres total to two decimals. String.format uses the device locale, so the separator
            // can be a comma.
            Text(
                text = "%.2f".format(totLitri),
                modifier = Modifier.width(92.dp),
                color = Color.Black,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1
            )
        }
    }
}

// ==========================================
//  PALETA ZENDATEC PDV
// ==========================================
private val N_BG        = Color(0xFF0F1116)
private val N_BG_TOP    = Color(0xFF0F1116)
private val N_BG_BOT    = Color(0xFF0F1116)
private val N_PANEL     = Color(0xFF1A1E28)
private val N_PANEL2    = Color(0xFF222736)
private val N_LINE      = Color(0xFF3C4250)
private val N_TEXT      = Color(0xFF000000)
private val N_DIM       = Color(0xFF1A1D24)

// Paleta Citgo 
private val CITGO_RED       = Color(0xFFE63946)
private val CITGO_RED_DARK  = Color(0xFFC71623)
private val CITGO_RED_DEEP  = Color(0xFF9B0F1A)
private val CITGO_BLUE      = Color(0xFF000000)

// Paleta naranja 
private val ORANGE_BG       = Color(0xFFFF0055)
private val ORANGE_PANEL    = Color(0xFFA82030)
private val ORANGE_PANEL2   = Color(0xFFA82030)
private val ORANGE_LINE     = Color(0xFFA82030)
private val ORANGE_STRIP    = Color(0xFFFF0055)


val BLACK  = Color.Black


@Composable
private fun StopButton(onStop: () -> Unit) {
    // Aspect ratio 6 makes the height a sixth of the width.
    Box(
        Modifier.fillMaxWidth().aspectRatio(6f)
            .clip(RoundedCornerShape(12.dp))
            .background(TracColors.alarm)
            .border(3.dp, Color.White, RoundedCornerShape(12.dp))
            .clickable { onStop() },
        contentAlignment = Alignment.Center
    ) {
        Text("STOP", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun PumpButton(
    n: Int,
    product: String,
    available: Boolean,
    authorized: Boolean,
    enabled: Boolean,
    inUse: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Red used only for a pump reported busy.
    val inUseRed = Color(0xFFF44336)
    // Logica de color:
    //  - verde si autorizada
    //  - amarillo si disponible ("libre para autorizar")
    //  - rojo si la bomba esta en uso
    //  - gris oscuro si no disponible ("baliza apagada")
    val anyActive = available || authorized
    // Authorized beats everything. A present, authorized or in-use pump gets the lighter panel,
    // and one that is off gets the plain panel.
    val desiredBg = when {
        authorized -> TracColors.ok
        anyActive || inUse -> TracColors.panel2
        else -> TracColors.panel
    }
    // Text and border: black when authorized, red when in use, yellow when present, dim line
    // colour otherwise.
    val fg = when {
        authorized -> TracColors.black
        inUse -> inUseRed
        anyActive -> TracColors.yellow
        else -> TracColors.line
    }
    // Taps work only when enabled, present and not in use. An authorized pump that is no longer
    // present cannot be tapped.
    Column(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(desiredBg)
            .border(
                if (anyActive || inUse) 2.dp else 1.dp,
                fg,
                RoundedCornerShape(14.dp)
            )
            .clickable(
                enabled = enabled && available && !inUse,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(4.dp))
        Text(
            "$n",
            Modifier.weight(1f).wrapContentHeight(),
            color = fg,
            fontSize = 60.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        // "IN USO" replaces the product name while another terminal uses the pump.
        Text(
            if (inUse) "IN USO" else product.trim().uppercase(),
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 6.dp),
            color = fg,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

// ==========================================
//  Helpers de telefono e identificacion
// ==========================================
private fun isOnline(ctx: Context): Boolean {
    // No connectivity service counts as offline.
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    // Only checks that an active network exists. The server may still be unreachable, and callers
    // handle that through the "Connessione fallita" error.
    return cm.activeNetwork != null
}

/**
 * The number comes either from preferences or from line1Number, which needs a permission granted
 * earlier.
 */
@SuppressLint("MissingPermission")
private fun readPhoneNumber(ctx: Context): String {
    val prefs = ctx.getSharedPreferences("hero_aut_prefs", Context.MODE_PRIVATE)
    val cached = prefs.getString("tel", "") ?: ""
    // A number saved by MainActivity wins and avoids the telephony call.
    if (cached.isNotBlank()) return cached.trim()
    return try {
        // A missing service gives "", and so does an exception.
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        @Suppress("DEPRECATION")
        val n = tm?.line1Number.orEmpty()
        n.trim()
    } catch (e: Exception) { "" }
}


/** Simulated erogation (test mode without a real pole). Emulates the whole flow:
 *  authorization, fill with increasing volume, result signed with K_dev,
 *  and saving (or queueing if offline). */
private suspend fun simulateEroga(
    api: Api, store: SecureStore, imp: Int, ter: Int, aut: Int, vei: Int,
    targa: String, km: Int, eroId: String, key: String, veicoloDes: String,
    prodotto: String, pompa: Int,
    log: (String) -> Unit,
    onAuthorized: () -> Unit, onVolume: (Long) -> Unit, onResult: (Long) -> Unit,
    onSaved: (rec: Long, litriCent: Long) -> Unit, onCancelled: () -> Unit,
    onFinished: () -> Unit
) {
    // onFinished runs from the finally block on every exit, including the early returns.
    try {
        log("SIM: erogatore $eroId (pod simulato)")
        // Sixteen random bytes in lower-case hex, 32 characters, standing in for the pod's nonce.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

        // 1) Authorization, requested only when no key is available
        if (key.isEmpty()) {
            // The server is asked only when there is no stored key. With a key the simulation
            // treats itself as authorized.
            when (val a = api.authorize(imp, aut, vei, eroId, nonce)) {
                is ApiResult.Ok -> Unit
                is ApiResult.Err -> { log("Autorizzazione negata: ${a.message}"); onCancelled(); return }
            }
        }
        // From here the UI shows the pump as authorized and the meter at zero.
        onAuthorized()
        log("Autorizzato ✓ (SIM) - erogazione in corso...")

        // 2) Fill: target and increasing volume (updates the UI)
        val target = (2L..20L).random() * 100L
        // Running volume in cents.
        var c = 0L
        // Ten cents every 100ms, clamped to the target. A 500-cent target takes 50 steps, about
        // five seconds.
        while (c < target) { c = (c + 10).coerceAtMost(target); onVolume(c); delay(100) }
        val litriCent = target
        // In simulation the pulse count equals the cents.
        val impulsi = litriCent

        // 3) Sign the result
        if (key.isEmpty()) { log("SIM: manca la K_dev (serve un sync online) -> impossibile firmare il risultato"); onCancelled(); return }
        // The result signature is computed over nonce, erogatore, cents and pulses with the stored
        // key.
        val sig = HeroToken.signResult(key, nonce, eroId, litriCent, impulsi)
        onResult(litriCent)
        log("SIM: erogati ${litriCent / 100.0} L")

        // 4) Save, or queue if offline
        val tsEro = System.currentTimeMillis()
        // The timestamp is taken right before saving and is also stored in the queued record.
        val r = api.salvaErogazione(imp, ter, eroId, aut, vei, targa, km, litriCent, impulsi, nonce, sig, tsEro)
        val savedRec: Long
        if (r is ApiResult.Ok) {
            savedRec = r.data
            log("✓ Salvato (rec ${r.data}).")
        } else {
            savedRec = 0L
            // Uses the same keys that uploadQueue and parseQueue read, plus des, pro and pmp for
            // display. There is no ttz key, so the upload sends 0.
            val o = JSONObject().put("imp", imp).put("ter", ter).put("erogatore", eroId)
                .put("aut", aut).put("vei", vei).put("targa", targa).put("km", km)
                .put("litriCent", litriCent).put("impulsi", impulsi).put("nonce", nonce)
                .put("sig", sig).put("ts", tsEro).put("des", veicoloDes).put("pro", prodotto).put("pmp", pompa)
            // The queue count logged next includes this record.
            store.queueAdd(o.toString())
            log("Offline: erogazione in coda (${store.queueSize} da inviare).")
        }
        // rec 0 tells runEroga's onSaved that the record was queued.
        onSaved(savedRec, litriCent)
    } finally { onFinished() }
}

// Sends the queued records to the server, keeps the ones that fail, and rewrites the queue with them.
private suspend fun uploadQueue(api: Api, store: SecureStore, log: (String) -> Unit): Int {
    // An empty queue returns 0 without touching the store.
    val queued = store.queueAll(); if (queued.isEmpty()) return 0
    // Entries that are not accepted are collected and written back.
    val remaining = mutableListOf<String>(); var sent = 0
    // Same display format as the other history entries.
    val dateFmt = SimpleDateFormat("dd/MM/yy HH:mm", Locale.ITALY)
    for (raw in queued) {
        // Entries that are not valid JSON are kept as they are.
        val o = try { JSONObject(raw) } catch (e: Exception) { remaining.add(raw); continue }
        // Ricostruisce gli argomenti dal record in coda (litriCent/impulsi numerici)
        val r = try {
            // Mandatory fields use the throwing getters, so an incomplete entry is kept. ts and
            // ttz default to 0.
            api.salvaErogazione(
                o.getInt("imp"), o.getInt("ter"), o.getString("erogatore"), o.getInt("aut"),
                o.getInt("vei"), o.getString("targa"), o.getInt("km"),
                o.getLong("litriCent"), o.getLong("impulsi"),
                o.getString("nonce"), o.getString("sig"),
                o.optLong("ts", 0), o.optLong("ttz", 0))
        } catch (e: Exception) { remaining.add(raw); continue }
        // Only an Ok result counts as sent.
        if (r is ApiResult.Ok) {
            sent++
            // Ricostruisce la riga leggibile -> archivio
            try {
                // The display date is empty when the entry has no timestamp.
                val tsMillis = o.optLong("ts", 0)
                val dataLocale = if (tsMillis > 0) dateFmt.format(Date(tsMillis)) else ""
                val ero = Erogazione(
                    rec = r.data, ts = tsMillis, dataora = dataLocale,
                    veicoloDes = o.optString("des"), veicoloTar = o.optString("targa"),
                    autistaDes = "", prodotto = o.optString("pro"), km = o.optLong("km"),
                    litri = o.optLong("litriCent") / 100.0, impianto = o.optInt("ter"),
                    pompa = o.optInt("pmp"))
                // The accepted entry moves into the history with the server's rec.
                store.erogazioneAppend(eroToJson(ero).toString())
            } catch (e: Exception) { remaining.add(raw) }
        }
        else remaining.add(raw)
    }
    // The queue is rewritten with only the remaining entries, in their original order.
    store.queueClear(); remaining.forEach { store.queueAdd(it) }
    // Logs only when something was actually sent.
    if (sent > 0) log("Coda: $sent erogazioni trasferite.")
    return sent
}

@Composable
fun HeroApp(api: Api, ble: BleEroClient, store: SecureStore) {
    // An enrolled device starts at the lock screen, any other at setup.
    val screen = remember { mutableStateOf(if (store.enrolled) Screen.LOCK else Screen.ENROLL) }
    // Shared log lines, capped at 200 by logln and shown both in the status line and in the log
    // view.
    val log = remember { mutableStateListOf<String>() }
    val showLog = remember { mutableStateOf(false) }
    // Версия ПО для шапки журнала; «Очистить» стирает журнал и начинает новую
    // сессию с шапки.
    val ctxForVer = LocalContext.current
    // An empty string when the version cannot be read.
    val swVer = remember {
        try {
            ctxForVer.packageManager.getPackageInfo(ctxForVer.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }
    // Clearing re-adds the header, so the log never starts empty.
    val clearLog = remember { { log.clear(); logln(log, logHeader(swVer)) } }
    // Сеем шапку один раз при старте, если журнал пуст.
    LaunchedEffect(Unit) { if (log.isEmpty()) logln(log, logHeader(swVer)) }
    // Shared busy flag for the screens.
    val busy = remember { mutableStateOf(false) }
    // -1 — никто не вошёл по PIN.
    val unlockedPin = remember { mutableStateOf(-1) }

    // Coroutines for the whole app share this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Плеер тонов клавиатуры; тон берётся из store.keyTone.
    val toner = remember { KeyTonePlayer().apply { setTone(store.keyTone) } }
    // Null when hosted outside MainActivity, in which case the player is not exposed.
    val hostAct = LocalContext.current as? MainActivity
    // Отдаём плеер активности на время жизни композиции.
    DisposableEffect(toner) {
        // Stores the player on the activity so onDestroy can release it.
        hostAct?.keyToner = toner
        // Detaches only if the activity still holds this same instance.
        onDispose { if (hostAct?.keyToner === toner) hostAct.keyToner = null }
    }
    // Тап клавиши по умолчанию ничего не делает.
    val keyTap = remember { {} }
    // Эталонный размер макета (384x748); всё масштабируется под экран через плотность.
    val REF_W = 384f
    // Reference layout height in dp, together with REF_W.
    val REF_H = 748f
    // The app area excludes the system bars and fills the rest with the background colour.
    Box(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).background(TracColors.bg),
        contentAlignment = Alignment.Center,
    ) {
        // Constraints are in pixels. For 1080×2100 px, min(1080/384, 2100/748) ≈ 2.807 becomes the
        // density, so 384 layout dp fill the width and font scale stays 1.
        BoxWithConstraints {
            // Сохраняем пропорции: берём меньший из масштабов по ширине и высоте.
            val scale = minOf(constraints.maxWidth / REF_W, constraints.maxHeight / REF_H)
            // Подменяем плотность, чтобы dp макета масштабировались вместе с экраном.
            CompositionLocalProvider(
                LocalDensity provides androidx.compose.ui.unit.Density(scale, 1f),
                LocalOpenLog provides remember { { showLog.value = true } },
            ) {
                // HeroAppContent is called once with the values of the first composition, and its
                // remembered result is invoked here as content.
                remember { HeroAppContent(api, store, scope, ctxForVer, keyTap, ble, log, toner, screen, unlockedPin, busy, showLog, clearLog) }()
            }
        }
    }
}

// =====================================================================
//  SCHERMATA PRINCIPALE: pagina 0 operazioni, pagina 1 storico
// =====================================================================
@Composable
internal fun MainScreen(
    api: Api, ble: BleEroClient, store: SecureStore, unlockedPin: Int, busy: Boolean,
    log: List<String>, append: (String) -> Unit, setBusy: (Boolean) -> Unit,
    scope: CoroutineScope, player: KeyTonePlayer, keyTap: () -> Unit,
) {
    // Context for network checks, permissions, TTS and NFC.
    val ctx = LocalContext.current
    // Oltre 24 h senza sync l'operatività si blocca.
    val OFFLINE_MAX_MS = 24 * 60 * 60 * 1000L
    // Starts from the cache and is replaced by the server's list on sync or reload.
    val erogatori = remember { mutableStateOf(loadErogatoriCache(store)) }
    val erogazioni = remember { mutableStateOf(loadErogazioniCache(store)) }
    // Ids of erogatori heard over BLE, refreshed every 500ms.
    val presenti = remember { mutableStateOf(emptySet<String>()) }
    // Ids the pod scan reports as busy, shown as "IN USO".
    val inUso = remember { mutableStateOf(emptySet<String>()) }
    // Recomputed by recomputeBlocked at load, in the polling loop and before dispensing.
    val blocked = remember { mutableStateOf(false) }
    val serverBusy = remember { mutableStateOf(false) }
    val serverOk = remember { mutableStateOf(false) }
    // Restores the last plate typed, but not its confirmation, which must be given again.
    val targa = remember { mutableStateOf(store.lastTarga) }
    val targaOk = remember { mutableStateOf(false) }
    // When true, the next character replaces the whole plate instead of appending.
    val targaSelected = remember { mutableStateOf(false) }
    val targaWarn = remember { mutableStateOf(false) }
    val confTargaWarn = remember { mutableStateOf(false) }
    // 0 means no product restriction.
    val veiProMask = remember { mutableStateOf(0) }
    // Stays true until a confirmed vehicle says otherwise.
    val veiReqKm = remember { mutableStateOf(true) }
    val km = remember { mutableStateOf(store.lastKm) }
    val kmOk = remember { mutableStateOf(false) }
    val confKmWarn = remember { mutableStateOf(false) }
    // Holds the pressed pump while the permission dialog is open, so blePermsResult knows which
    // pump to start.
    val pendingPump = remember { mutableStateOf(0) }
    // Set by the first pump press. Its change cancels the pending voice reminder.
    val pompaPremuta = remember { mutableStateOf(false) }
    // Pump number last authorized, which lights that button green while the phase is in progress.
    val authPump = remember { mutableStateOf(0) }
    val liveVol = remember { mutableStateOf(0L) }
    // Moves from IDLE to WAITING, EROGATING, and then DONE or CANCELLED through the runEroga
    // callbacks.
    val phase = remember { mutableStateOf(EroPhase.IDLE) }
    // Incremented after each dispensing to restart the presence effect.
    val eroReloadKey = remember { mutableStateOf(0) }
    val bigMsg = remember { mutableStateOf("") }
    val keyTone = remember { mutableStateOf(store.keyTone) }
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    val ttsReady = remember { mutableStateOf(false) }
    // Up to six engine voices, each with the pitch applied before speaking.
    val voiceSlots = remember { mutableStateOf(emptyList<Pair<Voice, Float>>()) }
    val periodo = remember { mutableStateOf(store.periodo) }
    // Lets the first-load effect run its body only once per composition.
    val firstLoad = remember { mutableStateOf(true) }
    // Simulation mode, toggled by a double tap on the logo and never persisted.
    val sim = remember { mutableStateOf(false) }
    val lcdTheme = remember { mutableStateOf(store.lcdTheme) }
    val lcdInverse = remember { mutableStateOf(store.lcdInverse) }
    // Atomic, because the dispensing coroutine polls it while the STOP button sets it.
    val stopReq = remember { AtomicBoolean(false) }
    // Page 0 is operations, page 1 is history.
    val pagerState = rememberPagerState { 2 }
    // Driver flag from the last sync. When false, plate and km are skipped entirely.
    val targaRichiesta = store.autistaTar
    // Km are asked for only when both the driver and the current vehicle require them.
    val kmRichiesti = store.autistaRkm && veiReqKm.value
    // Toni negativi = voci (vedi applyVoiceSlot).
    val vocale = keyTone.value <= -2
    // Same appender as the log view uses.
    val onLog = append
    // Feedback for every pad key: the caller's tap, then the tone player.
    val padTap = { keyTap(); player.tap() }

    // Primo caricamento: blocco, sync col server, storico iniziale dal server.
    LaunchedEffect(Unit) {
        // firstLoad is cleared right away so the body does not run a second time.
        if (!isFirstLoad(firstLoad)) return@LaunchedEffect
        setFirstLoad(firstLoad, false)
        // Applies the offline limit from stored data even when there is no network.
        recomputeBlocked(store, OFFLINE_MAX_MS, blocked)
        if (isOnline(ctx)) {
            doServerSync(api, store, onLog, serverBusy, serverOk, erogatori, OFFLINE_MAX_MS, blocked)
            // The server's recent history is seeded into the local archive only once per store.
            if (!store.storicoSeeded) {
                val r = api.erogazioniRecenti(store.impCode, store.terminale, store.autNum)
                if (r is ApiResult.Ok) {
                    // Il server le manda dalla più recente: si accodano a rovescio, la più recente resta in testa.
                    r.data.asReversed().forEach { store.erogazioneAppend(eroToJson(it).toString()) }
                    // The flag is set only after a successful fetch, so a failure is retried next
                    // start.
                    store.storicoSeeded = true
                }
            }
        }
        // Reloads from cache whether or not the network steps ran.
        erogazioni.value = loadErogazioniCache(store)
    }

    // Permessi BLE all'avvio; il secondo launcher serve la pompa premuta senza permessi.
    val btEnable = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    // Result of the startup permission request. All granted leads to ensureConnectivity, otherwise
    // the denial is logged.
    val blePermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        onBlePermsResult(onLog, ctx, btEnable, res)
    }
    // Result of the request made by a pump press. All granted starts runEroga for the pending
    // pump.
    val pumpPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        blePermsResult(onLog, pendingPump, setBusy, stopReq, ble, scope, blocked, erogatori, presenti, veiProMask,
            ctx, store, targaRichiesta, api, kmRichiesti, serverBusy, serverOk, OFFLINE_MAX_MS, bigMsg, targa,
            targaWarn, km, authPump, liveVol, phase, erogazioni, eroReloadKey, res, sim.value)
    }
    LaunchedEffect(Unit) {
        // If permissions are already held, goes straight to enabling Bluetooth and the network.
        if (blePermsGranted(ctx)) ensureConnectivity(ctx, btEnable) else blePermLauncher.launch(blePerms())
    }

    // Presenza erogatori: scan BLE, elenco dal server, poi aggiornamento ogni 500 ms.
    LaunchedEffect(eroReloadKey.value) {
        // Restarts scanning, which runEroga stopped before connecting.
        ble.startPresenceScan()
        if (isOnline(ctx)) {
            // An empty server list keeps the current list.
            val r = api.erogatori(store.impCode, store.terminale)
            if (r is ApiResult.Ok && r.data.isNotEmpty()) erogatori.value = r.data
        }
        // Runs until the key changes or the screen leaves, both of which cancel this effect.
        while (true) {
            // Presence and busy sets come from the BLE client's latest scan.
            presenti.value = ble.present()
            inUso.value = ble.busy()
            // Re-evaluating here lets the offline limit block the pumps without any user action.
            recomputeBlocked(store, OFFLINE_MAX_MS, blocked)
            delay(500)
        }
    }

    // Sollecito vocale: targa (e km) confermati ma nessuna pompa premuta.
    val pronto = !targaRichiesta || (targaOk.value && (!kmRichiesti || kmOk.value))
    // Any change of the three keys cancels a pending wait. The reminder plays once, ten seconds
    // after the screen becomes ready, if still no pump was pressed.
    LaunchedEffect(pronto, pompaPremuta.value, vocale) {
        if (pronto && !pompaPremuta.value && vocale) {
            delay(ATTESA_SOLLECITO_ERO_MS)
            speak(tts.value, ttsReady, voiceSlots, keyTone, VOCE_SELEZIONA_ERO)
        }
    }

    // Sintesi vocale: fino a sei voci del motore.
    DisposableEffect(Unit) {
        // The callback refers to t, so the engine's voices can be read once initialisation
        // succeeds.
        var t: TextToSpeech? = null
        t = TextToSpeech(ctx) { st ->
            if (st == TextToSpeech.SUCCESS) {
                // Voices sorted by name, first six, each at pitch 1. Any failure leaves no voice
                // slots.
                voiceSlots.value = try { t?.voices.orEmpty().sortedBy { it.name }.take(6).map { it to 1f } } catch (_: Exception) { emptyList() }
                ttsReady.value = true
            }
        }
        // Exposed to speak through state. ttsReady guards its use until initialisation has
        // succeeded.
        tts.value = t
        // The value of ShutdownTts(t) is this effect's dispose result.
        ShutdownTts(t)
    }

    // Tag NFC letti mentre la schermata è attiva.
    DisposableEffect(Unit) {
        // NFC is available only when hosted by MainActivity.
        val nfcAct = ctx as? MainActivity
        nfcAct?.setOnNfcUid { uid ->
            onNfcUid(onLog, ctx, scope, store, targa, bigMsg, api, targaSelected, targaOk, veiProMask, serverBusy,
                veiReqKm, km, kmOk, uid)
        }
        // The value of ClearNfcUid is this effect's dispose result.
        ClearNfcUid(nfcAct)
    }

    // Shared by the check mark, the history chips and the pad's OK.
    val conferma = {
        confermaTarga(onLog, ctx, scope, targa, targaOk, veiProMask, api, store, serverBusy, bigMsg, veiReqKm, km, kmOk)
    }

    // Both pages are composed by the same lambda and chosen by index.
    HorizontalPager(pagerState, Modifier.fillMaxSize().background(TracColors.bg)) { page ->
        if (page == 0) Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // A double tap on the logo toggles simulation and logs the new mode.
                HeroHeader(busy, ok = serverOk.value, subtitle = "", serverBusy = serverBusy.value,
                    onLogoDoubleTap = { sim.value = !sim.value; onLog("SIM " + if (sim.value) "ON" else "OFF") },
                    center = {
                        // Selettore suoneria: off → 20 toni → 6 voci → off.
                        val kt = keyTone.value
                        Text(
                            when { kt in 0 until KeyTones.COUNT -> KeyTones.NAMES[kt]; kt <= -2 -> "VOCE ${-kt - 1}"; else -> "OFF" },
                            Modifier.clip(RoundedCornerShape(8.dp)).background(TracColors.panel2).clickable {
                                // Cycles off (−1), then tones 0 to COUNT−1, then voices −2 to −7,
                                // then off. For example, COUNT−1 goes to −2 and −7 goes to −1,
                                // giving six voices labelled 1 to 6.
                                val next = when {
                                    kt == -1 -> 0
                                    kt in 0 until KeyTones.COUNT - 1 -> kt + 1
                                    kt == KeyTones.COUNT - 1 -> -2
                                    kt in -6..-2 -> kt - 1
                                    else -> -1
                                }
                                // The choice is kept in state, in the store, and in the player.
                                keyTone.value = next; store.keyTone = next; player.setTone(next)
                                // Previews the new tone, or speaks the voice's number with that
                                // voice.
                                if (next >= 0) player.tap()
                                else if (next <= -2) speak(tts.value, ttsReady, voiceSlots, keyTone, "Voce ${-next - 1}")
                            }.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = TracColors.yellow, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    },
                    right = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CodiceBox("C", store.impCode)
                            Spacer(Modifier.width(5.dp))
                            CodiceBox("A", store.autNum)
                        }
                    })
                Column(Modifier.padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Riga di stato: l'ultimo messaggio del registro.
                    Text(log.lastOrNull() ?: "", color = TracColors.txtSoft, fontSize = 12.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth())
                    // A tap cycles the LCD theme, and after the last one it wraps to 0. A long
                    // press toggles inverse. Both are persisted.
                    Box(Modifier.pointerInput(Unit) {
                        detectTapGestures(
                            onTap = { lcdTheme.value = (lcdTheme.value + 1) % LCD_THEMES.size; store.lcdTheme = lcdTheme.value },
                            onLongPress = { lcdInverse.value = !lcdInverse.value; store.lcdInverse = lcdInverse.value })
                    }) { Lcd7(fmtVolDot(liveVol.value), lcdTheme.value, lcdInverse.value, height = 96.dp) }
                    if (targaRichiesta) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Border and text turn to the alarm colour while the plate warning is
                            // active.
                            val bordo = if (targaWarn.value) TracColors.alarm else TracColors.yellow
                            // Tapping the field selects it, so the next character replaces the
                            // whole plate.
                            Box(Modifier.weight(1f).height(56.dp).clip(RoundedCornerShape(8.dp))
                                .background(if (targaSelected.value) TracColors.panel2 else TracColors.panel)
                                .border(2.dp, bordo, RoundedCornerShape(8.dp))
                                .clickable { targaSelected.value = true },
                                contentAlignment = Alignment.Center) {
                                // With no text, a dim placeholder is shown.
                                Text(targa.value.ifEmpty { "TARGA" }, color = if (targa.value.isEmpty()) TracColors.txtDim else bordo,
                                    fontSize = 30.sp, fontWeight = FontWeight.Black, maxLines = 1)
                            }
                            Spacer(Modifier.width(6.dp))
                            // The check always runs a confirmation and does not untick a confirmed
                            // plate.
                            ConfirmCheck(targaOk.value) { padTap(); conferma() }
                        }
                        if (confTargaWarn.value) BlinkConferma(Modifier.fillMaxWidth())
                        // Recent plates scroll horizontally. Tapping one sets it, stores it and
                        // confirms it straight away.
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            store.lastTarghe.forEach { t ->
                                Text(t, Modifier.clip(RoundedCornerShape(6.dp)).background(TracColors.panel2).clickable {
                                    padTap(); targa.value = t; store.lastTarga = t; targaSelected.value = false; conferma()
                                }.padding(horizontal = 10.dp, vertical = 4.dp), color = TracColors.yellow, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    if (targaRichiesta && kmRichiesti) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Km are shown in eight digit boxes.
                            KmBoxes(km.value, Modifier.weight(1f).height(48.dp))
                            Spacer(Modifier.width(6.dp))
                            // The km check toggles, unlike the plate check.
                            ConfirmCheck(kmOk.value) { padTap(); kmOk.value = !kmOk.value }
                        }
                        if (confKmWarn.value) BlinkConferma(Modifier.fillMaxWidth())
                    }
                    // Tastiera del campo in modifica.
                    if (targaRichiesta && (!targaOk.value || targaSelected.value)) {
                        // The plate pad shows while the plate is unconfirmed or selected for
                        // replacement. Only after that may the km pad appear.
                        TargaPad(Modifier.height(330.dp), padTap,
                            onChar = { onTargaChar(store, targaOk, veiProMask, targaSelected, targa, it) },
                            onBack = { onTargaBackspace(store, targaSelected, targa, targaOk, veiProMask) },
                            onOk = { conferma() })
                    } else if (targaRichiesta && kmRichiesti && !kmOk.value) {
                        // Each digit is persisted to store.lastKm, and OK only marks the km as
                        // confirmed.
                        NumericPad(padTap, onDigit = { onKmDigit(store, km, it) }, onBack = { onKmBackspace(store, km) },
                            onOk = { kmOk.value = true })
                    }
                    // A dispensing is in progress while waiting for the nozzle or pumping.
                    val inCorso = phase.value == EroPhase.WAITING || phase.value == EroPhase.EROGATING
                    // Pumps are laid out four per row.
                    if (erogatori.value.isEmpty()) NessunErogatoreBox()
                    else erogatori.value.chunked(4).forEach { riga ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // In simulation every pump counts as present.
                            riga.forEach { ero ->
                                PumpButton(ero.pompa, ero.prodotto, available = sim.value || ero.id in presenti.value,
                                    authorized = authPump.value == ero.pompa && inCorso, enabled = !busy && !blocked.value,
                                    inUse = ero.id in inUso.value, modifier = Modifier.weight(1f)) {
                                    // The pump press carries all the state objects that the
                                    // checks, the permission step and runEroga need.
                                    onPump(targaRichiesta, kmRichiesti, scope, vocale, pumpPermLauncher, pompaPremuta, targa,
                                        targaOk, kmOk, confTargaWarn, confKmWarn, tts.value!!, ttsReady, voiceSlots, keyTone,
                                        pendingPump, ctx, onLog, setBusy, stopReq, ble, blocked, erogatori, presenti,
                                        veiProMask, store, api, serverBusy, serverOk, OFFLINE_MAX_MS, bigMsg, targaWarn, km,
                                        authPump, liveVol, phase, erogazioni, eroReloadKey, ero.pompa, sim.value)
                                }
                            }
                            // Fills the missing cells so a short row keeps four equal columns.
                            // With six pumps, the second row gets two buttons and two spacers.
                            repeat(4 - riga.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                    // STOP only sets the flag, and erogaFlow forwards it to the pod on its next
                    // poll.
                    if (inCorso) StopButton { stopReq.set(true) }
                    else if (busy) SupercarBox()
                }
            }
            // The message covers the operations page until showBigMessage clears it.
            if (bigMsg.value.isNotBlank()) {
                Box(Modifier.fillMaxSize().background(TracColors.bg.copy(alpha = 0.9f)), contentAlignment = Alignment.Center) {
                    Text(bigMsg.value, color = TracColors.alarm, fontSize = 40.sp, fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center, lineHeight = 46.sp)
                }
            }
        } else Column(Modifier.fillMaxSize()) {
            // Storico: selettore del periodo e ritorno alla pagina operazioni.
            Row(Modifier.fillMaxWidth().background(TracColors.black).padding(start = 8.dp, top = 40.dp, end = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The arrow scrolls back to the operations page.
                Text("◀", Modifier.clickable { onPagerTap(scope, pagerState) }.padding(horizontal = 8.dp),
                    color = TracColors.yellow, fontSize = 22.sp, fontWeight = FontWeight.Black)
                // Indices 0 to 3 match the day, week, month and year cases of erogazioniPageInfo.
                // The choice is persisted.
                listOf("GIORNO", "SETTIMANA", "MESE", "ANNO").forEachIndexed { i, nome ->
                    val sel = periodo.value == i
                    Text(nome, Modifier.clip(RoundedCornerShape(6.dp)).background(if (sel) TracColors.yellow else TracColors.panel)
                        .clickable { periodo.value = i; store.periodo = i }.padding(horizontal = 6.dp, vertical = 4.dp),
                        color = if (sel) TracColors.black else TracColors.yellow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Receives the in-memory list, and the page adds the queued records itself.
            ErogazioniPage(erogazioni.value, store, periodo.value)
        }
    }
}

// Writes to logcat and keeps only the last 200 lines on screen
internal fun logln(log: MutableList<String>, s: String) {
    // Every line also goes to logcat under the tag HEROLOG.
    Log.d("HEROLOG", s)
    log.add(s)
    // Keeps the newest 200 lines: adding the 201st drops the oldest.
    if (log.size > 200) log.removeAt(0)
}

private fun logHeader(swVer: String): String {
        // Header timestamp at the moment of the call, to the second.
        val dt = java.text.SimpleDateFormat("dd/MM/yy HH:mm:ss", java.util.Locale.ITALY)
            .format(java.util.Date())
        // Keeps only the digits of the version, so "1.6.9" becomes "169".
        val ver = swVer.filter { it.isDigit() }
        return "$dt  HERO AUT $ver  https://srv.example:8444"
}

/** Pallino stato server (verde acceso = attivo, scuro = fermo). */
@Composable
private fun ServerLed(on: Boolean) {
    // Three-stop radial gradient: bright when on, near-black green when off.
    val colors = if (on) listOf(
        Color(0xFFE6FFEE), Color(0xFF35E07A), Color(0xFF0B6E33)
    ) else listOf(
        Color(0xFF2A3B30), Color(0xFF16271C), Color(0xFF0A130D)
    )
    // A 16dp round LED with a thin dark ring.
    Box(
        modifier = Modifier
            .size(16.dp)
            .clip(RoundedCornerShape(50))
            .background(
                brush = Brush.radialGradient(colors)
            )
            .border(1.dp, Color(0xFF05210F), RoundedCornerShape(50))
    )
}

/** Propone una sola volta di aggiungere il widget HERO alla schermata home. */
internal fun proponiWidget(ctx: android.content.Context, store: SecureStore) {
    // Once the flag is set, this returns at once.
    if (store.widgetProposto) return // già fatto in passato (anche se l'utente ha rifiutato)
    try {
        // A missing manager ends the attempt without setting the flag.
        val mgr = android.appwidget.AppWidgetManager.getInstance(ctx) ?: return
        val provider = ComponentName(ctx, HeroWidget::class.java)
        // Se c'è già un widget HERO sul launcher, non rompiamo le scatole
        if (mgr.getAppWidgetIds(provider).isNotEmpty()) { store.widgetProposto = true; return }
        // On launchers without pin support the flag stays unset, so the next call checks again.
        if (!mgr.isRequestPinAppWidgetSupported) {
            android.util.Log.d("HEROLOG", "widget: il launcher non supporta requestPinAppWidget")
            return
        }
        // Requests the pin with no configuration extras and no success callback.
        val mostrato = mgr.requestPinAppWidget(provider, null, null)
        android.util.Log.d("HEROLOG", "widget: riquadro mostrato = $mostrato")
        // The flag is set only when the launcher accepted the request.
        if (mostrato) store.widgetProposto = true
    } catch (e: Exception) { android.util.Log.d("HEROLOG", "widget non proposto: ${e.message}") }
}

// ---------- TTS ----------
// KeyTone negativi = voci: -2 → indice lista 0, -3 → 1, -4 → 2, …
private fun applyVoiceSlot(
    voiceSlots: MutableState<List<Pair<Voice, Float>>>,
    tts: TextToSpeech?,
    keyTone: MutableState<Int>
) {
    // −1 and tone indices are not voices, so nothing is changed.
    val kt = keyTone.value
    if (kt > -2) return
    // Clamped to the six slots.
    val voiceIdx = (-kt - 2).coerceIn(0, 5)   // -2→0, -3→1, -4→2, -5→3, -6→4, -7→5
    // If the engine offered fewer voices, the current voice stays.
    val slot = voiceSlots.value.getOrNull(voiceIdx) ?: return
    try { slot.first?.let { tts?.setVoice(it) } } catch (_: Exception) {}
    // pitch dello slot, reimpostato ad ogni speak
    try { tts?.setPitch(slot.second) } catch (_: Exception) {}
}

/**
 * Nothing is spoken until the engine has initialised.
 */
private fun speak(tts: TextToSpeech?, ttsReady: MutableState<Boolean>, voiceSlots: MutableState<List<Pair<Voice, Float>>>, keyTone: MutableState<Int>, text: String) {
    if (!ttsReady.value) return
    // The slot's voice and pitch are applied before each utterance.
    applyVoiceSlot(voiceSlots, tts, keyTone)
    // QUEUE_FLUSH interrupts whatever is being spoken.
    try { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null) } catch (e: Exception) {}
}
private fun speakAdd(tts: TextToSpeech?, ttsReady: MutableState<Boolean>, voiceSlots: MutableState<List<Pair<Voice, Float>>>, keyTone: MutableState<Int>, text: String) {
    if (!ttsReady.value) return
    applyVoiceSlot(voiceSlots, tts, keyTone)
    try { tts?.speak(text, TextToSpeech.QUEUE_ADD, null, null) } catch (e: Exception) {}
}

// ---------- Selezione prodotto per veicolo ----------
// Se il veicolo non ha restrizioni (mask = 0) lascia passare tutti i prodotti.
// Altrimenti il prodotto della colonna deve essere presente nella maschera.
internal fun prodottoCompatibile(veiProMask: MutableState<Int>, ero: Erogatore): Boolean {
    // A zero mask means the vehicle allows every product.
    if (veiProMask.value == 0) return true
    // Erogatori without a known product code are never blocked.
    if (ero.prodCod <= 0) return true   // prodotto sconosciuto: non bloccare
    // Bit prodCod of the mask must be set. For product code 3 the bit is 8, and mask 10 (binary
    // 1010) has it, so the product is allowed.
    return (veiProMask.value and (1 shl ero.prodCod)) != 0
}

// ---------- Permessi Bluetooth (runtime) ----------
// Permessi BLE: da Android 12 SCAN/CONNECT, prima la posizione precisa.
private fun blePerms(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
/**
 * True only when every permission for this API level is granted.
 */
private fun blePermsGranted(ctx: Context): Boolean = blePerms().all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

// ---------- Connettività ----------
private fun ensureConnectivity(
    ctx: Context,
    btEnableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // 1. Bluetooth
    val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    // Devices without Bluetooth skip this step.
    val ad = bm?.adapter
    if (ad != null && !ad.isEnabled) {
        // A false result or an exception falls back to the system's enable dialog.
        val ok = try { ad.enable() } catch (_: Exception) { false }   // tenta direttamente
        if (!ok) try { btEnableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) } catch (_: Exception) {}
    }
    // 2. Dati / Wi-Fi: apre il pannello impostazioni se siamo offline
    if (!isOnline(ctx)) {
        try {
            // From Android Q the connectivity panel is used, otherwise the wireless settings.
            val panelAction = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            else
                android.provider.Settings.ACTION_WIRELESS_SETTINGS
            // Failure to open settings is ignored.
            ctx.startActivity(Intent(panelAction))
        } catch (_: Exception) {}
    }
}
private fun onBlePermsResult(
    onLog: (String) -> Unit,
    ctx: Context,
    btEnableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    res: Map<String, Boolean>
) {
    // Connectivity is set up only when every permission was granted.
    if (res.values.all { it }) {
        ensureConnectivity(ctx, btEnableLauncher)
    } else onLog("Permesso scansione negato")
}

// Server synchronisation routine for the main screen: it marks the server as busy, syncs with the
// store, updates the server and erogatori state, uploads the queue when data arrives, and
// recomputes the blocked flag.
private suspend fun doServerSync(api: Api, store: SecureStore, log: (String) -> Unit, serverBusy: MutableState<Boolean>, serverOk: MutableState<Boolean>, erogatori: MutableState<List<Erogatore>>, offlineMaxMs: Long, blocked: MutableState<Boolean>): Boolean {
    // The LED is on for the whole sync and is switched off in the finally block.
    serverBusy.value = true
    try {
        // Null means the server call failed. The store is updated only on success.
        val syncData = syncToStore(api, store)
        if (syncData != null) {
            serverOk.value = true
            // An empty server list keeps the current one, as syncToStore does for the cache.
            if (!syncData.erogatori.isEmpty()) {
                erogatori.value = syncData.erogatori
            }
            // The queue is uploaded only after a successful sync.
            uploadQueue(api, store, log)
            // Re-evaluated with the new sync time and driver flags.
            recomputeBlocked(store, offlineMaxMs, blocked)
            return true
        }
        // Marks the server as not reachable for the header.
        serverOk.value = false
        return false
    } finally {
        // Runs on both the success and the failure return.
        serverBusy.value = false
    }
}

/**
 * Parameters ending in D are the state objects of MainScreen.
 */
private fun blePermsResult(
    onLog: (String) -> Unit,
    pendingPumpD: MutableState<Int>,
    setBusy: (Boolean) -> Unit,
    stopReq: AtomicBoolean,
    ble: BleEroClient,
    scope: CoroutineScope,
    blockedD: MutableState<Boolean>,
    erogatoriD: MutableState<List<Erogatore>>,
    presentiD: MutableState<Set<String>>,
    veiProMaskD: MutableState<Int>,
    ctx: Context,
    store: SecureStore,
    targaRich: Boolean,
    api: Api,
    kmRich: Boolean,
    serverBusyD: MutableState<Boolean>,
    serverOkD: MutableState<Boolean>,
    offlineMaxMs: Long,
    bigMsgD: MutableState<String>,
    targaD: MutableState<String>,
    targaWarnD: MutableState<Boolean>,
    kmD: MutableState<String>,
    authPumpD: MutableState<Int>,
    liveVolD: MutableState<Long>,
    phaseD: MutableState<EroPhase>,
    erogazioniD: MutableState<List<Erogazione>>,
    eroReloadKeyD: MutableState<Int>,
    res: Map<String, Boolean>,
    sim: Boolean = false
) {
    // The pump comes from pendingPump, which onPump set before asking for permissions.
    if (res.values.all { it }) runEroga(
        onLog, setBusy, stopReq, ble, scope, blockedD, erogatoriD, presentiD, veiProMaskD,
        ctx, store, targaRich, api, kmRich, serverBusyD, serverOkD, offlineMaxMs,
        bigMsgD, targaD, targaWarnD, kmD, authPumpD, liveVolD, phaseD, erogazioniD,
        eroReloadKeyD, getPendingPump(pendingPumpD), sim
    )
    else onLog("Permessi BLE negati")
}

/**
 * Handles a pump press: check plate and km, ask for BLE permissions if needed, then start the
 * dispensing.
 */
private fun onPump(
    targaRich: Boolean, kmRich: Boolean, scope: CoroutineScope, vocale: Boolean,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pompaPremutaD: MutableState<Boolean>,
    targaD: MutableState<String>, targaOkD: MutableState<Boolean>, kmOkD: MutableState<Boolean>,
    confTargaWarnD: MutableState<Boolean>, confKmWarnD: MutableState<Boolean>,
    tts: TextToSpeech, ttsReadyD: MutableState<Boolean>, voiceSlotsD: MutableState<List<Pair<Voice, Float>>>,
    keyToneD: MutableState<Int>,
    pendingPumpD: MutableState<Int>,
    ctx: Context, onLog: (String) -> Unit, setBusy: (Boolean) -> Unit,
    stopReq: AtomicBoolean, ble: BleEroClient, blockedD: MutableState<Boolean>,
    erogatoriD: MutableState<List<Erogatore>>, presentiD: MutableState<Set<String>>,
    veiProMaskD: MutableState<Int>, store: SecureStore, api: Api,
    serverBusyD: MutableState<Boolean>, serverOkD: MutableState<Boolean>,
    offlineMaxMs: Long, bigMsgD: MutableState<String>,
    targaWarnD: MutableState<Boolean>, kmD: MutableState<String>, authPumpD: MutableState<Int>,
    liveVolD: MutableState<Long>, phaseD: MutableState<EroPhase>,
    erogazioniD: MutableState<List<Erogazione>>, eroReloadKeyD: MutableState<Int>,
    n: Int, sim: Boolean = false
) {
    // Set first so the voice reminder is cancelled even when this press is refused.
    setPompaPremuta(pompaPremutaD, true)
    var ok = true
    if (targaRich) {
        // The plate is bad when it is empty or not confirmed.
        val badT = getTarga(targaD).isBlank() || !isTargaOk(targaOkD)
        // Km count only when they are required.
        val badK = kmRich && !isKmOk(kmOkD)
        if (badT) {
            setConfTargaWarn(confTargaWarnD, true)
            // Each warning clears itself after two seconds.
            scope.launch { delay(2000); setConfTargaWarn(confTargaWarnD, false) }
            ok = false
        }
        if (badK) {
            setConfKmWarn(confKmWarnD, true)
            scope.launch { delay(2000); setConfKmWarn(confKmWarnD, false) }
            ok = false
        }
        // With voice on, only the first problem is spoken, the plate before the km.
        if (vocale) {
            when {
                badT -> speak(tts, ttsReadyD, voiceSlotsD, keyToneD, "Confermare targa")
                badK -> speak(tts, ttsReadyD, voiceSlotsD, keyToneD, "Confermare chilometri")
            }
        }
    }
    // Any failed check stops here, after showing the warnings.
    if (!ok) return
    // Saved before any dialog so the permission result can resume with this pump.
    setPendingPump(pendingPumpD, n)
    // Any missing permission triggers the dialog, and runEroga then starts from its result.
    val need = blePerms().any { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
    if (need) permLauncher.launch(blePerms())
    else runEroga(onLog, setBusy, stopReq, ble, scope, blockedD, erogatoriD, presentiD,
        veiProMaskD, ctx, store, targaRich, api, kmRich, serverBusyD, serverOkD, offlineMaxMs,
        bigMsgD, targaD, targaWarnD, kmD, authPumpD, liveVolD, phaseD, erogazioniD, eroReloadKeyD, n, sim)
}

/**
 * These accessors read or write the state value directly, so top-level helpers can change
 * MainScreen state.
 */
private fun isFirstLoad(firstLoadD: MutableState<Boolean>): Boolean = firstLoadD.value

private fun setFirstLoad(firstLoadD: MutableState<Boolean>, z: Boolean) {
    firstLoadD.value = z
}

/**
 * Accessors used by the km, plate, pump and NFC handlers below.
 */
private fun getKm(kmDelegate: MutableState<String>): String = kmDelegate.value
private fun setKm(kmDelegate: MutableState<String>, s: String) { kmDelegate.value = s }
private fun getTarga(targaDelegate: MutableState<String>): String = targaDelegate.value
private fun setTarga(targaDelegate: MutableState<String>, s: String) { targaDelegate.value = s }
private fun isKmOk(kmOkDelegate: MutableState<Boolean>): Boolean = kmOkDelegate.value
private fun isTargaOk(targaOkDelegate: MutableState<Boolean>): Boolean = targaOkDelegate.value
private fun setTargaOk(targaOkDelegate: MutableState<Boolean>, z: Boolean) { targaOkDelegate.value = z }
private fun getPendingPump(pendingPumpDelegate: MutableState<Int>): Int = pendingPumpDelegate.value
private fun setPendingPump(pendingPumpDelegate: MutableState<Int>, i: Int) { pendingPumpDelegate.value = i }
private fun setPompaPremuta(pompaPremutaDelegate: MutableState<Boolean>, z: Boolean) { pompaPremutaDelegate.value = z }
private fun setConfTargaWarn(confTargaWarnDelegate: MutableState<Boolean>, z: Boolean) { confTargaWarnDelegate.value = z }
private fun setConfKmWarn(confKmWarnDelegate: MutableState<Boolean>, z: Boolean) { confKmWarnDelegate.value = z }
private fun setVeiProMask(veiProMaskDelegate: MutableState<Int>, i: Int) { veiProMaskDelegate.value = i }
private fun isTargaSelected(targaSelectedDelegate: MutableState<Boolean>): Boolean = targaSelectedDelegate.value
private fun setTargaSelected(targaSelectedDelegate: MutableState<Boolean>, z: Boolean) { targaSelectedDelegate.value = z }

private fun onNfcUid(onLog: (String) -> Unit, ctx: Context, scope: CoroutineScope,
    store: SecureStore, targaD: MutableState<String>, bigMsgD: MutableState<String>, api: Api,
    targaSelD: MutableState<Boolean>, targaOkD: MutableState<Boolean>,
    veiProMaskD: MutableState<Int>, serverBusyD: MutableState<Boolean>,
    veiReqKmD: MutableState<Boolean>, kmD: MutableState<String>, kmOkD: MutableState<Boolean>,
    uid: String
) {
    // Every tag read is logged with its id.
    onLog("NFC UID: $uid")
    // The plate currently typed, if any.
    val cur = getTarga(targaD).trim()
    // Looks only at the cache, so a typed plate not yet synced is not found.
    val targaVei = if (cur.isNotEmpty()) veicoloFromCache(store, cur) else null

    // A typed plate whose vehicle has no tag yet takes this tag, and that needs the network.
    if (targaVei != null && targaVei.uid.isBlank()) {
        if (!isOnline(ctx)) { showBigMessage(scope, bigMsgD, "UID $uid\nSERVE RETE"); return }
        showBigMessage(scope, bigMsgD, "UID $uid\nASSOCIO...")
        // Association runs in the background through AssociateTagToVehicle, and this handler
        // returns without confirming the plate.
        scope.launch(block = AssociateTagToVehicle(api, store, targaVei, uid, onLog, scope, bigMsgD))
        return
    }
    // Otherwise the tag is looked up among the vehicles that already have one.
    val veiByUid = veicoloByUidFromCache(store, uid)
    if (veiByUid != null) {
        onLog("Tessera $uid -> targa ${veiByUid.targa}")
        // The known tag sets the plate, persists it, clears the selection, and confirms it as a
        // typed plate would.
        setTarga(targaD, veiByUid.targa)
        store.lastTarga = getTarga(targaD)
        setTargaSelected(targaSelD, false)
        confermaTarga(onLog, ctx, scope, targaD, targaOkD, veiProMaskD, api, store,
            serverBusyD, bigMsgD, veiReqKmD, kmD, kmOkD)
    } else {
        // An unknown tag just shows its id.
        showBigMessage(scope, bigMsgD, "UID TAG\n$uid")
    }
}

/**
 * Runs the animated scroll in the given scope.
 */
private fun onPagerTap(scope: CoroutineScope, pagerState: PagerState) {
    scope.launch { scrollPagerToStart(pagerState) }
}

/**
 * Animates back to the operations page.
 */
private suspend fun scrollPagerToStart(pagerState: PagerState) = pagerState.animateScrollToPage(0)

private fun onKmDigit(store: SecureStore, kmD: MutableState<String>, t: String) {
    // Up to eight digits, the same width KmBoxes shows. Each change is persisted.
    if (getKm(kmD).length < 8) { setKm(kmD, getKm(kmD) + t); store.lastKm = getKm(kmD) }
}

private fun onKmBackspace(store: SecureStore, kmD: MutableState<String>) {
    // Removes the last digit and persists the result.
    if (getKm(kmD).isNotEmpty()) { setKm(kmD, getKm(kmD).dropLast(1)); store.lastKm = getKm(kmD) }
}

private fun onTargaChar(store: SecureStore, targaOkD: MutableState<Boolean>,
    veiProMaskD: MutableState<Int>, targaSelD: MutableState<Boolean>,
    targaD: MutableState<String>, x: String) {
    // Any new character invalidates the confirmation and the product mask.
    setTargaOk(targaOkD, false)
    setVeiProMask(veiProMaskD, 0)
    // A selected plate is replaced by the character. For example, "AB123" selected plus "X" gives
    // "X".
    if (isTargaSelected(targaSelD)) {
        setTarga(targaD, x)
        setTargaSelected(targaSelD, false)
        store.lastTarga = getTarga(targaD)
    } else if (getTarga(targaD).length < 8) {
        // Appends while the plate is shorter than eight characters.
        setTarga(targaD, getTarga(targaD) + x)
        store.lastTarga = getTarga(targaD)
    }
}

private fun onTargaBackspace(store: SecureStore, targaSelD: MutableState<Boolean>,
    targaD: MutableState<String>, targaOkD: MutableState<Boolean>,
    veiProMaskD: MutableState<Int>) {
    // With the field selected, backspace clears the whole plate and its confirmation.
    if (isTargaSelected(targaSelD)) {
        setTarga(targaD, ""); setTargaSelected(targaSelD, false)
        setTargaOk(targaOkD, false)
        setVeiProMask(veiProMaskD, 0)
        store.lastTarga = ""
    } else if (getTarga(targaD).isNotEmpty()) {
        // Removes one character and persists the result.
        setTarga(targaD, getTarga(targaD).dropLast(1))
        store.lastTarga = getTarga(targaD)
    }
}

@Composable
private fun NumericPad(keyTap: () -> Unit = {}, onDigit: (String) -> Unit, onBack: () -> Unit, onOk: () -> Unit) {
    // Digits 1–9 in three rows, with backspace, 0 and OK in the last row.
    val rows = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"))
    // Rows are evenly spaced and the bottom is kept above the navigation bar.
    Column(Modifier.fillMaxWidth().padding(10.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        rows.forEach { r ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each key plays the tap first, then passes its digit.
                r.forEach { d ->
                    KeyBox(d, Modifier.weight(1f), TracColors.panel2, TracColors.yellow, border = true, fontFamily = VerdanaBold, fontSize = 44.sp) { keyTap(); onDigit(d) }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Backspace uses the default font, without the digit font.
            KeyBox("⌫", Modifier.weight(1f), TracColors.alarm, Color.White, border = false) { keyTap(); onBack() }
            KeyBox("0", Modifier.weight(1f), TracColors.panel2, TracColors.yellow, border = true, fontFamily = VerdanaBold, fontSize = 44.sp) { keyTap(); onDigit("0") }
            // OK uses the ok colour and black text.
            KeyBox("OK", Modifier.weight(1f), TracColors.ok, TracColors.black, border = false, fontFamily = VerdanaBold) { keyTap(); onOk() }
        }
    }
}

// Shows the digits of km as eight boxes: the last eight digits, or zero-padded on the left.
@Composable
private fun KmBoxes(km: String, modifier: Modifier = Modifier, digitSize: TextUnit = 26.sp) {
    // Anything that is not a digit is ignored.
    val raw = km.filter { it.isDigit() }
    // Pads short values with zeros and keeps the last eight of long ones. "12345" gives
    // "00012345", and "123456789" gives "23456789".
    val d8 = if (raw.length >= 8) raw.takeLast(8) else raw.padStart(8, '0')
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each digit gets an equal-width bordered box.
        d8.forEach { ch ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .border(1.dp, Color.White, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = ch.toString(),
                    color = TracColors.txt,
                    fontSize = digitSize,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Turns queued records into display entries for ErogazioniPage.
 */
internal fun parseQueue(store: SecureStore): List<Erogazione> {
    // Same display format as archived records.
    val sdf = SimpleDateFormat("dd/MM/yy HH:mm", Locale.ITALY)
    val out = mutableListOf<Erogazione>()
    // Reads the same JSON that simulateEroga, erogaFlow and persistEro enqueue.
    for (s in store.queueAll()) {
        try {
            val o = JSONObject(s)
            val ts = o.optLong("ts")
            // No timestamp gives an empty date text.
            val dt = if (ts > 0) sdf.format(Date(ts)) else ""
            out.add(
                Erogazione(
                    0L,
                    ts,
                    dt,
                    o.optString("des"),
                    o.optString("targa"),
                    "",
                    o.optString("pro"),
                    o.optLong("km"),
                    o.optLong("litriCent") / 100.0,
                    o.optInt("ter"),
                    o.optInt("pmp")
                )
            )
        } catch (e: Exception) { /* voce malformata: salta */ }
    }
    // rec 0 marks these as queued, and ErogazioneCard then shows "IN CODA".
    return out
}

// Draws one dispensing card: a bordered panel with a rotated record number on the left
// and, on the right, the date, distance, pump identifiers, product, vehicle details and litres.
@Composable
private fun ErogazioneCard(e: Erogazione, isLatest: Boolean) {
    // Newest card gets a thicker yellow border, others a thinner viola one.
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier.fillMaxWidth().clip(shape).background(TracColors.panel)
            .border(if (isLatest) 2.dp else 1.5.dp,
                if (isLatest) TracColors.yellow else TracColors.viola, shape)
            .padding(start = 2.dp, top = 10.dp, end = 12.dp, bottom = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // REC verticale sul bordo sinistro
            Box(Modifier.width(15.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
                // The rotated text is measured unbounded, so the 15dp column does not clip or wrap
                // it.
                Box(Modifier.rotate(270f).wrapContentSize(unbounded = true)) {
                    // Zero-padded to six digits, so 42 becomes "000042".
                    Text(
                        if (e.rec > 0) "%06d".format(e.rec) else "IN CODA",
                        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        softWrap = false, maxLines = 1
                    )
                }
            }
            Spacer(Modifier.width(2.dp))
            Column(Modifier.weight(1f)) {
                // RIGA 1: data · km | impianto/pompa PRODOTTO (tutto a destra)
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // Fixed 116dp date column, matching the plate column below.
                    Text(e.dataora, color = Color.White, fontSize = 14.sp, lineHeight = 14.sp,
                        maxLines = 1, modifier = Modifier.width(116.dp))
                    // Zero km is hidden. The grouping separator follows the device locale.
                    Text(if (e.km > 0) "KM " + "%,d".format(e.km) else "", color = Color(0xFF40C4FFL), fontSize = 14.sp,
                        modifier = Modifier.weight(1f), lineHeight = 14.sp, maxLines = 1)
                    // Two-digit site and pump, so 3 and 7 give "03/07".
                    Text("%02d/%02d".format(e.impianto, e.pompa), color = Color.White,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp)
                    Spacer(Modifier.width(6.dp))
                    Text(e.prodotto, color = TracColors.orange, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, lineHeight = 14.sp)
                }
                Spacer(Modifier.height(0.dp))
                // RIGA 2 unica: Tar | Des | litri
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(e.veicoloTar, color = TracColors.yellow, fontSize = 22.sp,
                        fontWeight = FontWeight.Black, maxLines = 1, modifier = Modifier.width(116.dp))
                    // Cut to 24 characters first, then ellipsised if it still does not fit.
                    Text(e.veicoloDes.take(24), color = TracColors.txt, fontSize = 14.sp,
                        lineHeight = 15.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    // Litres to two decimals in the ok colour.
                    Text("%.2f".format(e.litri), color = TracColors.ok, fontSize = 24.sp,
                        fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/**
 * Animated supercar panel: a bordered box with a track on which a yellow
 * gradient chip sweeps back and forth.
 */
@Composable
private fun SupercarBox() {
    // Same 6:1 proportion as the STOP button, whose place it takes while busy.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(6f)
            .clip(RoundedCornerShape(12.dp))
            .background(TracColors.panel)
            .border(2.dp, TracColors.yellow, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        val transition = rememberInfiniteTransition(label = "supercar")
        // Sweeps from 0 to 1 in 1100ms linearly and back.
        val pos by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1100, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pos"
        )
        // Borde luminoso que recorre izquierda-derecha
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .height(14.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(Color(0xFF0E1A30))
        ) {
            // Width of the moving chip.
            val chipW = 56.dp
            // On a 300dp track the chip moves between 0 and 244dp.
            val x = (maxWidth - chipW) * pos
            Box(
                modifier = Modifier
                    .offset(x = x)
                    .width(chipW)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(7.dp))
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, TracColors.yellow, Color.Transparent)))
            )
        }
    }
}

/**
 * The box shows a letter and a number as one annotated string.
 */
@Composable
private fun CodiceBox(lettera: String, numero: Int?, fontSize: TextUnit = CODICE_FONT) {
    Box(
        modifier = Modifier
            .border(2.dp, TracColors.viola, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Zero-padded four-digit number, or dashes when there is no positive number
        val numRaw = if ((numero ?: 0) > 0) "%04d".format(numero!!) else "----"
        // Null, zero or negative shows dashes. 7 shows "0007", and a number wider than four digits
        // is shown in full.
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = TracColors.ok)) { append(lettera) }
                withStyle(SpanStyle(color = TracColors.yellow)) { append(numRaw) }
            },
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
            maxLines = 1
        )
    }
}

@Composable
private fun NessunErogatoreBox() {
    // Shown in place of the pump grid when the list is empty.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(6f)
            .clip(RoundedCornerShape(12.dp))
            .background(TracColors.panel)
            .border(2.dp, TracColors.yellow, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text("EROGATORI NON DISPONIBILI",
            color = TracColors.yellow, fontSize = 22.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
    }
}

// Suspending helpers that wait on a channel of lines, with a timeout, and pick out the first
// line that matches. Lines starting with "LOG " are logged without that prefix; any other
// line that does not match is logged as is. They return null when the timeout runs out.
internal suspend fun awaitLine(ch: Channel<String>, prefix: String, timeoutMs: Long, log: (String) -> Unit): String? {
    // The timeout covers the whole wait, not each line. null means it ran out.
    return withTimeoutOrNull(timeoutMs) {
        while (true) {
            // Lines read here are consumed, so any that are only logged will not be seen by later
            // waits.
            val l = ch.receive()
            // The "LOG " check comes first, so a prefix starting with "LOG " never matches here.
            if (l.startsWith("LOG ")) log(l.removePrefix("LOG ")) else { if (l.startsWith(prefix)) return@withTimeoutOrNull l else log(l) }
        }
        // Only satisfies the block's return type, since the loop leaves through return or the
        // timeout.
        @Suppress("UNREACHABLE_CODE") null
    }
}

internal suspend fun awaitLineAny(ch: Channel<String>, prefixes: List<String>, timeoutMs: Long, log: (String) -> Unit): String? {
    // Same timeout rules as awaitLine, but any of several prefixes ends the wait.
    return withTimeoutOrNull(timeoutMs) {
        while (true) {
            val l = ch.receive()
            when {
                // Prefixes are tested before the LOG check, unlike in awaitLine.
                prefixes.any { l.startsWith(it) } -> return@withTimeoutOrNull l
                l.startsWith("LOG ") -> log(l.removePrefix("LOG "))
                else -> log(l)
            }
        }
        @Suppress("UNREACHABLE_CODE") null
    }
}

/**
 * Recupera le erogazioni rimaste sospese: chiede al firmware il pending,
 * lo registra lato server con la firma del device,
 * poi azzera il pending col challenge (ACKPEND). Ripete (al massimo 8 volte) finche' il pending non e' vuoto.
 * Se la rete fallisce resta pendente e si riprova alla prossima connessione.
 */
private suspend fun recoverPending(api: Api, ble: BleEroClient, channel: Channel<String>, eroId: String,
                                   log: (String) -> Unit, onRecovered: (Erogazione) -> Unit = {}) {
    // Counts records the server accepted, for the final log line.
    var recovered = 0
    var passes = 0
    // The post-increment allows at most eight passes, numbered 0 to 7.
    while (passes++ < 8) {
        // BLE writes run on the IO dispatcher.
        withContext(Dispatchers.IO) { ble.send("GETPEND") }
        // No answer within three seconds stops recovery for this connection.
        val resp = awaitLineAny(channel, listOf("PENDING ", "NOPEND"), timeoutMs = 3000, log = log) ?: break
        // Any reply other than PENDING, that is NOPEND, ends recovery, logging the count if
        // anything was recovered.
        if (!resp.startsWith("PENDING ")) { if (recovered > 0) log("Coda pendenti svuotata ($recovered)."); return }
        // PENDING <litriCent> <pulses> <firma> <ttz> <pendNonce>
        val p = resp.removePrefix("PENDING ").trim().split(" ")
        // A reply with fewer than five fields is not processed.
        if (p.size < 5) break
        // Volume is in cents. For example, "PENDING 1250 830 s 0 n" gives 12.50 L with 830 pulses.
        val liters = p[0].toLongOrNull() ?: break
        val pulses = p[1].toLongOrNull() ?: 0L
        // Signature, ttz and the pending nonce are passed to the server as they were received.
        val firma = p[2]; val ttz = p[3].toLongOrNull() ?: 0L; val pendNonce = p[4]
        log("Recupero erogazione pendente (%.2f L)...".format(liters / 100.0))
        // The server records the pending dispensing using the pod's own signature.
        when (val r = api.erogazioneRecover(eroId, pendNonce, liters, pulses, firma, ttz)) {
            is ApiResult.Ok -> {
                // azzera il pending firmware col challenge
                withContext(Dispatchers.IO) { ble.send("ACKPEND $pendNonce") }
                // The reply is awaited for up to two seconds but not checked. The next GETPEND
                // shows whether the entry was cleared.
                awaitLineAny(channel, listOf("OK ackpend"), timeoutMs = 2000, log = log)
                // rec below 0 means the server refused the entry, but it has already been
                // acknowledged and is dropped.
                if (r.data.rec >= 0) {
                    recovered++
                    log("Erogazione recuperata e registrata.")
                    // Only a positive rec produces a history entry.
                    if (r.data.rec > 0) {
                        val dd = r.data
                        // A missing server timestamp falls back to the current time.
                        val tsMs = if (dd.ts > 0) dd.ts else System.currentTimeMillis()
                        val fmt = SimpleDateFormat("dd/MM/yy HH:mm", Locale.ITALY)
                        // The site number is set to 0 because the recovered data does not provide
                        // one.
                        onRecovered(Erogazione(dd.rec, tsMs, fmt.format(Date(tsMs)), dd.veiDes, dd.veiTar,
                            dd.autDes, dd.prodotto, dd.km, liters / 100.0, 0, dd.pompa))
                    }
                }
                else log("Erogazione pendente non recuperabile: scartata dal pod.")
            }
            is ApiResult.Err -> { log("Recupero fallito (rete): ${r.message} — ritento alla prossima connessione."); return }
        }
    }
}

// Calls the server sync, copies the result into the secure store and serialises the
// keys, vehicles and dispensers to JSON. Returns the sync data, or null on an error result.
private suspend fun syncToStore(api: Api, store: SecureStore): SyncData? {
    // All three identifying codes come from the store.
    val r = api.sync(store.impCode, store.terminale, store.autNum)
    if (r is ApiResult.Ok) {
        val s = r.data
        store.autistaAb = s.ab
        store.modalitaTrac = s.modalitaTrac
        store.autistaTar = s.tar
        store.autistaRkm = s.rkm
        // Marks the sync time that recomputeBlocked compares against.
        store.lastSyncMs = System.currentTimeMillis()
        val ko = org.json.JSONObject()
        // The keys map from erogatore id to key, which runEroga reads by id.
        s.keys.forEach { (k, v) -> ko.put(k, v) }
        store.eroKeysJson = ko.toString()
        // Rebuilds the vehicle cache with the compact keys read by veicoloFromCache, replacing any
        // tag id set locally.
        val vj = org.json.JSONArray()
        s.veicoli.forEach { v ->
            vj.put(
                org.json.JSONObject().put("num", v.num).put("des", v.descrizione)
                    .put("tar", v.targa).put("abi", v.abilitato).put("km", v.km)
                    .put("pro", v.proMask)
                    .put("uid", v.uid).put("rta", v.reqTarga).put("rkm", v.reqKm)
            )
        }
        store.vehiclesJson = vj.toString()
        // The stored dispenser list is only replaced when the server sent at least one.
        if (s.erogatori.isNotEmpty()) {
            val ej = org.json.JSONArray()
            s.erogatori.forEach { e ->
                ej.put(
                    org.json.JSONObject().put("id", e.id).put("prodotto", e.prodotto)
                        .put("pompa", e.pompa).put("cpr", e.prodCod)
                )
            }
            // Written with the keys that loadErogatoriCache reads.
            store.erogatoriJson = ej.toString()
        }
        // Returns the full sync data for doServerSync to update the screen.
        return s
    }
    // Any error result gives null, and the store is left unchanged.
    return null
}

private suspend fun erogaFlow(api: Api, ble: BleEroClient, store: SecureStore, imp: Int, ter: Int, aut: Int, vei: Int, targa: String, km: Int, eroId: String, key: String, veicoloDes: String, prodotto: String, pompa: Int, online: Boolean, log: (String) -> Unit, onAuthorized: () -> Unit, onVolume: (Long) -> Unit, onResult: (Long) -> Unit, onSaved: (Long, Long) -> Unit, onCancelled: () -> Unit, onNotEnabled: (String) -> Unit, onFinished: () -> Unit, onRecovered: (Erogazione) -> Unit, stopRequested: () -> Boolean) {
    // Unlimited capacity means trySend from the BLE callback never drops a line while the channel
    // is open.
    val line = Channel<String>(Channel.UNLIMITED)
    // Every line from the pod is pushed into the channel until the finally block detaches it.
    ble.onLine = { s -> line.trySend(s) }
    try {
        log("BLE: cerco erogatore $eroId...")
        // Opening runs on the IO dispatcher. false ends here, and the finally block still runs.
        val ok = withContext(Dispatchers.IO) { ble.open(eroId) }
        if (!ok) { log("ESP32 non trovato"); return }
        log("Connesso. Attendo nonce...")
        // The pod must send its nonce within eight seconds.
        val ln = awaitLine(line, "NONCE ", 8000, log) ?: run { log("Nessun nonce"); return }
        // The nonce binds the authorization and the result to this session.
        val nonce = ln.removePrefix("NONCE ").trim()
        // Pending dispensings are recovered before a new authorization, and only when online.
        if (online) recoverPending(api, ble, line, eroId, log, onRecovered)
        // null when offline, so the local branch below handles it.
        val ar = (if (online) api.authorize(imp, aut, vei, eroId, nonce) else null)
        val exp: Long; val sig: String
        // Server authorization supplies the expiry and signature.
        if (ar is ApiResult.Ok) { exp = ar.data.exp; sig = ar.data.sig }
        else {
            // 1) Revoca dal server -> MAI sblocco locale, nemmeno con chiave salvata.
            // 2) Qualsiasi altra risposta di errore -> neppure.
            // 3) Fallback locale: SOLO se irraggiungibile/non risponde E ho la K_dev in salvadanaio.
            val motivo = ar as? ApiResult.Err
            // Only errors whose message starts with "Connessione fallita" count as network
            // failures.
            val rete = ar is ApiResult.Err && ar.message.startsWith("Connessione fallita")
            // Local signing needs a key and either no server call or a network failure. Offline
            // with a key, or unreachable with a key, signs locally. A server refusal never does.
            if (key.isEmpty() || (ar != null && !rete)) {
                if (motivo != null) {
                    // A revoked device gets a fixed message, and any other refusal shows the
                    // server's text.
                    val msg = if (motivo.message == Api.REVOKED) "Dispositivo congedato dal gestore" else motivo.message
                    log("Autorizzazione negata: $msg")
                    onNotEnabled(msg)  // come "non abilitato"
                    return
                } else {
                    // irraggiungibile ma senza K_dev salvata: non puoi autorizzare in locale.
                    log("Server non raggiungibile e nessuna K_dev: non autorizzabile")
                    onNotEnabled("EROGATORE NON ABILITATO")
                    return
                }
            }
            // Logged only when the server was tried.
            if (online) log("Server non raggiungibile: autorizzo in LOCALE con K_dev (offline).")
            // Expiry in Unix seconds, 120 seconds from now.
            exp = System.currentTimeMillis()/1000 + 120
            // Signs nonce, erogatore, vehicle number and expiry with the stored key.
            sig = HeroToken.signAuth(key, nonce, eroId, vei.toString(), exp)
        }
        // Sends the vehicle, expiry and signature as one space-separated line.
        withContext(Dispatchers.IO) { ble.send("AUTH $vei $exp $sig") }
        // The pod has six seconds to answer with a line starting "AUTH ".
        val ab = awaitLine(line, "AUTH ", 6000, log) ?: run { log("ESP rifiuta: timeout"); return }
        // Any answer other than "AUTH OK" stops here.
        if (!ab.startsWith("AUTH OK")) { log("ESP rifiuta: ${ab}"); return }
        // The UI switches to the waiting phase only after the pod accepts.
        onAuthorized()
        log("Autorizzato ✓  ESTRARRE EROGATORE e rifornisci.")
        // State filled by the receive loop below.
        var resLine: String? = null; var canceled = false; var stopSent = false; var cancelLine = ""
        // Attende RESULT o CANCEL dal pod, inoltrando lo STOP se richiesto dall'operatore.
        withTimeoutOrNull(200_000) {
            // A STOP pressed before the loop starts is sent once.
            if (stopRequested() && !stopSent) { withContext(Dispatchers.IO, SendStop(ble)); stopSent = true }
            while (true) {
                // Waits at most 400ms per line, so a STOP is forwarded within about that time.
                val ln = withTimeoutOrNull(400, ReceiveLine(line))
                if (ln != null) {
                    when {
                        // Volume in cents. Text that is not a number shows 0.
                        ln.startsWith("VOL ") -> onVolume(ln.removePrefix("VOL ").trim().toLongOrNull() ?: 0)
                        ln.startsWith("LOG ") -> log(ln.removePrefix("LOG "))
                        // A RESULT line ends the wait.
                        ln.startsWith("RESULT ") -> { resLine = ln; return@withTimeoutOrNull }
                        // A CANCEL line also ends the wait.
                        ln.startsWith("CANCEL") -> { cancelLine = ln; canceled = true; return@withTimeoutOrNull }
                        else -> log(ln)
                    }
                }
                // STOP is sent once, however often it is pressed.
                if (stopRequested() && !stopSent) { withContext(Dispatchers.IO, SendStop(ble)); stopSent = true }
            }
        }
        // Filled from whichever line ended the wait.
        var litriCent = 0L; var impulsi = 0L; var rsig = ""; var tsEro = 0L; var ttz = 0L
        // If the 200-second wait ran out, neither flag is set and the result branch reports no
        // result.
        val saved = if (canceled) {
            log("Operazione annullata per timeout")
            onCancelled()
            // The CANCEL line carries cents at index 2, pulses at 3, signature at 4 and ttz at 5.
            val cp = cancelLine.trim().split(" ")
            // A CANCEL line with fewer than six fields is only reported locally.
            if (cp.size < 6) { log("Pod con firmware < 049: annullo per timeout non riportato al server."); return }
            litriCent = cp[2].toLongOrNull() ?: 0; impulsi = cp[3].toLongOrNull() ?: 0
            val csig = cp[4]; cp[5].toLongOrNull()?.let { ttz = it }
            // Saves or queues the partial volume and returns, so the save code below is not
            // reached.
            persistEro(api, imp, ter, eroId, aut, vei, targa, km, nonce, csig, ttz, litriCent, impulsi, veicoloDes, prodotto, pompa, store, log, onSaved)
            return
        } else {
            val rl = resLine
            if (rl == null) { log("Nessun risultato"); return }
            // RESULT fields: cents at index 1, pulses at 2, signature at 3, and an optional ttz at
            // 4.
            val p = rl.trim().split(" "); litriCent = p.getOrNull(1)?.toLongOrNull() ?: 0; impulsi = p.getOrNull(2)?.toLongOrNull() ?: 0; rsig = p.getOrNull(3) ?: ""
            p.getOrNull(4)?.toLongOrNull()?.let { ttz = it }
            // An operator STOP ends in CANCELLED even though the result is saved.
            if (stopSent) onCancelled() else onResult(litriCent)
            log("Erogati ${litriCent/100.0} L.")
            tsEro = System.currentTimeMillis()
            // The save result becomes saved.
            api.salvaErogazione(imp, ter, eroId, aut, vei, targa, km, litriCent, impulsi, nonce, rsig, tsEro, ttz)
        }
        // Saved on the server: onSaved gets the server's rec.
        if (saved is ApiResult.Ok) { log("✓ Salvato (rec ${saved.data})."); onSaved(saved.data, litriCent) }
        else {
            // Queued with the fields uploadQueue needs, plus des, pro and pmp for parseQueue.
            val rec = JSONObject().put("imp",imp).put("ter",ter).put("erogatore",eroId).put("aut",aut).put("vei",vei)
                .put("targa",targa).put("km",km).put("litriCent",litriCent).put("impulsi",impulsi).put("nonce",nonce)
                .put("sig",rsig).put("ts",tsEro).put("ttz",ttz).put("des",veicoloDes).put("pro",prodotto).put("pmp",pompa)
            store.queueAdd(rec.toString())
            log("Offline: erogazione in coda (${store.queueSize} da inviare).")
            // rec 0 tells runEroga's onSaved not to add it, since the queue is shown separately.
            onSaved(0, litriCent)
        }
    } finally {
        // Runs on every exit: the UI callback first, then the line bridge is detached and BLE is
        // closed.
        onFinished()
        ble.onLine = null
        ble.close()
    }
}

// Saves a dispensing record through the API; when the save fails, the record is queued
// offline in the secure store so it can be sent later.
private suspend fun persistEro(
    api: Api,
    imp: Int,
    ter: Int,
    eroId: String,
    aut: Int,
    vei: Int,
    targa: String,
    km: Int,
    nonce: String,
    rsig: String,
    ttz: Long,
    litriCent: Long,
    impulsi: Long,
    veicoloDes: String,
    prodotto: String,
    pompa: Int,
    store: SecureStore,
    onLog: (String) -> Unit,
    onSaved: (Long, Long) -> Unit
) {
    // The timestamp is taken at save time and stored in the queued record.
    val ts = System.currentTimeMillis()
    when (val r = api.salvaErogazione(imp, ter, eroId, aut, vei, targa, km, litriCent, impulsi, nonce, rsig, ts, ttz)) {
        is ApiResult.Ok -> {
            // Saved: the caller gets the server's rec.
            onLog("✓ Salvato (rec ${r.data}).")
            onSaved(r.data, litriCent)
        }
        else -> {
            // The fallback record uses the same fields as erogaFlow's queue record.
            val job = JSONObject()
                .put("imp", imp).put("ter", ter).put("erogatore", eroId)
                .put("aut", aut).put("vei", vei).put("targa", targa).put("km", km)
                .put("litriCent", litriCent).put("impulsi", impulsi)
                .put("nonce", nonce).put("sig", rsig).put("ts", ts).put("ttz", ttz)
                .put("des", veicoloDes).put("pro", prodotto).put("pmp", pompa)
            // The entry stays in the queue until a later sync calls uploadQueue.
            store.queueAdd(job.toString())
            onLog("Offline: erogazione in coda (${store.queueSize} da inviare).")
            // rec 0 tells onSaved the record was queued.
            onSaved(0L, litriCent)
        }
    }
}
