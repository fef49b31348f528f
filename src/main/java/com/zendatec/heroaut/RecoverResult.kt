/*
 * Immutable data class grouping ten values, with generated equals, hashCode, toString and copy.
 */
package com.zendatec.heroaut

data class RecoverResult(
    val rec: Long,
    val vei: Int,
    val veiDes: String,
    val veiTar: String,
    val aut: Int,
    val autDes: String,
    val pompa: Int,
    val prodotto: String,
    val km: Long,
    val ts: Long
)
