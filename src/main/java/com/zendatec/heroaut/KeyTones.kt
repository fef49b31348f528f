/*
 * Synthesizes twenty short 16-bit mono tones in code and memoizes them by index. pcm fills the
 * cache on first use through synth, which picks a length per index and computes each sample from a
 * raw waveform. It then shapes that sample with a linear attack and exponential decay, and clamps
 * it to the Short range. The cache key is the index alone, so the array built with the first
 * sample rate is returned on later calls for that index.
 */
package com.zendatec.heroaut

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Libreria toni tasto: 20 waveform distintive, sintetizzate (niente asset).
 * NAMES ordinati per indice.
 */
object KeyTones {
    const val COUNT = 20
    val NAMES = listOf(
        "Beep", "Squillo", "Click", "Tic",
        "Tonfo", "Bitono", "Salita", "Discesa", "Soffio", "Pop",
        "Blip", "Triangolo", "Sega", "Doppio", "Legno",
        "Laser", "Grave", "Acuto", "Ronzio", "Fruscio",
    )

    private val cache = HashMap<Int, ShortArray>()
    fun pcm(i: Int, sr: Int): ShortArray = cache.getOrPut(i) { synth(i, sr) }

    private fun sgn(x: Double): Double = if (x >= 0) 1.0 else -1.0
    private fun triangle(x: Double): Double { val f = x - Math.floor(x); return 4 * abs(f - 0.5) - 1 }
    private fun saw(x: Double): Double { val f = x - Math.floor(x); return 2 * f - 1 }

    private fun synth(i: Int, sr: Int): ShortArray {
        // A fixed seed per index makes the noise-based tones produce the same samples on every
        // synthesis.
        val rnd = Random(7000L + i)
        // At 22050 Hz, 60 ms gives 22050*60/1000 = 1323 samples, 35 ms gives 771 and 25 ms gives
        // 551.
        val ms = when (i) { 2, 13, 17 -> 35; 3, 10, 14, 19 -> 25; else -> 60 }
        val n = smp(sr, ms)
        val dur = ms / 1000.0
        val out = ShortArray(n)
        for (k in 0 until n) {
            val t = k.toDouble() / sr
            var s = when (i) {
                0 -> sin(2 * PI * 1000.0 * t)                                       // Beep
                1 -> 0.8 * sgn(sin(2 * PI * 1500.0 * t))                            // Squillo (onda quadra)
                2 -> if (k < smp(sr, 3)) (rnd.nextDouble() * 2 - 1) else 0.0        // Click (breve impulso)
                3 -> sin(2 * PI * 3200.0 * t)                                       // Tic
                4 -> sin(2 * PI * 150.0 * t)                                        // Tonfo
                5 -> sin(2 * PI * 697.0 * t) * 0.5 + sin(2 * PI * 1209.0 * t) * 0.5 // Bitono (DTMF)
                // The sweeping frequency term is multiplied by t again, so the phase grows with t
                // squared rather than linearly.
                6 -> sin((500.0 + 1500.0 * (t / dur)) * (2 * PI) * t)               // Salita
                7 -> sin((2000.0 - 1500.0 * (t / dur)) * (2 * PI) * t)              // Discesa
                8 -> (rnd.nextDouble() * 2 - 1)                                     // Soffio (rumore)
                9 -> sin(2 * PI * 600.0 * t)                                        // Pop
                10 -> sin(2 * PI * 1800.0 * t)                                      // Blip
                11 -> triangle(1000.0 * t)                                          // Triangolo
                12 -> saw(700.0 * t) * 0.7                                          // Sega
                // Two noise bursts with silence between them; at 22050 Hz these are k < 66 and k
                // in 352..418.
                13 -> if (k < smp(sr, 3) || (k in smp(sr, 16)..smp(sr, 19))) (rnd.nextDouble() * 2 - 1) else 0.0 // Doppio colpo
                14 -> sin(2 * PI * 1200.0 * t)                                      // Legno
                15 -> sin((3000.0 - 2800.0 * (t / dur)) * (2 * PI) * t)             // Laser
                16 -> sin(2 * PI * 400.0 * t)                                       // Grave
                17 -> sin(2 * PI * 4200.0 * t)                                      // Acuto
                18 -> sgn(sin(2 * PI * 220.0 * t)) * 0.7                            // Ronzio (quadra bassa)
                else -> (rnd.nextDouble() * 2 - 1)                                  // 19 Fruscio
            }
            // inviluppo: attacco breve + decadimento (Pop e Legno decadono più veloci)
            val atk = if (k < smp(sr, 2)) k.toDouble() / smp(sr, 2) else 1.0
            // The attack ramps linearly over the first 2 ms (44 samples at 22050 Hz). By the last
            // sample the decay reaches e^-3.5 ≈ 0.03, or e^-7 ≈ 0.0009 for indices 9 and 14.
            val decay = exp(-(when (i) { 9, 14 -> 7.0; else -> 3.5 }) * k / n) * atk
            s *= 0.6 * decay
            // After clamping, the result stays within -32767..32767, and toInt truncates toward
            // zero.
            out[k] = (s.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    /**
     * Integer division truncates, and the floor of 1 keeps the sample count and the attack divisor
     * above zero; for example, sr 100 at 2 ms gives 0, which becomes 1.
     */
    private fun smp(sr: Int, ms: Int) = (sr * ms / 1000).coerceAtLeast(1)
}
