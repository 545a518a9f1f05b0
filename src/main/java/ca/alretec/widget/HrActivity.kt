/*
 * Builds the days-off request screen in code: explanatory text, a list of tickable upcoming days,
 * the letter fields and the buttons, all in one scrolling column. The days come from
 * WidgetModel.hrDays for the calendar chosen in the preferences, and the whole-week box rebuilds
 * that list through the local reload function. The boxes field pairs each checkbox with its
 * HrRequest.Day, so days() reads the ticks at the moment of sending. Send saves the name, number
 * and HR address, rewrites the calendar file that HrFileProvider serves, and hands the letter and
 * that file's URI to a share chooser.
 */
package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.EventNames
import ca.alretec.widget.core.HolSet
import ca.alretec.widget.core.HrRequest
import ca.alretec.widget.core.LunarCalendar
import ca.alretec.widget.core.WidgetModel

/**
 * Request days off from your employer: a dated list of the days coming up within the next year
 * from the lists the person follows, optionally with the whole week of Passover and Tabernacles.
 * Then: an attachable calendar file and a request letter, handed over through the share sheet.
 * The app itself sends nothing; nothing leaves the device except what the person chooses to send.
 */
class HrActivity : Activity() {

    private lateinit var prefs: WidgetPrefs
    /**
     * Filled only by reload, which clears it first, so each checkbox on screen has exactly one
     * entry; it stays empty when today's calendar could not be computed.
     */
    private val boxes = ArrayList<Pair<CheckBox, HrRequest.Day>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = WidgetPrefs(this)
        val dp = resources.displayMetrics.density
        val pad = (12 * dp).toInt()
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(sideMargin(), 0, sideMargin(), pad) }
        setContentView(ScrollView(this).apply { addView(col); clipToPadding = false; padForSystemBars(0) })
        col.addView(ScreenBar.view(this, "hr"))

        col.addView(TextView(this).apply { text = "Submit days off to HR"; textSize = 22f })
        col.addView(TextView(this).apply {
            text = "Choose the days you ask to have off. The app writes the letter and a " +
                "calendar file; you send them from your own email."
            textSize = 13f
        })
        col.addView(TextView(this).apply {
            text = "Private: your religion is personal. Nothing leaves this phone until you send it; " +
                "the app itself sends nothing and keeps only your name, number and the HR address, on this phone."
            textSize = 12f
            setTextColor(0xFF8A5A00.toInt())
        })
        col.addView(TextView(this).apply {
            text = "Which days: the Torah names only the first and the seventh day of Unleavened Bread and " +
                "the first and the eighth day of Tabernacles as days without work. Rabbinic Judaism keeps " +
                "the middle days (Chol HaMoed) as half-holidays: some labour is allowed, and Maimonides " +
                "forbids ordinary labour on them; many take the week off when it costs nothing. The Hebrews " +
                "name the 15th and the 22nd. Tick the box if you take the whole week."
            textSize = 12f
        })
        col.addView(TextView(this).apply {
            text = "Large employers and public bodies are expected to do more: in the United States the test " +
                "is whether the cost is substantial in the context of the employer's size and operating cost " +
                "(EEOC, after Groff v. DeJoy, 2023). The law differs elsewhere; this is not legal advice."
            textSize = 12f
        })

        // Whose tradition: the face chosen in the preferences, the lunar calendar by default.
        val cals = Cal.values()
        // A face index outside the Cal values, for instance one past the last, falls back to the
        // lunar calendar instead of failing.
        val face = prefs.face(0); val cal = if (face in cals.indices) cals[face] else Cal.LUNAR
        // Today's calendar, the base for the coming year's days.
        val today = LunarCalendar.compute(prefs.longitude(), prefs.nowMs(), prefs.options().copy(days = 40))
        // Declared before reload so the local function can capture it; it must be assigned before
        // the first reload, or the checkboxes would be recorded in boxes without being shown.
        var boxesHost: LinearLayout? = null
        if (today != null) {
            val ctx = WidgetModel.Ctx(today, prefs.longitude(), prefs.options(), prefs.nowMs(),
                WidgetModel.TimeMode.of(prefs.timeMode), prefs.latitude(), EventNames.ENGLISH,
                prefs.israel, prefs.civicOff, prefs.vancouverOff,
                prefs.romanOriginal, prefs.byzantineOld)
            val whole = CheckBox(this).apply {
                text = "Include the whole week of Passover and Tabernacles (the traditions differ; the Hebrews take the whole week)"
                // Starts ticked for the lunar calendar, and for that calendar the list is built
                // with the whole week whatever the box shows.
                isChecked = cal == Cal.LUNAR; textSize = 13f }
            col.addView(whole)
            // Rebuilds the views and boxes together, and every rebuilt day starts ticked, so
            // toggling the whole-week box undoes any days the person had unticked.
            fun reload() {
                boxesHost?.removeAllViews()
                boxes.clear()
                val sets = prefs.setsPlus(cal)
                // Asks for the days within 365 days for this calendar's sets; the last argument is
                // true when the box is ticked or the calendar is lunar.
                val items = WidgetModel.hrDays(cal, sets, ctx, 365, prefs.ownFollow, whole.isChecked || cal == Cal.LUNAR)
                for (d in items) {
                    val eng = EventNames.display(d.name, d.set, EventNames.ENGLISH)
                    // The original name is added in brackets only when the English display differs
                    // from it, so an unchanged name is not shown twice.
                    val name = if (eng == d.name) eng else "$eng (${d.name})"
                    // Rabbinic and Samaritan days begin at sunset on the evening before the listed day.
                    val evening = when (d.set) {
                        HolSet.RABBINIC, HolSet.SAMARITAN -> "begins at sunset on the evening before"
                        else -> if (d.evening) "begins in the evening of its first day" else ""
                    }
                    val day = HrRequest.Day(name, d.date, d.end, evening)
                    val box = CheckBox(this).apply {
                        // A span reads as start to end only when the end falls after the start; a
                        // one-day observance shows its date alone.
                        val range = if (d.end.isAfter(d.date)) "${d.date} to ${d.end}" else "${d.date}"
                        text = "$range · $name"
                        isChecked = true
                    }
                    boxes += box to day
                    boxesHost?.addView(box)
                }
                if (items.isEmpty()) boxesHost?.addView(TextView(this).apply { text = "Nothing coming up in the lists you ticked." })
            }
            boxesHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            col.addView(boxesHost)
            reload()
            whole.setOnCheckedChangeListener { _, _ -> reload() }
        }

        // The details for the request letter.
        val name = EditText(this).apply { hint = "Your name"; setText(prefs.hrName) }
        val empId = EditText(this).apply { hint = "Employee number (optional)"; setText(prefs.hrId) }
        val email = EditText(this).apply { hint = "HR email address"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; setText(prefs.hrEmail) }
        val work = EditText(this).apply { hint = "Anything you want to add (optional)"; minLines = 3; gravity = Gravity.TOP }
        for (v in listOf(name, empId, email, work)) col.addView(v)

        // Read at call time, so the letter and the file carry the ticks as they stand when Send is
        // pressed.
        fun days(): List<HrRequest.Day> = boxes.filter { it.first.isChecked }.map { it.second }
        // The calendar label is cut at its first " (", so a label like "A (B)" signs the letter as
        // "A", and a label without it is used whole.
        fun letter() = HrRequest.letter(name.text.toString(), empId.text.toString(),
            cal.label.substringBefore(" ("), days(), work.text.toString())

        col.addView(Fit.button(this, "").apply {
            text = "Send"
            setOnClickListener {
                // Remember them, then write the calendar file and hand the whole thing over.
                prefs.hrName = name.text.toString(); prefs.hrId = empId.text.toString()
                prefs.hrEmail = email.text.toString()
                // The same cache file is overwritten on each send and stamped with the time from
                // prefs.nowMs; the provider then serves whatever this write left.
                val f = HrFileProvider.file(this@HrActivity)
                f.writeText(HrRequest.ics(days(), cal.label.substringBefore(" ("), java.time.Instant.ofEpochMilli(prefs.nowMs())))
                // The attachment URI points at HrFileProvider, and the read-grant flag lets the
                // chosen app open it through that provider; EXTRA_EMAIL takes an array, here
                // holding the one address typed.
                val send = Intent(Intent.ACTION_SEND).setType("text/calendar")
                    .putExtra(Intent.EXTRA_EMAIL, arrayOf(email.text.toString()))
                    .putExtra(Intent.EXTRA_SUBJECT, "Request for time off: religious observances")
                    .putExtra(Intent.EXTRA_TEXT, letter())
                    .putExtra(Intent.EXTRA_STREAM, HrFileProvider.uri())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Any failure to start the chooser is caught and reported as a toast, and the
                // screen stays open.
                try { startActivity(Intent.createChooser(send, "Send to HR with")) }
                catch (e: Exception) { Toast.makeText(this@HrActivity, "No email or share app found", Toast.LENGTH_LONG).show() }
            }
        })
        // Link for HR: not built yet; opens the Premium screen marked as coming soon.
        col.addView(Fit.button(this, "").apply {
            text = "Get a link for HR"; isAllCaps = false
            setOnClickListener { startActivity(Intent(this@HrActivity, PremiumActivity::class.java).putExtra("feature", "Link for HR").putExtra("soon", true)) }
        })
        col.addView(TextView(this).apply { text = "If this helped, you can"; textSize = 12f; setTextColor(0xFF666666.toInt()); setPadding(0, pad / 2, 0, 0) })
        col.addView(PaidVersion.donateLink(this, "donate"))
        col.addView(Fit.button(this, "").apply { text = "Done"; setOnClickListener { finish() } })
    }
}
