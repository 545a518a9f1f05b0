package ca.alretec.widget.core.tables

// The civic rows left out of the Vancouver set (CivicHolidays.VANCOUVER_OFF), by name only (no dates).
object CivicVancouverOff {
    val columns: List<String> = listOf("name")
    /**
     * Each row is a one-item list, keeping the List<List<Any>> shape of the other tables.
     */
    val rows: List<List<Any>> = listOf(
        listOf("Early May bank holiday"),
        listOf("Spring bank holiday"),
        listOf("Summer bank holiday"),
        listOf("Martin Luther King Jr. Day"),
        listOf("Presidents' Day")
    )
}
