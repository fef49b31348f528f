/*
 * A suspend block for a coroutine launcher that resets a shared warning flag after a wait.
 */
package com.zendatec.heroaut

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Clears the plate warning after two seconds.
internal class ClearTargaWarn(
    private val targaWarn: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
                            // The delay suspends without blocking, so cancelling the coroutine
                            // during it leaves the warning set.
                            delay(2000)
                            targaWarn.value = false
                        }
}
