/*
 * Groups three flags, the Erogatore and VeicoloInfo lists and a string map into one immutable
 * value, and modalitaTrac defaults to false.
 */
package com.zendatec.heroaut

data class SyncData(
    val ab:  Boolean,
    val tar: Boolean,
    val rkm: Boolean,
    val modalitaTrac: Boolean = false,
    val erogatori: List<Erogatore>,
    val keys: Map<String, String>,
    val veicoli: List<VeicoloInfo>
)
