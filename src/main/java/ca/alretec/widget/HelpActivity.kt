/*
 * Builds a scrolling help page in code: a vertical column inside a ScrollView, filled in order
 * with a screen bar, a title, headings, body texts and colour swatches. Each text goes through
 * Lang.text under the "help" section with a key and its English wording, and each heading and body
 * is passed to Lang.applyDirection. The page ends with the app version, a note shown only for
 * languages other than English, a donate link, and buttons that open FeedbackActivity or close the
 * screen.
 */
package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Help screen explaining the widget and the app. */
class HelpActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Sizes are given in dp and multiplied by the display density; pad is 12 dp, used below
        // the column and around each heading.
        val dp = resources.displayMetrics.density
        val pad = (12 * dp).toInt()
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            // Both sides use sideMargin, the top has no padding and the bottom has pad.
            setPadding(sideMargin(this@HelpActivity), 0, sideMargin(this@HelpActivity), pad) }
        // With clipToPadding off, content is still drawn inside the scroll view's padding as it
        // scrolls, instead of being cut off at the padding edge.
        val scroll = ScrollView(this).apply { addView(col); clipToPadding = false }
        // padForSystemBars is called with bottom = 0 before the view is set as content.
        padForSystemBars(scroll, bottom = 0)
        setContentView(scroll)
        col.addView(ScreenBar.view(this, "help"))
        col.addView(TextView(this).apply { text = "Help"; textSize = 22f })

        // head and body append to col, so the order of the calls below is the order on screen; a
        // heading gets pad above it and a quarter of pad below.
        fun head(t: String) { col.addView(TextView(this).apply { text = t; textSize = 16f
            setPadding(0, pad, 0, pad / 4); Lang.applyDirection(this@HelpActivity, this) }) }
        fun body(t: String) { col.addView(TextView(this).apply { text = t; textSize = 13f
            Lang.applyDirection(this@HelpActivity, this) }) }

        // Looks up key k in the "help" section, passing en as the English wording.
        fun L(k: String, en: String) = Lang.text(this, "help", k, en)

        head(L("widget_h", "The widget"))
        body(L("widget_p", "Tap its top line: the next calendar (Hebrew, Jewish, Samaritan, Muslim, Julian, Indian, Chinese, Alteran). Tap the rest: the full list of coming events. Touch and hold: the launcher's menu, whose Widget settings choose the calendar, the holy days and the names. Resize it to two rows for more room."))

        head(L("colour_h", "The colour of the top line"))
        // Adds one row: a 46 by 18 dp chip with 5 dp corners and an 8 dp end margin, then "name ·
        // what". When split is true, color is ignored and the chip is a top-to-bottom gradient of
        // two dark stops then two amber stops; GradientDrawable spaces the four colours evenly, so
        // the top third is dark, the middle third blends and the bottom third is amber.
        fun swatch(color: Int, name: String, what: String, split: Boolean = false) {
            col.addView(android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(0, (4*dp).toInt(), 0, (4*dp).toInt())
                addView(View(this@HelpActivity).apply { layoutParams = android.widget.LinearLayout.LayoutParams((46*dp).toInt(), (18*dp).toInt()).apply { marginEnd = (8*dp).toInt() }; background = if (split) android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.rgb(39, 10, 37), Color.rgb(39, 10, 37), Color.rgb(184, 134, 11), Color.rgb(184, 134, 11))).apply { cornerRadius = 5*dp } else android.graphics.drawable.GradientDrawable().apply { setColor(color); cornerRadius = 5*dp } })
                addView(TextView(this@HelpActivity).apply { text = "$name · $what"; textSize = 13f })
            })
        }
        swatch(Color.rgb(184, 134, 11), L("amber_n", "Amber"), L("amber_w", "the day before a special day"))
        // 0 is passed as color because the split chip draws only its gradient.
        swatch(0, L("darkamber_n", "Dark over amber"), L("darkamber_w", "the day before a fast that begins at sunset or in the evening: the dark part is the share of the day after dark"), split = true)
        swatch(Color.rgb(150, 60, 140), L("mauve_n", "Mauve"), L("mauve_w", "a holy day"))
        swatch(Color.rgb(39, 10, 37), L("black_n", "Almost black"), L("black_w", "a fast day"))
        body(L("nocolour", "No colour: an ordinary day."))

        head(L("lines_h", "The two lines under it"))
        body(L("lines_p", "The nearest two of the coming sabbath, new moon and other event, in date order. On the right: the days until it (7d), then on the day before the hours (10h), then the minutes (5m)."))

        head(L("top_h", "The top line"))
        body(L("top_p", "MM/DD/YYYY and the era in the calendar's own count, then the month, then today's event. The Samaritan month is a number; beside it stands the Muslim month it falls in, as in the Samaritan calendar app. Names can be English, Latin letters or the original alphabet (Settings, Names)."))

        head(L("menus_h", "The menu boxes"))
        body(L("menus_p", "Under the row of buttons: Calendar chooses the calendar, Events whose holy days are listed, Readings which weekly reading is shown, Language the language of the words of the app (it follows the calendar until you choose another, so a reader of Hindi can have the Persian holidays explained in Hindi). The narrow box at the end of the row chooses the form of the words: Native (the language's own alphabet), Transliteration (Latin letters) or Translation (English). Tap a box to open its list."))

        head(L("reader_h", "Reading the verses"))
        body(L("reader_p", "Tap the psalms line or the reading line of a day to read the verses as full-screen text in English, Hebrew, Greek or Latin (the Samaritan Pentateuch in Samaritan letters for the Torah). The line at the top takes several passages at once, for example Genesis 1:1-3; Psalms 23. The King James Version fixes the numbering: a chapter and verse chosen in one language is carried to the others through it. The License button shows where each text comes from. Pinch to change the size of the letters."))

        head(L("app_h", "In the app"))
        body(L("app_p", "Touch and hold a day in a calendar view: the widget shows it as if it were today (a red button clears it). Swipe either way on the events page to write a note. Pinch to change the text size. Settings has the holy days, the places and the names; Send feedback reaches the authors; on a day, Report this day sends what the screen shows. Submit days off to HR (in the row of buttons on every screen, and at the top of the events page) writes the letter and a calendar file that ask your employer for your religious days off; you send them from your own email."))
        head(L("about_h", "About"))
        // If the package info lookup throws, the version shows as "?".
        val ver = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { "?" }
        body("Moonday, version $ver. Made by one person; if it helps you:")
        // The note on translations appears only when the current language is not "en".
        if (Lang.current(this) != "en") body(L("machine", "The words of the app in languages other than English are machine translations (by Claude) that have not yet been checked by a native reader; corrections are welcome (Send feedback)."))
        col.addView(PaidVersion.donateLink(this, "Donate"))
        // Fit.button gets an empty label and its text is set afterwards; Send feedback starts
        // FeedbackActivity, while Done finishes this activity.
        col.addView(Fit.button(this, "").apply { text = "Send feedback"; setOnClickListener { startActivity(Intent(this@HelpActivity, FeedbackActivity::class.java)) } })
        col.addView(Fit.button(this, "").apply { text = "Done"; setOnClickListener { finish() } })
    }
}
