/*
 * Builds the About screen in code as a scrolling vertical column. The column holds a screen bar, a
 * heading, three bold-headed text sections, a note with Donate, Get premium and Send feedback
 * buttons, and a monospace diagnostics block. The diagnostics read WidgetPrefs, compute the
 * current lunar date with LunarCalendar, and render the widget's view model for the chosen face.
 * They are built once, when the screen is created. Any exception while building them becomes a
 * single "(unavailable: …)" line instead of ending the screen.
 */
package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.LunarCalendar
import java.time.ZoneId

/** What the app is, and the home of Donate / Get premium / Send feedback. */
class AboutActivity : Activity() {

    // diagnostics of what the widget computes from: the moment and zone, the
    // location, the current lunar day and its civil date, and the text it renders.
    private fun diagnostics(): String {
        return try {
            val p = WidgetPrefs(this)
            val cals = Cal.values(); val face = p.face(0)
            // A stored face index outside the Cal values falls back to LUNAR; for example, a
            // stored 7 with only five values gives LUNAR.
            val cal = if (face >= 0 && face < cals.size) cals[face] else Cal.LUNAR
            val now = p.nowMs(); val lon = p.longitude(); val lat = p.latitude()
            val zone = ZoneId.systemDefault()
            val s = LunarCalendar.compute(lon, now, p.options().copy(count = 12))
            val sb = StringBuilder()
            // The version line is optional; a failed package lookup is swallowed so the remaining
            // lines still print.
            try {
                val pi = packageManager.getPackageInfo(packageName, 0)
                sb.append("app: ${pi.versionName} (code ${pi.longVersionCode})\n")
            } catch (_: Exception) {}
            // Prints the same instant as local time in the system zone and as UTC, so a wrong zone
            // shows up as a mismatch.
            sb.append("time: ").append(java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDateTime())
              .append("  zone ").append(zone).append("  utc ")
              .append(java.time.Instant.ofEpochMilli(now)).append("\n")
            // A nonzero chosenMs marks a pinned moment; zero means none, and the line is left out.
            if (p.chosenMs != 0L) sb.append("MOMENT PINNED ON THE SKY SCREEN: ")
                .append(java.time.Instant.ofEpochMilli(p.chosenMs)).append("\n")
            sb.append("longitude ").append(lon).append(" (").append(p.longitudeSource())
              .append(")  latitude ").append(lat).append("\n")
            sb.append("face ").append(cal).append("  sets ")
              .append(p.setsPlus(cal).joinToString(",") { it.id }).append("\n")
            // A null result from compute leaves out both the lunar day line and the rendered
            // widget text.
            if (s == null) sb.append("no lunar date\n") else {
                sb.append("lunar day ").append(s.monthNum).append("/").append(s.dayOfMonth)
                  .append("  its civil date ").append(s.gregorianDate)
                  .append("  today: ").append(s.todayHoliday?.name ?: "-").append("\n")
                // The context gets the stored options from options() as they are, while s was
                // computed from a copy whose count is 12.
                val v = ca.alretec.widget.core.WidgetModel.view(cal, p.setsPlus(cal),
                    ca.alretec.widget.core.WidgetModel.Ctx(s, lon, p.options(), now,
                        ca.alretec.widget.core.WidgetModel.TimeMode.of(p.timeMode),
                        lat, p.nameModeWidget, p.israel, p.civicOff, p.vancouverOff,
                        p.romanOriginal, p.byzantineOld), 3, 180L, p.ownFollow, true)
                sb.append("top: ").append(v.top).append(" | ").append(v.top2)
                  .append("\ncue ").append(v.cue).append("\n")
                // Each rendered line is indented two spaces beneath the top and cue lines.
                for (l in v.lines) sb.append("  ").append(l.text).append("\n")
            }
            sb.toString()
        } catch (e: Exception) {
            "(unavailable: $e)"
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Twelve density-independent units in pixels; at density 2.0 this gives 24 px. Halves of
        // it space the section headings.
        val pad = (12 * resources.displayMetrics.density).toInt()
        val col = LinearLayout(this); col.orientation = LinearLayout.VERTICAL
        // Only the bottom gets pad; the sides use the shared sideMargin so this screen lines up
        // with the others.
        col.setPadding(sideMargin(this), 0, sideMargin(this), pad)
        val scroll = ScrollView(this); scroll.addView(col)
        // clipToPadding=false so content scrolls under the system-bar padding.
        scroll.clipToPadding = false
        scroll.padForSystemBars(0)
        setContentView(scroll)
        col.addView(ScreenBar.view(this, "about"))

        val head = TextView(this); head.text = "About Moonday"; head.textSize = 22f
        col.addView(head)

        val sections = listOf(
            "Who" to "Written by Sam Carter, one person, on his own.",
            "Why" to "To keep the days as the moon and the stars give them: the " +
                "biblical calendar of the new moons and the sabbaths, beside the " +
                "Jewish, Samaritan, Muslim, Julian, Indian, Chinese, Persian and " +
                "Maya calendars people keep, with the sky that marks them and the " +
                "Bible readings of each.  Everything is worked out on the phone " +
                "from the sky; nothing about you leaves it.",
            "When" to "I began researching it in 2003 and implementing it in 2008; now here it is, in 2026.  " +
                "It goes on changing; tell me what is wrong or missing in Feedback.")
        // Each pair becomes a bold 16sp heading with half a pad above it, followed by a 14sp body.
        for ((h, t) in sections) {
            val hd = TextView(this); hd.text = h; hd.textSize = 16f
            hd.setTypeface(hd.typeface, Typeface.BOLD)
            hd.setPadding(0, pad / 2, 0, 0); col.addView(hd)
            val tx = TextView(this); tx.text = t; tx.textSize = 14f
            col.addView(tx)
        }

        // free with Donate, or Get premium.
        val gift = TextView(this)
        gift.setPadding(0, pad, 0, pad / 2); gift.textSize = 13f
        gift.setTextColor(0xFF888888.toInt())
        gift.text = "Moonday is free.  If it helps you, donate; or get the premium " +
            "version, which pays for it: your own calendars (Google, Office 365, " +
            "Apple) and the letter to HR asking for your days off."
        col.addView(gift)
        val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
        val donate = android.widget.Button(this); donate.text = "Donate"
        donate.isAllCaps = false
        // The click is passed on to the view from PaidVersion.donateLink by calling its
        // performClick, so the donation handling stays in that view.
        donate.setOnClickListener { PaidVersion.donateLink(this).performClick() }
        // A zero width with weight 1 on all three buttons splits the row into equal thirds.
        row.addView(donate, LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val premium = android.widget.Button(this); premium.text = "Get premium"
        premium.isAllCaps = false
        premium.setOnClickListener { startActivity(Intent(this, PremiumActivity::class.java)) }
        row.addView(premium, LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val fb = android.widget.Button(this); fb.text = "Send feedback"
        fb.isAllCaps = false
        fb.setOnClickListener { startActivity(Intent(this, FeedbackActivity::class.java)) }
        row.addView(fb, LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(row)

        val dbg = TextView(this)
        dbg.text = "What the widget sees now"; dbg.textSize = 16f
        dbg.setTypeface(dbg.typeface, Typeface.BOLD)
        dbg.setPadding(0, pad, 0, 0); col.addView(dbg)
        val dtxt = TextView(this); dtxt.textSize = 11f; dtxt.typeface = Typeface.MONOSPACE
        // The diagnostics are computed only here, so the text does not refresh while the screen
        // stays open.
        dtxt.text = diagnostics()
        col.addView(dtxt)
    }
}
