package com.zendatec.heroaut

/**
 * A private class, so it is visible only in this file.
 */
private data class LcdTheme(val bezel: Long, val top: Long, val bot: Long, val digit: Long)
