/*
 * Hijri feasts and observances as untyped rows matched by position to columns, each fixed by a
 * month and day.
 */
package ca.alretec.widget.core.tables

/** Fixed festivals and observances on the hijri calendar, in column order (month, day, name, type). */
object IslamicFestivals {
    val columns: List<String> = listOf(
        "month", "day", "name", "type",
    )
    /**
     * Month is 1-based like IslamicMonths' number, and a month may repeat, as 12 with days 9 and
     * 10.
     */
    val rows: List<List<Any?>> = listOf(
        listOf(1, 1, "Islamic New Year", "feast"),
        listOf(1, 10, "Ashura", "notable"),
        listOf(3, 12, "Mawlid (the Prophet's birthday)", "feast"),
        listOf(7, 27, "Isra and Mi'raj", "notable"),
        listOf(8, 15, "Mid-Sha'ban", "notable"),
        listOf(9, 1, "Ramadan begins", "feast"),
        listOf(9, 27, "Laylat al-Qadr (27th, by tradition)", "notable"),
        listOf(10, 1, "Eid al-Fitr", "feast"),
        listOf(12, 9, "Day of Arafah", "feast"),
        listOf(12, 10, "Eid al-Adha", "feast"),
    )
}
