/*
 * A suspend block that sends the STOP command over the BLE client and returns its Boolean result.
 */
package com.zendatec.heroaut

import kotlinx.coroutines.CoroutineScope

internal class SendStop(
    private val ble: BleEroClient
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(coroutineScope: CoroutineScope): Boolean = ble.send("STOP")
}
