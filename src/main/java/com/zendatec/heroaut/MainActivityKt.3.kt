package com.zendatec.heroaut

import android.content.ComponentName
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Pallino stato server (verde acceso = attivo, scuro = fermo). */
@Composable
private fun ServerLed(on: Boolean) {
    // The radial gradient runs from the first colour at the centre to the last at the edge.
    val colors = if (on) listOf(
        Color(0xFFE6FFEE), Color(0xFF35E07A), Color(0xFF0B6E33)
    ) else listOf(
        Color(0xFF2A3B30), Color(0xFF16271C), Color(0xFF0A130D)
    )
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

/** Riga con checkbox per un consenso. */
@Composable
private fun ConsentItem(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheck: (Boolean) -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clickable { onCheck(!checked) },
        colors = CardDefaults.cardColors(containerColor = TracColors.panel),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f makes the texts fill the spare width, pushing the checkbox to the end of
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, color = TracColors.txt, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(text = subtitle, color = TracColors.txtDim, fontSize = 12.sp)
            }
            Checkbox(
                checked = checked,
                onCheckedChange = onCheck,
                modifier = Modifier.scale(1.5f),
                colors = CheckboxDefaults.colors(
                    checkedColor = TracColors.yellow,
                    checkmarkColor = TracColors.black
                )
            )
        }
    }
}

/** Propone una sola volta di aggiungere il widget HERO alla schermata home. */
internal fun proponiWidget(ctx: android.content.Context, store: SecureStore) {
    // The flag is set only when a HERO widget is already placed or the pin prompt was actually
    // shown. An unsupported launcher or an exception leaves it false, so the next call tries
    // again.
    if (store.widgetProposto) return // già fatto in passato (anche se l'utente ha rifiutato)
    try {
        val mgr = android.appwidget.AppWidgetManager.getInstance(ctx) ?: return
        val provider = ComponentName(ctx, HeroWidget::class.java)
        // Se c'è già un widget HERO sul launcher, non rompiamo le scatole
        if (mgr.getAppWidgetIds(provider).isNotEmpty()) { store.widgetProposto = true; return }
        if (!mgr.isRequestPinAppWidgetSupported) {
            android.util.Log.d("HEROLOG", "widget: il launcher non supporta requestPinAppWidget")
            return
        }
        // Returns true only if the launcher displayed the request. Adding the widget is not
        // confirmed, so a refused prompt still counts as proposed.
        val mostrato = mgr.requestPinAppWidget(provider, null, null)
        android.util.Log.d("HEROLOG", "widget: riquadro mostrato = $mostrato")
        if (mostrato) store.widgetProposto = true
    } catch (e: Exception) { android.util.Log.d("HEROLOG", "widget non proposto: ${e.message}") }
}
