package ca.alretec.widget.core

/** The holy-day sets. [id] is the set's identifier; [label] is what the widget names it. */
enum class HolSet(val id: String, val label: String) {
    BIBLICAL("biblical", "Biblical (Hebrew calendar)"),
    RABBINIC("rabbinic", "Jewish"),
    SAMARITAN("samaritan", "Samaritan"),
    CATHOLIC("catholic", "Roman"),
    ORTHODOX("orthodox", "Byzantine"),
    ANGLICAN("anglican", "Anglican"),
    MUSLIM("muslim", "Muslim"),
    CIVIC(
        "civic",
        "English (the days of England, the United States, Canada and South Africa: tick the days you keep in the Settings)",
    ),
    VANCOUVER(
        "vancouver",
        "Vancouver (a multicultural city: the English days without the bank holidays, with Nowruz, Chinese New Year, Vaisakhi, Diwali and the two Eids: tick the days you keep in the Settings)",
    ),
    CHINESE("chinese", "Chinese"),
    HINDU("hindu", "Hindu"),
    PERSIAN("persian", "Persian"),
    /**
     * short gives "Roman" for this set and for CATHOLIC alike, so only id and label tell the two
     * apart.
     */
    PAGAN("pagan", "Roman (pagan)"),
    ;

    /** The name without the parenthetical. */
    val short: String get() = label.replace(Regex(" \\(.*$"), "")

    /**
     * The listing order differs from the declaration order, with PERSIAN placed before HINDU and
     * CHINESE, so an ordinal is not a listing position.
     */
    companion object {
        /** The order the sets are listed in. */
        val listing: List<HolSet> = listOf(
            BIBLICAL, RABBINIC, SAMARITAN,
            CATHOLIC, ORTHODOX, ANGLICAN,
            MUSLIM,
            CIVIC, VANCOUVER, PERSIAN,
            HINDU, CHINESE,
            PAGAN,
        )
    }
}
