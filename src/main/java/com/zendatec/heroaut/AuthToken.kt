/*
 * Immutable value holding erogatore, veicolo, an exp number and a sig string.
 */
package com.zendatec.heroaut

data class AuthToken(
    val erogatore: String,
    val veicolo: String,
    val exp: Long,
    val sig: String,
)
