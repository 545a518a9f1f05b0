/*
 * Pairs cultures with calendar identifiers as two-string rows, read by column position: culture at
 * 0 and calendar at 1.
 */
package ca.alretec.widget.core.tables

// Cultures and their calendars; a culture may have several calendars.
object Cultures {
    val columns: List<String> = listOf("culture", "calendar")
    /**
     * Culture repeats, with Roman and Alteran having three rows each, so grouping by it yields
     * lists. Each calendar value appears only once, so it can serve as a key.
     */
    val rows: List<List<Any>> = listOf(
        listOf("Hebrew", "lunar"),
        listOf("Jewish", "rabbinic"),
        listOf("Samaritan", "samaritan"),
        listOf("Muslim", "islamic"),
        listOf("Julian", "julian"),
        listOf("Gregorian", "gregorian"),
        listOf("Roman", "romanOriginal"),
        listOf("Roman", "romanJulian"),
        listOf("Roman", "romanGregorian"),
        listOf("Persian", "persian"),
        listOf("Indian", "india"),
        listOf("Chinese", "china"),
        listOf("Maya", "maya"),
        listOf("Alteran", "alteranA"),
        listOf("Alteran", "alteranB"),
        listOf("Alteran", "alteranC")
    )
}
