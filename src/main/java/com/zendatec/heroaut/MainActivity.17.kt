package com.zendatec.heroaut

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Builds the three display labels for the selected period (week, month, year or day) from a timestamp.
// ============================================================
// UTIL
// ============================================================

/**
 * Restituisce Triple(pageKey, label principale, label secondario)
 * - periodo 0 (giorno): pageKey="dd/MM/yy", principale=data, secondario=giorno settimana abbreviato
 * - periodo 1 (settimana): pageKey="yyyy-WNN", principale="dd/MM - dd/MM", secondario=""
 * - periodo 2 (mese): pageKey="yyyy-MM", principale="anno mese", secondario=""
 * - periodo 3 (anno): pageKey="yyyy", principale="yyyy", secondario=""
 */
private fun erogazioniPageInfo(periodo: Int, ts: Long): Triple<String, String, String> {
    val cal = Calendar.getInstance(Locale.ITALY).also { it.timeInMillis = ts }
    return when (periodo) {
        1 -> { // settimana
            val cal2 = Calendar.getInstance(Locale.ITALY).also { it.timeInMillis = ts; it.firstDayOfWeek = Calendar.MONDAY }
            val wk = cal2.get(Calendar.WEEK_OF_YEAR)
            val yr = cal2.get(Calendar.YEAR)
            // Week number and year are read before this set moves the date, which can shift it
            // back into the previous month or year; a Sunday goes back six days to its Monday
            // because the week starts on Monday.
            cal2.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            val sdf = java.text.SimpleDateFormat("dd/MM", Locale.ITALY)
            val lun = sdf.format(cal2.time)
            // Adding six days gives Sunday, which can fall in the next month, e.g. 29/01 → 04/02.
            cal2.add(Calendar.DAY_OF_MONTH, 6)
            val dom = sdf.format(cal2.time)
            // The week number is not zero-padded, e.g. "2024-W5".
            Triple("$yr-W$wk", "$lun - $dom", "")
        }
        2 -> { // mese
            val mese = java.text.SimpleDateFormat("yyyy MMMM", Locale.ITALY).format(cal.time)
            Triple(java.text.SimpleDateFormat("yyyy-MM", Locale.ITALY).format(cal.time), mese, "")
        }
        3 -> { // anno
            val yr = java.text.SimpleDateFormat("yyyy", Locale.ITALY).format(cal.time)
            Triple(yr, yr, "")
        }
        else -> { // giorno (default)
            val data = java.text.SimpleDateFormat("dd/MM/yy", Locale.ITALY).format(cal.time)
            // "lunedì" becomes "Lun".
            val gs = java.text.SimpleDateFormat("EEEE", Locale.ITALY).format(cal.time).take(3)
                .replaceFirstChar { c -> c.uppercase() }
            Triple(data, data, gs)
        }
    }
}
