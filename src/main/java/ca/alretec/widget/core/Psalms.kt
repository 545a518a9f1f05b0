package ca.alretec.widget.core

/**
 * Tehillim (Psalms): daily Tehillim cycle, keyed by Hebrew day-of-month.
 */
object Psalms {
    // Day-of-month → "start-end" string.
    private val RANGES = mapOf(
        2 to "1-8", 3 to "9-17", 4 to "18-22", 5 to "23-29", 6 to "30-34",
        7 to "35-39", 9 to "40-45", 10 to "46-51", 11 to "52-58", 12 to "59-66",
        13 to "67-70", 14 to "71-76", 16 to "77-79", 17 to "80-86", 18 to "87-90",
        19 to "91-99", 20 to "100-104", 21 to "105-107", 23 to "108-115",
        24 to "116-118", 25 to "119-122", 26 to "123-135", 27 to "136-142",
        28 to "143-150"
    )

    /** A Song-at-the-Sea style record (song of the day). */
    class Song(val name: String, val ref: String, val he: String)

    private val SEA = Song("The Song of the Sea", "Exodus 15:1–18", "שירת הים")
    private val MOSES = Song("The Song of Moses", "Deuteronomy 32:1–43", "שירת האזינו")

    // Days 1 & 30 = the Song at the Sea (Exodus 15);
    // days 8, 15, 22, 29 = the Song of Moses (Deuteronomy 32). null otherwise.
    private val SONGS = mapOf(
        1 to SEA, 30 to SEA,
        8 to MOSES, 15 to MOSES, 22 to MOSES, 29 to MOSES
    )

    /** Daily range for day-of-month [day], or null if none listed. */
    fun of(day: Int): IntRange? {
        // Days 1, 8, 15, 22, 29 and 30 have no range and return null, because those are exactly
        // the SONGS days.
        val r = RANGES[day] ?: return null
        // Splits on an ASCII hyphen, so "9-17" gives 9..17.
        val p = r.split("-")
        return IntRange(p[0].toInt(), p[1].toInt())
    }

    /** Display text for a tehillim range, e.g. 9-17 → "9–17", 27-27 → "27". */
    fun text(r: IntRange): String =
        if (r.first == r.last) "${r.first}" else "${r.first}–${r.last}"

    /** Song of the day for Hebrew day [day] (1–30), or null if none. */
    fun song(day: Int): Song? = SONGS[day]

    /**
     * Returns the raw "start-end" strings, keyed by day-of-month.
     */
    fun days(): Map<Int, String> = RANGES
}
