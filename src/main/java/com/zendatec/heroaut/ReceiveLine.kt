/*
 * A suspend block that waits for the next string on the channel and returns it, suspending while
 * the channel is empty.
 */
package com.zendatec.heroaut

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

internal class ReceiveLine(
    private val ch: Channel<String>
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(coroutineScope: CoroutineScope): String = ch.receive()
}
