/*
 * Immutable vehicle record. If omitted, proMask defaults to 0, and reqTarga and reqKm default to
 * true.
 */
package com.zendatec.heroaut

data class VeicoloInfo(
    val num: Int,
    val descrizione: String,
    val targa: String,
    val abilitato: Boolean,
    val km: Int,
    val proMask: Int = 0,
    val uid: String = "",
    val reqTarga: Boolean = true,
    val reqKm: Boolean = true
)
