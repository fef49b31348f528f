package com.zendatec.heroaut

import androidx.compose.runtime.snapshots.SnapshotStateList

// The append handed to MainScreen: adds one line to the log through logln.
internal class AppendLogLine(
    private val log: SnapshotStateList<String>
) : (String) -> Unit {
    override fun invoke(s: String) = logln(log, s)
}
