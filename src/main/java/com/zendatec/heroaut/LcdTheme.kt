package com.zendatec.heroaut

/**
 * Internal: LCD_THEMES in MainActivity.kt is built with it, and Lcd7 reads these four fields.
 */
internal data class LcdTheme(val bezel: Long, val top: Long, val bot: Long, val digit: Long)
