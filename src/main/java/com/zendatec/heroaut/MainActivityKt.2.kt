package com.zendatec.heroaut

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
internal fun HeroApp() {
    // remember keeps this state across recompositions only; it resets when the activity is
    // recreated.
    var screen      by remember { mutableStateOf(Screen.LOGIN) }
    val log         = remember { mutableStateListOf<String>() }
    var showLog     by remember { mutableStateOf(false) }
    var busy        by remember { mutableStateOf(false) }
    var unlockedPin by remember { mutableStateOf(0) }

    // Writes to logcat and keeps only the last 200 lines on screen
    fun logln(s: String) {
        Log.d("HEROLOG", s)
        log.add(s)
        if (log.size > 200) log.removeAt(0)
    }

    fun logHeader(swVer: String): String {
        // Day-first, 24-hour timestamp; a new formatter each call, as SimpleDateFormat instances
        // are not thread-safe to share.
        val dt = java.text.SimpleDateFormat("dd/MM/yy HH:mm:ss", java.util.Locale.ITALY)
            .format(java.util.Date())
        // Keeps digits only, so "v1.2.3" becomes "123".
        val ver = swVer.filter { it.isDigit() }
        return "$dt  HERO AUT $ver  https://srv.example:8444"
    }
}
