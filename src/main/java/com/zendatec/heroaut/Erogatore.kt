/*
 * Holds one Erogatore's id, prodotto, pump number and online flag, with prodCod defaulting to 0
 * when not given.
 */
package com.zendatec.heroaut

data class Erogatore(val id: String, val prodotto: String, val pompa: Int, val online: Boolean, val prodCod: Int = 0)
