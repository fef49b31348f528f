package com.zendatec.heroaut

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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


val WHITE  = Color.Black


@Composable
private fun StopButton(onStop: () -> Unit) {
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
    val inUseRed = Color(0xFFF44336)
    // Logica de color:
    //  - verde si autorizada
    //  - amarillo si disponible ("libre para autorizar")
    //  - rojo si la bomba esta en uso
    //  - gris oscuro si no disponible ("baliza apagada")
    val anyActive = available || authorized
    // Authorized takes precedence over every other state. Available or in use both give panel2, so
    // the background alone cannot tell them apart; fg and the label do.
    val desiredBg = when {
        authorized -> TracColors.ok
        anyActive || inUse -> TracColors.panel2
        else -> TracColors.panel
    }
    // The order matters. An authorized pump shows black text even if it is also in use, and in use
    // outranks available.
    val fg = when {
        authorized -> TracColors.black
        inUse -> inUseRed
        anyActive -> TracColors.yellow
        else -> TracColors.line
    }
    // Taps only fire when the pump is enabled, available and not in use. Being authorized without
    // being available does not make it clickable.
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
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    // This only checks that a default network exists, not that it actually reaches the internet.
    return cm.activeNetwork != null
}

@SuppressLint("MissingPermission")
private fun readPhoneNumber(ctx: Context): String {
    val prefs = ctx.getSharedPreferences("hero_aut_prefs", Context.MODE_PRIVATE)
    val cached = prefs.getString("tel", "") ?: ""
    // A non-blank cached "tel" value always wins. A blank one falls through to the SIM lookup,
    // whose result is not written back.
    if (cached.isNotBlank()) return cached.trim()
    // Returns "" when the telephony service is missing, the line number is null, or the lookup
    // throws, for example a SecurityException when permission is absent.
    return try {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        @Suppress("DEPRECATION")
        val n = tm?.line1Number.orEmpty()
        n.trim()
    } catch (e: Exception) { "" }
}


@Composable
private fun FuelSelectRow(
    fuel: String,
    selectedCilLiter: Int?,
    keepOptionVisible: Boolean = false,
    enabled: Boolean = true,
    onLiterSelect: (fuel: String, liter: Int?) -> Unit
) {
    val prices = safeFuelPrices(fuel)



    // Lista de opciones a renderizar: los litros de prices (>= 0),
    // o solo 0 si no hay precios cargados.
    // El label de cada opcion se toma de prices cuando existe.
    val liters = buildList {
        if (prices.isNotEmpty()) {
            prices.forEach { p ->
                if (p.cilLiter >= 0) add(p.cilLiter)
            }
        } else {
            // With no prices, the only option is 0 L, which stays disabled unless hux2 is true.
            add(0)
        }
    }.distinct()
    var hux by remember { mutableStateOf(0L)}
    val loja = LocalContext.current

  val l  = loja.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  // True only while hux holds a time later than now and the "hux" preference is true; hux starts
  // at 0, so this stays false until hux is set ahead of the clock.
  val hux2 = hux > System.currentTimeMillis() && l.getBoolean("hux", false).toString().toBooleanStrictOrNull()==true



    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            safeFuelTitle(fuel),
            color = TracColors.text,
            fontWeight = FontWeight.Black,
            fontSize =  18.sp,
            modifier = Modifier.width(80.dp)
        )
        Spacer(Modifier.width(6.dp))
        // Crea exactamente un chip por litro (evita duplicados aunque lleguen
        // repetidos), y renderiza el label desde prices[] cuando corresponde.
        liters.forEach { lit ->
            val isDisabled = lit==0&&hux2.not()
            // A missing or blank label from prices falls back to the litre value, for example 20
            // becomes "20 L".
            val label = prices.findByCilLiter(lit)?.label?.takeIf { it.isNotBlank() }
                ?: if (lit == 0) "0 L" else "$lit L"
            // A null selection highlights no chip.
            val selected = selectedCilLiter != null && selectedCilLiter == lit

            // Color por tipo de gas (solo aquí lo usamos para el seleccionado):
            //  • Regular/Premium (gasolina): si está seleccionado, lo pintamos de ROJO.
            //  • Diesel: si está seleccionado, lo pintamos de NARANJA.
            //  • No seleccionado o deshabilitado: paleta por defecto.
            val isDiesel = fuel.equals("dies", ignoreCase = true) ||
                fuel.equals("diesel", ignoreCase = true)
            val selBg = when {
                isDisabled -> TracColors.panel2
                selected && isDiesel -> ORANGE_PANEL
                selected -> CITGO_RED
                else -> TracColors.panel2
            }
            val selBorder =   when {
                isDisabled -> TracColors.line
                selected && isDiesel -> ORANGE_STRIP
                selected -> CITGO_RED
                else -> TracColors.line
            }
                val selFg =  when {
                    isDisabled -> TracColors.dim
                    selected -> TracColors.text

                    else -> TracColors.dim
                }

            Box(

                Modifier
                    .background(selBg, RoundedCornerShape(12.dp))
                    .border(1.dp, selBorder, RoundedCornerShape(12.dp))
                    .clickable ({

                        // The chip stays clickable even when disabled, so this guard is what
                        // actually stops a disabled 0 L selection from reaching onLiterSelect.
                        if(lit==0&&hux2.not()) return@clickable
                        onLiterSelect(fuel, lit)
                    })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                if(isDisabled) Text(
                    label, fontWeight = FontWeight.Bold, fontSize = 16.sp,
                    color = selFg, textDecoration = TextDecoration.LineThrough
                )
                else Text(
                    label, fontWeight = FontWeight.Bold, fontSize = 16.sp,
                    color = selFg
                )
            }

        }
    }
}
