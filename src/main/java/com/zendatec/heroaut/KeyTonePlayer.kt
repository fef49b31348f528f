package com.zendatec.heroaut

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.Executors

/**
 * Riproduttore toni tasto: tap -> ferma il precedente e spara il suono. AudioTrack statico.
 * setTone(index) carica il suono scelto; release() libera tutto.
 */
class KeyTonePlayer(private val sr: Int = 22050) {
    private var track: AudioTrack? = null
    private val exec = Executors.newSingleThreadExecutor()

    fun setTone(index: Int) {
        // The previous track is released before loading, and errors are ignored, so a new tone can
        // always replace it.
        try { track?.stop(); track?.release() } catch (_: Exception) {}
        track = null
        // An out-of-range index leaves no track, so tap() stays silent.
        if (index !in 0 until KeyTones.COUNT) return
        val raw = KeyTones.pcm(index, sr)
        // buffer di almeno 150 ms: i toni più corti vengono completati con silenzio
        val min = sr * 150 / 1000
        // Shorter tones are padded at the end with zero samples, which are silence.
        val data = if (raw.size >= min) raw else ShortArray(min).also { System.arraycopy(raw, 0, it, 0, raw.size) }
        try {
            // The buffer size is in bytes: two per 16-bit sample.
            val t = AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
                AudioFormat.Builder().setSampleRate(sr).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                data.size * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
            // In MODE_STATIC, the whole clip must be written before play().
            t.write(data, 0, data.size)
            track = t
        } catch (_: Exception) {}
    }

    /** Suono del tasto premuto (interrompe la riproduzione in corso e riparte dall'inizio). */
    fun tap() {
        val t = track ?: return
        // A single worker thread runs each tap's stop, rewind and play in order, without another
        // tap interleaving.
        exec.execute {
            try { t.stop() } catch (_: Exception) {}
            try { t.reloadStaticData() } catch (_: Exception) {}
            try { t.play() } catch (_: Exception) {}
        }
    }

    fun release() {
        // Taps that have not run yet are dropped before the track is released.
        try { exec.shutdownNow() } catch (_: Exception) {}
        try { track?.stop(); track?.release() } catch (_: Exception) {}
        track = null
    }
}
