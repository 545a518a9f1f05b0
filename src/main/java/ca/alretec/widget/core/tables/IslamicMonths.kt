/*
 * Twelve hijri month names as untyped rows matched by position to columns.
 */
package ca.alretec.widget.core.tables

/** The twelve hijri months, in order, in column order (number, name). */
object IslamicMonths {
    val columns: List<String> = listOf(
        "number", "name",
    )
    /**
     * Numbers run 1 to 12, unlike the 0-based IndianMonths index, so each row's number is its
     * position plus one.
     */
    val rows: List<List<Any?>> = listOf(
        listOf(1, "Muharram"),
        listOf(2, "Safar"),
        listOf(3, "Rabi' al-awwal"),
        listOf(4, "Rabi' al-thani"),
        listOf(5, "Jumada al-awwal"),
        listOf(6, "Jumada al-thani"),
        listOf(7, "Rajab"),
        listOf(8, "Sha'ban"),
        listOf(9, "Ramadan"),
        listOf(10, "Shawwal"),
        listOf(11, "Dhu al-Qa'da"),
        listOf(12, "Dhu al-Hijja"),
    )
}
