package ca.alretec.widget.core.tables

// Vancouver civic days off, by name only (no dates).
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
