package com.zendatec.heroaut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lists the dispensing records grouped by period, scrolling to the latest entry,
// with expandable group headers.
@Composable
private fun ErogazioniPage(
    erogazioni: List<Erogazione>,
    store: SecureStore,
    periodo: Int
) {
    val listState = rememberLazyListState()
    // Erogazioni ancora in coda locale, unite a quelle del feed.
    val pending = parseQueue(store)
    val sorted = (erogazioni + pending).sortedBy { it.ts }
    // Gruppo: chiave -> (etichetta, sottoetichetta, items)
    val groups = LinkedHashMap<String, Triple<String, String, MutableList<Erogazione>>>()
    for (e in sorted) {
        val info = ErogazioniPageInfo(periodo, e.ts)
        // The label and sublabel come from the first record that creates the group.
        val g = groups.getOrPut(info.first) { Triple(info.second, info.third, mutableListOf()) }
        g.third.add(e)
    }
    val ultima = sorted.lastOrNull()
    // Di default è aperto solo il gruppo del periodo corrente; se non ha erogazioni, quello dell'ultima.
    // Le scelte manuali vengono azzerate quando cambia il periodo.
    val keyCorrente: String = remember(sorted.size, periodo) {
        // The clock is read only when the count or periodo changes. If the day rolls over while
        // neither changes, the default group stays the same.
        val keyOggi = ErogazioniPageInfo(periodo, System.currentTimeMillis()).first
        // ultima is null only when the list is empty. Then keyOggi is kept even though no group
        // has it.
        if (keyOggi in groups) keyOggi else ultima?.let { ErogazioniPageInfo(periodo, it.ts).first } ?: keyOggi
    }
    // Manual open/closed choices live here and reset only when periodo changes. A group with no
    // entry falls back to the default of keyCorrente.
    val expanded = remember(periodo) { mutableStateMapOf<String, Boolean>() }
    // Auto-scroll sull'ultima erogazione quando cambia il periodo o il numero di erogazioni.
    LaunchedEffect(periodo, sorted.size) {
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
    if (sorted.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Nessuna erogazione registrata.", color = TracColors.txtDim)
        }
    } else {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp)
                .navigationBarsPadding(),
            state = listState,
            contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            groups.forEach { (keyYmd, g) ->
                // L'utente tappa l'header per espandere/collassare il gruppo.
                val isOpen = expanded[keyYmd] ?: (keyYmd == keyCorrente)
                // Header gruppo periodo.
                val label = if (g.second.isNotBlank()) "${g.first}  ${g.second}" else g.first
                val nErog = g.third.size
                val totLitri = g.third.sumOf { it.litri }
                // The prefix keeps header keys apart from the rec_ts item keys.
                item(key = "hdr_$keyYmd") {
                        Row(modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF15181D), RoundedCornerShape(6.dp))
                            .border(1.dp, Color(0x33FFD54F), RoundedCornerShape(6.dp))
                            .clickable { expanded[keyYmd] = !isOpen }
                            .padding(6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                if (isOpen) "▾" else "▸",
                                fontSize = 10.sp, fontWeight = FontWeight.Black, fontFamily = mono,
                                color = Gold, modifier = Modifier.padding(end = 6.dp))
                            Text(label,
                                fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, fontFamily = mono,
                                color = Gold, modifier = Modifier.weight(1f))
                            Text(
                                "${nErog}× ${"%.2f".format(totLitri)} L",
                                fontSize = 9.sp, fontFamily = mono, fontWeight = FontWeight.Bold,
                                color = TracColors.txtDim)
                        }
                    }
                    if (isOpen) {
                        items(
                            g.third,
                            key = { "${it.rec}_${it.ts}" }
                        ) { e -> ErogazioniItem(e, ultima) }
                    }
                }
        }
    }
    }
}

@Composable
private fun ErogazioniItem(
    e: Erogazione,
    ultima: Erogazione?
) {
                // Riga compatta mono, full-width: REC, data, litri; l'ultima erogazione è evidenziata.
                val isLast = e === ultima
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(e.rec,
                        fontSize = 10.sp, fontFamily = mono,
                        color = TracColors.txtDim,
                        fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Spacer(Modifier.weight(1f))
                    Text(formatSigned(e.ts), fontSize = 11.sp, fontFamily = mono,
                        color = TracColors.txt, fontWeight = FontWeight.SemiBold, maxLines = 1,
                        modifier = Modifier.padding(horizontal = 2.dp))
                    Text("%.2f L".format(e.litri), fontSize = 12.sp, fontFamily = mono,
                        color = if (isLast) Gold else TracColors.txt, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                }
}
