/*
 * Hindu lunisolar festivals as untyped rows; each cell lines up by position with a name in
 * columns, so readers index by column and cast.
 */
package ca.alretec.widget.core.tables

/** Hindu lunisolar feasts and notable observances, in column order (month, paksha, tithi, name, type, at). */
object IndianFestivals {
    /**
     * Reordering these names shifts the cell index every reader uses.
     */
    val columns: List<String> = listOf(
        "month", "paksha", "tithi", "name", "type", "at",
    )
    /**
     * Month runs 0 to 11, like IndianMonths' index; paksha is Shukla or Krishna; tithi is 1 to 15;
     * at is sunrise, noon, sunset or midnight.
     */
    val rows: List<List<Any?>> = listOf(
        listOf(0, "Shukla", 1, "Ugadi / Gudi Padwa (Shaka new year)", "feast", "sunrise"),
        listOf(0, "Shukla", 9, "Rama Navami", "feast", "noon"),
        listOf(0, "Shukla", 15, "Hanuman Jayanti", "notable", "sunrise"),
        listOf(1, "Shukla", 3, "Akshaya Tritiya", "notable", "noon"),
        listOf(1, "Shukla", 15, "Buddha Purnima", "feast", "sunrise"),
        listOf(3, "Shukla", 15, "Guru Purnima", "notable", "sunrise"),
        listOf(4, "Shukla", 15, "Raksha Bandhan", "notable", "noon"),
        listOf(4, "Krishna", 8, "Krishna Janmashtami", "feast", "midnight"),
        listOf(5, "Shukla", 4, "Ganesh Chaturthi", "feast", "noon"),
        listOf(6, "Shukla", 1, "Navaratri begins", "feast", "sunrise"),
        listOf(6, "Shukla", 10, "Vijayadashami (Dussehra)", "feast", "noon"),
        listOf(6, "Krishna", 15, "Diwali (Lakshmi Puja)", "feast", "sunset"),
        listOf(10, "Krishna", 14, "Maha Shivaratri", "feast", "midnight"),
        listOf(11, "Shukla", 15, "Holi", "feast", "sunrise"),
    )
}
