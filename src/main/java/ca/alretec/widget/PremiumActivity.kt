/*
 * Builds, in code, a scrolling one-column screen about the premium version. With no "feature"
 * extra, onCreate hands the column to overview, which lists every entry of ALL. It then shows
 * either a premium user's HR and Support buttons or the purchase, tutorial and donation offers.
 * With a "feature" extra, the screen shows that feature's name and then, depending on the "soon"
 * extra and the name's text, either a not-built-yet note or a benefit list with purchase buttons.
 * A donation link and a Back button follow. Every web link goes through open, which turns a
 * missing handler into a toast.
 */
package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * What the premium version adds. Started with a "feature" extra, it shows that one feature
 * instead (or, with "soon", says that it is not built yet).
 */
class PremiumActivity : Activity() {

    /**
     * Pairs of title and description. overview shows each pair as one paragraph, "title.
     * description", in this order.
     */
    private val ALL = listOf(
        "Your own calendars" to
            "Google Calendar, Microsoft Outlook / Office 365 and Apple Calendar (iCal): their events shown next to the holy days, so that one glance tells you what clashes, and the holy days put into your own calendar with no typing.",
        "Time off from work (HR)" to
            "The days your calendars forbid work on, found for the coming year; the letter to your HR department asking for them as a religious accommodation; a calendar file (.ics) or a link HR can import or subscribe to; your own email app opens with it ready, so you press Send.",
        "Help with HR requests" to
            "Assistance dealing with HR requests for time off: when HR asks for more, or answers no, you are not alone with it (this is practical help, not legal advice).",
        "An hour of free support" to
            "One hour of support with your premium version, for setting it up, your calendars or an HR request.",
        "A support plan, pay as you go" to
            "After that hour, support in blocks of time when you need it: no subscription (see Support)."
    )

    /**
     * Bullets shown on a feature page whose name contains neither "Calendar" nor "Outlook".
     */
    private val BENEFITS_HR = listOf(
        "Finds the days your calendars forbid work on, for the coming year: the sabbaths, the new moons (Hebrew calendar), the yom tov days, Yom Kippur, the Samaritan feasts; the whole week of Passover and Tabernacles if you take it.",
        "Writes the letter to your HR department asking for them, as a religious accommodation.",
        "Makes a calendar file (.ics) with one all-day event for each day, to attach, or gives you a link to it that HR can import or subscribe to, so that it stays current when you change your days.",
        "Opens your own email with the letter ready: you press Send. The app sends nothing itself, and your religion stays private.")

    /**
     * Bullets shown on a feature page whose name contains "Calendar" or "Outlook", matched
     * case-sensitively.
     */
    private val BENEFITS_CAL = listOf(
        "Shows the events of your Google, Microsoft Office 365 / Outlook and Apple calendars next to the holy days, so that one glance tells you what clashes.",
        "Puts the holy days into your own calendar, as events, with no typing.",
        "Works with the calendars already on your phone, with no sign-in.")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is 12 density-independent pixels, in pixels, used as the base gap. At density 2.0
        // it is 24, so pad / 4 is 6 and pad / 2 is 12.
        val pad = (12 * resources.displayMetrics.density).toInt()
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(sideMargin(context), 0, sideMargin(context), pad) }
        // Everything below is added to col, the scroll view's only child, so long texts scroll as
        // one column.
        val sc = ScrollView(this).apply { addView(col); clipToPadding = false }; sc.padForSystemBars(0)
        setContentView(sc)
        val feature = intent?.getStringExtra("feature")
        // The bar gets "premium" only on the overview; a feature page passes an empty string.
        col.addView(ScreenBar.view(this, if (feature == null) "premium" else ""))

        // onCreate returns right after overview, so the trailing donation link and Back button
        // below are built only for feature pages.
        if (feature == null) {
            overview(col, pad)
            return
        }

        col.addView(TextView(this).apply { text = feature; textSize = 22f })
        // With "soon" set, a name containing "link" in any case gets the link note, and any other
        // name gets the calendar-integration note. Neither note shows buttons.
        if (intent?.getBooleanExtra("soon", false) == true && feature.contains("link", true)) {
            col.addView(TextView(this).apply { setPadding(0, pad, 0, 0); text =
                "A link to your calendar file, which HR can import or subscribe to (so that it stays current when you change your days), is part of your premium version and is not built yet. For now, attach the calendar file to your email." })
        } else if (intent?.getBooleanExtra("soon", false) == true) {
            col.addView(TextView(this).apply { setPadding(0, pad, 0, 0); text =
                "Calendar integration is part of your premium version and is not built yet. It will read and write the calendars on the phone (Google, Microsoft Office 365 / Outlook and Apple calendars that are added to it), with no sign-in." })
        } else {
            // Without "soon", the page sells the feature with benefit bullets, pricing, and
            // purchase and tutorial buttons.
            col.addView(TextView(this).apply { setPadding(0, pad, 0, 0); text = "This is a feature of the paid version, glad you're enjoying the free version!" })
            col.addView(TextView(this).apply { text = "What it does for you"; textSize = 16f; setPadding(0, pad, 0, pad / 4) })
            // The match is case-sensitive: "Microsoft Outlook" picks the calendar list, and "Time
            // off from work (HR)" picks the HR list.
            for (b in (if (feature.contains("Calendar") || feature.contains("Outlook")) BENEFITS_CAL else BENEFITS_HR)) {
                col.addView(TextView(this).apply { text = "\u2022 $b"; textSize = 14f; setPadding(0, 0, 0, pad / 4) })
            }
            col.addView(TextView(this).apply { text = "A free tutorial shows it at work."; textSize = 13f; setTextColor(0xFF666666.toInt()) })
            col.addView(TextView(this).apply { setPadding(0, pad / 2, 0, pad / 2); text =
                "One-time fee. No subscription. Permanent support. If you like, spread the payment out, interest free, with monthly payments." })
            // Both URLs come from string resources and go through open, so a device with no
            // handler gets a toast rather than a crash.
            col.addView(Fit.button(this, "").apply { text = "Get premium"; isAllCaps = false; setOnClickListener { open(getString(R.string.upgrade_url)) } })
            col.addView(Fit.button(this, "").apply { text = "Watch the free tutorial"; isAllCaps = false; setOnClickListener { open(getString(R.string.tutorial_url)) } })
        }

        // All three feature-page branches share this ending.
        col.addView(TextView(this).apply { text = "Or, if you would rather:"; textSize = 12f; setTextColor(0xFF666666.toInt()); setPadding(0, pad, 0, 0) })
        col.addView(PaidVersion.donateLink(this, "make a donation"))
        col.addView(Fit.button(this, "").apply { text = "Back"; setOnClickListener { finish() } })
    }

    /** Lists what premium adds, with the ways to get it or, for a premium user, to use it. */
    private fun overview(col: LinearLayout, pad: Int) {
        // The flag is read once, when the views are built, so the shown screen does not change if
        // it flips later.
        val prem = WidgetPrefs(this).premium
        col.addView(TextView(this).apply { text = "Premium"; textSize = 22f })
        col.addView(TextView(this).apply { setPadding(0, pad, 0, pad / 2); text =
            if (prem) "You have the premium version. Thank you."
            else "The free version shows every calendar and holy day, and always will. Premium adds:" })
        for ((t, d) in ALL) {
            col.addView(TextView(this).apply { text = "$t. $d"; textSize = 14f; setPadding(0, 0, 0, pad / 2) })
        }
        // A premium user gets the HR and Support screens instead of the offers, and no donation
        // link.
        if (prem) {
            col.addView(Fit.button(this, "").apply { text = "Submit days off to HR"; isAllCaps = false
                setOnClickListener { startActivity(Intent(this@PremiumActivity, HrActivity::class.java)) } })
            col.addView(Fit.button(this, "").apply { text = "Support"; isAllCaps = false
                setOnClickListener { startActivity(Intent(this@PremiumActivity, SupportActivity::class.java)) } })
        } else {
            col.addView(TextView(this).apply { text = "A free tutorial shows it at work."; textSize = 13f; setTextColor(0xFF666666.toInt()) })
            col.addView(TextView(this).apply { setPadding(0, pad / 2, 0, pad / 2); text =
                "One-time fee. No subscription. Permanent support. If you like, spread the payment out, interest free, with monthly payments." })
            col.addView(Fit.button(this, "").apply { text = "Get premium"; isAllCaps = false
                setOnClickListener { open(getString(R.string.upgrade_url)) } })
            col.addView(Fit.button(this, "").apply { text = "Watch the free tutorial"; isAllCaps = false
                setOnClickListener { open(getString(R.string.tutorial_url)) } })
            col.addView(TextView(this).apply { text = "Or, if you would rather:"; textSize = 12f; setTextColor(0xFF666666.toInt()); setPadding(0, pad, 0, 0) })
            col.addView(PaidVersion.donateLink(this, "make a donation"))
        }
    }

    /**
     * Starts an ACTION_VIEW activity for url. Any exception from startActivity, such as no
     * matching activity, ends in the "No browser found" toast.
     */
    private fun open(url: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (e: Exception) { Toast.makeText(this, "No browser found", Toast.LENGTH_LONG).show() }
    }
}
