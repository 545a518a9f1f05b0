package ca.alretec.widget.core.tables

/**
 * Static table of [month, day, name, type]:
 *  - month is 1..12
 *  - day is a lunar day (day of the lunar month),
 *  - type is one of: feast, notable
 */
internal object ChineseFestivals {
    val columns = listOf("month", "day", "name", "type")
    /**
     * Rows are in month and day order. No two rows share a month and day, so the pair identifies a
     * festival.
     */
    val rows = listOf(
        listOf(1, 1, "Spring Festival", "feast"),
        listOf(1, 15, "Lantern Festival", "feast"),
        listOf(5, 5, "Dragon Boat Festival", "feast"),
        listOf(7, 7, "Qixi Festival", "notable"),
        listOf(7, 15, "Zhongyuan (Ghost) Festival", "notable"),
        listOf(8, 15, "Mid-Autumn Festival", "feast"),
        listOf(9, 9, "Double Ninth Festival", "notable"),
        listOf(12, 8, "Laba Festival", "notable")
    )
}
