/*
 * Holds a fixed table of Samaritan holy days, each row giving its values in `columns` order.
 */
package ca.alretec.widget.core.tables

object SamaritanFestivals {
    val columns = listOf("month", "day", "name", "type", "evening")
    /**
     * Only the row for month 7, day 10 is a fast and has `evening` set to true.
     */
    val rows: List<List<Any?>> = listOf(
        listOf(1, 14, "Passover (the sacrifice)", "feast", false),
        listOf(1, 15, "Unleavened Bread, first day", "feast", false),
        listOf(1, 21, "Unleavened Bread, seventh day", "feast", false),
        listOf(7, 1, "Festival of the seventh month", "feast", false),
        listOf(7, 10, "Day of Atonement", "fast", true),
        listOf(7, 15, "Tabernacles, first day", "feast", false),
        listOf(7, 22, "Eighth Day Assembly", "feast", false),
    )
}
