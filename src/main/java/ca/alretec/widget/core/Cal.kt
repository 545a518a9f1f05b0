package ca.alretec.widget.core

/**
 * The calendar faces. The ordinal is stored (LUNAR, the default, is 0), so new faces go last.
 * [id] keys Lang's rules and the per-calendar prefs; [label] is "Short (detail)", and callers cut
 * it at " (" for the short name; [ownSet] is the face's own holy days (ALTERAN has none).
 */
enum class Cal(
    val id: String,
    val label: String,
    val ownSet: HolSet?,
    val romanMode: RomanCalendar.Mode? = null,
    val variant: AlteranGlyphs.Variant = AlteranGlyphs.B,
) {
    LUNAR("lunar", "Hebrew (biblical lunar calendar)", HolSet.BIBLICAL),
    RABBINIC("rabbinic", "Jewish (rabbinic calendar)", HolSet.RABBINIC),
    SAMARITAN("samaritan", "Samaritan (Samaritan calendar)", HolSet.SAMARITAN),
    ROMAN_ORIGINAL("romanOriginal", "Roman Original (before Julius Caesar)", HolSet.PAGAN, RomanCalendar.Mode.ORIGINAL),
    ROMAN_JULIAN("romanJulian", "Roman Julian (Julian days, Roman names)", HolSet.PAGAN, RomanCalendar.Mode.JULIAN),
    JULIAN("julian", "Julian (Old Style)", HolSet.ORTHODOX),
    GREGORIAN("gregorian", "Gregorian (civil calendar)", HolSet.CATHOLIC),
    ROMAN_GREGORIAN("romanGregorian", "Roman Gregorian (Gregorian days, Roman names)", HolSet.PAGAN, RomanCalendar.Mode.GREGORIAN),
    PERSIAN("persian", "Persian (Solar Hijri)", HolSet.PERSIAN),
    ISLAMIC("islamic", "Muslim (Hijri)", HolSet.MUSLIM),
    INDIA("india", "Indian (lunisolar)", HolSet.HINDU),
    CHINA("china", "Chinese (lunisolar)", HolSet.CHINESE),
    ALTERAN("alteran", "Alteran (glyph clock)", null),
    ;

    /** The glyph-clock face: it shows the lunar date as glyphs and has no month grid of its own. */
    fun isClock(): Boolean = this == ALTERAN

    companion object {
        /** The order the selectors list the faces in. */
        val listing: List<Cal> = listOf(
            LUNAR, RABBINIC, SAMARITAN, ISLAMIC, JULIAN, GREGORIAN,
            ROMAN_ORIGINAL, ROMAN_JULIAN, ROMAN_GREGORIAN, PERSIAN, INDIA, CHINA, ALTERAN,
        )
    }
}
