/*
 * On dispose, unregisters the NFC UID callback; a null activity makes it a no-op.
 */
package com.zendatec.heroaut

import androidx.compose.runtime.DisposableEffectResult

class ClearNfcUid(private val nfcAct: MainActivity?) : DisposableEffectResult {
        override fun dispose() {
            nfcAct?.setOnNfcUid(null)
        }
    }
