/*
 * Immutable record of one Erogazione: rec, timestamp, dataora, vehicle, driver, product, km and
 * litres, with impianto and pompa defaulting to 0.
 */
package com.zendatec.heroaut

data class Erogazione(
    val rec: Long,
    val ts: Long,
    val dataora: String,
    val veicoloDes: String,
    val veicoloTar: String,
    val autistaDes: String,
    val prodotto: String,
    val km: Long,
    val litri: Double,
    val impianto: Int = 0,
    val pompa: Int = 0,
)
