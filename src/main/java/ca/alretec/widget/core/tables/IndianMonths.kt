package ca.alretec.widget.core.tables

/** The twelve Hindu lunar months, in order, in column order (index, name). */
object IndianMonths {
    val columns: List<String> = listOf(
        "index", "name",
    )
    /**
     * index starts at 0, unlike IslamicMonths' number. IndianFestivals' month holds these same
     * values.
     */
    val rows: List<List<Any?>> = listOf(
        listOf(0, "Chaitra"),
        listOf(1, "Vaishakha"),
        listOf(2, "Jyeshtha"),
        listOf(3, "Ashadha"),
        listOf(4, "Shravana"),
        listOf(5, "Bhadrapada"),
        listOf(6, "Ashvin"),
        listOf(7, "Kartika"),
        listOf(8, "Margashirsha"),
        listOf(9, "Pausha"),
        listOf(10, "Magha"),
        listOf(11, "Phalguna"),
    )
}
