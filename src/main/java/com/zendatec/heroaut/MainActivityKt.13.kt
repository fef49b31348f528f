package com.zendatec.heroaut

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

/**
 * Recupera le erogazioni rimaste sospese: chiede al firmware il pending,
 * lo registra lato server con la firma del device,
 * poi azzera il pending col challenge (ACKPEND). Ripete (al massimo 8 volte) finche' il pending non e' vuoto.
 * Se la rete fallisce resta pendente e si riprova alla prossima connessione.
 */
private suspend fun recoverPending(api: Api, ble: BleEroClient, channel: Channel<String>, eroId: String,
                                   log: (String) -> Unit, onRecovered: (Erogazione) -> Unit = {}) {
    var recovered = 0
    var passes = 0
    // Post-increment caps the body at 8 runs, so a device that keeps answering PENDING cannot loop
    // forever.
    while (passes++ < 8) {
        withContext(Dispatchers.IO) { ble.send("GETPEND") }
        val resp = awaitLineAny(channel, listOf("PENDING ", "NOPEND"), timeoutMs = 3000, log = log) ?: break
        if (!resp.startsWith("PENDING ")) { if (recovered > 0) log("Coda pendenti svuotata ($recovered)."); return }
        // PENDING <litriCent> <pulses> <firma> <ttz> <pendNonce>
        val p = resp.removePrefix("PENDING ").trim().split(" ")
        // Malformed reply: stop without ACKPEND so the pending stays on the device.
        if (p.size < 5) break
        // Liters arrive in hundredths, e.g. 1234 means 12.34 L; unlike pulses and ttz, an
        // unparsable value aborts.
        val liters = p[0].toLongOrNull() ?: break
        val pulses = p[1].toLongOrNull() ?: 0L
        val firma = p[2]; val ttz = p[3].toLongOrNull() ?: 0L; val pendNonce = p[4]
        log("Recupero erogazione pendente (%.2f L)...".format(liters / 100.0))
        when (val r = api.erogazioneRecover(eroId, pendNonce, liters, pulses, firma, ttz)) {
            is ApiResult.Ok -> {
                // azzera il pending firmware col challenge
                withContext(Dispatchers.IO) { ble.send("ACKPEND $pendNonce") }
                // The reply is awaited but not checked; if the ack was lost, the next GETPEND pass
                // simply reports the same pending again.
                awaitLineAny(channel, listOf("OK ackpend"), timeoutMs = 2000, log = log)
                // Any rec >= 0 counts as recovered, but only rec > 0 adds a list entry; a negative
                // rec is dropped after already being acked.
                if (r.data.rec >= 0) {
                    recovered++
                    log("Erogazione recuperata e registrata.")
                    if (r.data.rec > 0) {
                        val dd = r.data
                        val tsMs = if (dd.ts > 0) dd.ts else System.currentTimeMillis()
                        val fmt = SimpleDateFormat("dd/MM/yy HH:mm", Locale.ITALY)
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
