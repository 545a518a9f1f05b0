package ca.alretec.widget.core

import java.time.LocalDate

/**
 * Year count since 14 May 1948.
 */
object ReturnYears {
    private val START = LocalDate.of(1948, 5, 14)
    /** Year number counted from START, or null for dates before START. Each year begins on 14 May. */
    fun of(d: LocalDate): Int? {
        if (d.isBefore(START)) return null
        val anniversaryThisYear = LocalDate.of(d.year, 5, 14)
        // For example, a 2024 date before 14 May gives 76, and one on or after it gives 77.
        return (d.year - START.year) + if (!d.isBefore(anniversaryThisYear)) 1 else 0
    }
    /** Short label, e.g. "76 AR", or "1920 CE" for dates before START */
    fun label(d: LocalDate): String = of(d)?.let { "$it AR" } ?: "${d.year} CE"
}
