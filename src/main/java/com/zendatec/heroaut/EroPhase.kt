/*
 * Declares five phase constants, IDLE, WAITING, EROGATING, DONE and CANCELLED, with no data or
 * behaviour.
 */
package com.zendatec.heroaut

enum class EroPhase { IDLE, WAITING, EROGATING, DONE, CANCELLED }
