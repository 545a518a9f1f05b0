/*
 * Holds fixed-date Christian feasts as a bare table: a list of column names, plus rows whose
 * values follow that order with no types attached. The fourteen west rows come first and the
 * twelve east rows follow, and every row's type is either "feast" or "notable".
 */
package ca.alretec.widget.core.tables

// Christian fixed-date feasts by tradition (west/east), keyed by month and day.
object ChristianFixed {
    /**
     * Rows carry no names, so this order is the only guide to each position: tradition 0, month 1,
     * day 2, name 3, type 4.
     */
    val columns: List<String> = listOf("tradition", "month", "day", "name", "type")
    /**
     * Values are typed Any, so month and day must be cast to Int when read. The same month and day
     * can appear once per tradition with a different name or type. For example, 6/24 is a west
     * "feast" but an east "notable", so a lookup keyed by date alone returns two rows.
     */
    val rows: List<List<Any>> = listOf(
        listOf("west", 1, 1, "Mary, Mother of God", "feast"),
        listOf("west", 1, 6, "Epiphany", "feast"),
        listOf("west", 2, 2, "Presentation of the Lord", "feast"),
        listOf("west", 3, 19, "Saint Joseph", "feast"),
        listOf("west", 3, 25, "Annunciation", "feast"),
        listOf("west", 6, 24, "Nativity of John the Baptist", "feast"),
        listOf("west", 6, 29, "Saints Peter and Paul", "feast"),
        listOf("west", 8, 6, "Transfiguration", "notable"),
        listOf("west", 8, 15, "Assumption of Mary", "feast"),
        listOf("west", 9, 14, "Exaltation of the Holy Cross", "notable"),
        listOf("west", 11, 1, "All Saints", "feast"),
        listOf("west", 11, 2, "All Souls", "notable"),
        listOf("west", 12, 8, "Immaculate Conception", "feast"),
        listOf("west", 12, 25, "Christmas", "feast"),
        listOf("east", 1, 1, "Circumcision of the Lord", "notable"),
        listOf("east", 1, 6, "Theophany", "feast"),
        listOf("east", 2, 2, "Meeting of the Lord", "feast"),
        listOf("east", 3, 25, "Annunciation", "feast"),
        listOf("east", 6, 24, "Nativity of John the Baptist", "notable"),
        listOf("east", 6, 29, "Saints Peter and Paul", "feast"),
        listOf("east", 8, 6, "Transfiguration", "feast"),
        listOf("east", 8, 15, "Dormition of the Theotokos", "feast"),
        listOf("east", 9, 8, "Nativity of the Theotokos", "feast"),
        listOf("east", 9, 14, "Exaltation of the Cross", "feast"),
        listOf("east", 11, 21, "Entry of the Theotokos", "feast"),
        listOf("east", 12, 25, "Nativity of Christ", "feast")
    )
}
