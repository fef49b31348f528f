package com.zendatec.heroaut

import androidx.compose.runtime.snapshots.SnapshotStateList

// The append handed to MainScreen: adds one line to the log through logln.
internal class MainActivityHeroAppClosure3x1x2x1x1x1x1x4x1(
    private val log: SnapshotStateList<String>
) : (String) -> Unit {
    override fun invoke(s: String) = logln(log, s)
}
