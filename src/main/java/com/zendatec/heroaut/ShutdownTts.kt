/*
 * A Compose effect cleanup that releases the text-to-speech engine on dispose.
 */
package com.zendatec.heroaut

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

class ShutdownTts(private val tts: TextToSpeech?) : DisposableEffectResult {
        override fun dispose() {
            try {
                // Speech is stopped before shutdown, and any exception is swallowed so that
                // disposal still finishes.
                tts?.stop()
                tts?.shutdown()
            } catch (_: Exception) {}
        }
    }
