package com.zendatec.heroaut

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

// Suspending helpers that wait on a channel of lines, with a timeout, and pick out the first
// line that matches. Lines starting with "LOG " are logged without that prefix; any other
// line that does not match is logged as is. They return null when the timeout runs out.
private suspend fun awaitLine(ch: Channel<String>, prefix: String, timeoutMs: Long, log: (String) -> Unit): String? {
    return withTimeoutOrNull(timeoutMs) {
        while (true) {
            val l = ch.receive()
            // "LOG " is tested before the prefix, so a prefix starting with "LOG " never matches.
            // Skipped lines are consumed, not left for later waits.
            if (l.startsWith("LOG ")) log(l.removePrefix("LOG ")) else { if (l.startsWith(prefix)) return@withTimeoutOrNull l else log(l) }
        }
        @Suppress("UNREACHABLE_CODE") null
    }
}

private suspend fun awaitLineAny(ch: Channel<String>, prefixes: List<String>, timeoutMs: Long, log: (String) -> Unit): String? {
    return withTimeoutOrNull(timeoutMs) {
        while (true) {
            val l = ch.receive()
            when {
                // Unlike awaitLine, prefixes are tested before "LOG ", so a "LOG " prefix does
                // match.
                prefixes.any { l.startsWith(it) } -> return@withTimeoutOrNull l
                l.startsWith("LOG ") -> log(l.removePrefix("LOG "))
                else -> log(l)
            }
        }
        @Suppress("UNREACHABLE_CODE") null
    }
}
