/*
 * Shows a help screen on the ways the clock counts hours. onCreate builds a vertical column inside
 * a ScrollView, makes the scroll view the content, then fills the column from TEXT. Each TEXT pair
 * becomes a bold heading and a plain paragraph, in list order, between a title and a Done button
 * that finishes the activity. The strings are set as they stand, with no translation lookup or
 * text-direction call.
 */
package ca.alretec.widget

// "Hours: how they work, where they come from": a scrolled column of
// headed paragraphs, one per way of counting the hours, and a Done button.
class HoursHelpActivity : android.app.Activity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // One spacing unit in pixels, 12 dp times the screen density. At density 2.0 it is 24 px,
        // so each heading gets 12 px above it, and the title, the button margin and the column's
        // bottom padding get 24 px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        // The side padding comes from sideMargin and the top is left at zero. The title's own top
        // padding supplies the space at the head of the column.
        val col = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val p = sideMargin(this@HoursHelpActivity); setPadding(p, 0, p, pad) }
        val scroll = android.widget.ScrollView(this).apply {
            // With clipToPadding off, the column can draw into the ScrollView's padding while it
            // scrolls instead of being cut at the padded edge.
            addView(col); clipToPadding = false }
        scroll.padForSystemBars(0)
        setContentView(scroll)
        // Adds one TextView to the column. A null top leaves the TextView's own padding untouched.
        // Any number replaces all four sides, with zero on every side but the top.
        fun tv(s: String, size: Float, bold: Boolean, top: Int?) {
            col.addView(android.widget.TextView(this).apply {
                text = s; textSize = size
                if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
                if (top != null) setPadding(0, top, 0, 0) })
        }
        // The title is large but not bold, which sets it apart from the bold section headings
        // below.
        tv("Hours: how they work, where they come from", 20f, false, pad)
        // Each pair gives a 16 sp bold heading with half a unit above it, then a 14 sp paragraph
        // right under it. The order of TEXT is therefore the order on screen, and a new pair needs
        // no change here.
        for ((h, t) in TEXT) { tv(h, 16f, true, pad / 2); tv(t, 14f, false, null) }
        // The button fills the width and sits a full unit below the last paragraph. With isAllCaps
        // off, the label keeps its case instead of being upper-cased by the button style.
        col.addView(android.widget.Button(this).apply {
            text = "Done"
            // finish ends this activity; nothing is saved or returned.
            isAllCaps = false; setOnClickListener { finish() } },
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = pad })
    }

    companion object {
        /**
         * Six ordered pairs of heading and paragraph: the first string is shown bold and the
         * second as its body. The figures inside the paragraphs, such as 15 degrees to an hour, 0
         * to 23 from sunset or the 56-degree latitude, are plain prose, and nothing in this file
         * checks them against any computed value.
         */
        val TEXT: List<Pair<String, String>> = listOf(
            "Hebrew" to ("Twelve hours of the day and twelve of the " +
                "night, equal hours (the sky clock is equinoctial: 24 " +
                "equal hours of 15 degrees), numbered 1 to 12 from " +
                "6 am to 6 pm and from 6 pm to 6 am, so that 6 is " +
                "noon and midnight.  The Bible counts the day in " +
                "hours, watches and the turning of the sun (John " +
                "11:9: \"Are there not twelve hours in the day?\"); " +
                "the biblical day begins at evening.  Under the " +
                "clock the local time is the hours and minutes " +
                "completed in the day or in the night (af: before " +
                "the horizon, pf: after it).  This is the default."),
            "Jewish" to ("The Jewish stretchy hours, the hours of the " +
                "Talmud and of halacha (the sha'ot zmaniyot, the " +
                "proportional or seasonal hours).  The day is twenty-" +
                "four hours, twelve of the night and twelve of the " +
                "day: Maimonides (Laws of the Sanctification of the " +
                "Month 6:2) says \"day and night are twenty-four hours " +
                "at all times\" and counts the molad in hours after " +
                "nightfall or after sunrise; the Talmud says \"there are " +
                "twelve hours in the day\" (Avodah Zarah 3b) and reasons " +
                "about the night in hours, three watches of four hours " +
                "or four of three (Berakhot 3a); the Shulchan Aruch " +
                "fixes the times of prayer in these hours (Orach " +
                "Chayim 58:1: the Shema until three hours, a quarter " +
                "of the day; 89:1: the Amidah until four, a third; and " +
                "the Rema at 233:1: \"even if the day is long we " +
                "measure twelve hours, and they are called sha'ot " +
                "zmaniyot\"), and the night in watches (Orach Chayim " +
                "1:2: a third, two thirds, the end of the night).  " +
                "Each hour is a twelfth of the day or of the night, " +
                "so it stretches and shrinks with the seasons (an " +
                "equinox hour is 60 minutes).  The clock counts them " +
                "0 to 23 from sunset, the night first (the Jewish " +
                "day begins at nightfall), then the day from sunrise: " +
                "at sunrise it is 12:00, at sunset 0:00 again; the " +
                "sunrise and sunset are those of your place (the " +
                "latitude held at 56 degrees north or south, the " +
                "Antonine Wall, the farthest north the Roman Empire " +
                "held, so there is always a sunset)."),
            "AM/PM" to ("The twelve-hour clock from midnight: 12 at " +
                "midnight, 1 to 11, 12 at noon, 1 to 11 again.  AM " +
                "and PM are the Latin ante meridiem and post meridiem, " +
                "before and after the sun crosses the meridian (noon)." +
                "  The Romans themselves kept unequal hours (the day " +
                "and the night each cut in twelve); the equal hours " +
                "of the modern clock came from the Greek astronomers " +
                "and the mechanical clocks of the Middle Ages.  Here " +
                "the local time shows the numbers only."),
            "Military" to ("The twenty-four-hour clock from midnight, " +
                "0 to 23, the hour of the day as one number.  It was " +
                "taken up for the railways of the 19th century " +
                "(Italy, 1893) and by the armies and navies (the US " +
                "Navy in 1920), where \"five past one\" and \"five " +
                "past thirteen hundred\" must not be confused."),
            "The watches" to ("The night is divided into three watches " +
                "of four hours in the Hebrew Bible (Lamentations " +
                "2:19, Judges 7:19) and four of three hours in the " +
                "Roman time of the New Testament (Mark 13:35); the " +
                "outer arcs of the clock show them (Settings: Sky: " +
                "the watches)."),
            "The places" to ("The words Local time at the bottom of " +
                "the clock go round the places: Local (your place, " +
                "guessed from the time zone, or Jerusalem if there " +
                "is no time zone), Jerusalem, Gerizim, Mecca and " +
                "Baghdad, and back to Local; the stars, the hours " +
                "and the sunset are those of the place."))
    }
}
