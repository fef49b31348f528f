package com.zendatec.heroaut

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

// Keeps the log overlay scrolled to its last line.
internal class ScrollLogToEnd(
    private val logState: ScrollState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        logState.scrollTo(logState.maxValue)
    }
}
