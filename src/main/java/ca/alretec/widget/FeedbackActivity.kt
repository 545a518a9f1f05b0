/*
 * Builds a feedback form entirely in code, turns the chosen category, message, reply address and
 * optional diagnostics into one text body with FeedbackText.compose, and hands it to an email or
 * share app through an intent. The prefs field must be set at the start of onCreate, because both
 * the on-screen details preview and the Send handler call diagnostics(), which reads it. The local
 * attach flag is shared by the checkbox listener and the Send click. The screenText extension
 * collects the visible texts of any view tree.
 */
package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import ca.alretec.widget.core.FeedbackText

import java.util.Date
import java.util.Locale

/**
 * Feedback and bug reports: picks a category, takes a message and an optional
 * reply address, optionally attaches device and settings details, and hands
 * the report to an email or share app.
 */
class FeedbackActivity : Activity() {

    /**
     * Assigned first in onCreate; diagnostics() would throw if it ran before that assignment.
     */
    private lateinit var prefs: WidgetPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = WidgetPrefs(this)
        val d = resources.displayMetrics.density
        // Twelve density-independent pixels in raw pixels, for example 24 at density 2.0; used
        // only as the column's bottom padding.
        val pad = (12 * d).toInt()
        // text of the screen the user came from, if any
        val context = intent?.getStringExtra("context") ?: ""

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(sideMargin(this@FeedbackActivity), 0, sideMargin(this@FeedbackActivity), pad)
        }
        setContentView(ScrollView(this).apply {
            addView(col)
            clipToPadding = false
            padForSystemBars(0)
        })
        col.addView(ScreenBar.view(this, "feedback"))

        col.addView(TextView(this).apply { text = "Send feedback"; textSize = 22f })
        col.addView(TextView(this).apply {
            text = "To the authors: what is wrong, what you would like, or a date " +
                "you know is different."
            textSize = 13f
        })

        val cats = FeedbackText.CATEGORIES
        val group = RadioGroup(this)
        val start = intent?.getStringExtra("cat") ?: "bug"
        // radio ids are 9800 + the category's index
        cats.forEachIndexed { i, c ->
            group.addView(RadioButton(this).apply {
                id = 9800 + i
                text = c.second
            })
        }
        // An unknown or missing start category makes indexOfFirst return -1, which coerceAtLeast
        // turns into 0, so the first category is checked with id 9800.
        group.check(9800 + cats.indexOfFirst { it.first == start }.coerceAtLeast(0))
        col.addView(group)

        val message = EditText(this).apply {
            hint = "Your message"
            minLines = 5
            gravity = Gravity.TOP
        }
        col.addView(message)

        val replyTo = EditText(this).apply {
            hint = "Your email, if you want an answer (optional)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        col.addView(replyTo)

        val details = TextView(this).apply {
            text = details(context)
            textSize = 11f
        }
        // Starts true to match the checkbox's initial state; the Send handler reads whichever
        // value the listener last wrote.
        var attach = true
        col.addView(CheckBox(this).apply {
            text = "Attach these details (they help find the problem; nothing else is sent)"
            isChecked = true
            setOnCheckedChangeListener { _, on ->
                attach = on
                // GONE also frees the preview's space, so the layout matches what will be sent.
                details.visibility = if (on) View.VISIBLE else View.GONE
            }
        })
        col.addView(details)

        col.addView(Fit.button(this, "").apply {
            text = "Send"
            setOnClickListener {
                // Subtracting 9800 recovers the list index (id 9802 gives index 2), and coerceIn
                // keeps the result inside the list.
                val cat = cats[(group.checkedRadioButtonId - 9800).coerceIn(0, cats.size - 1)].first
                // diagnostics() is computed again at send time, so it reflects the current prefs,
                // while the preview text was fixed in onCreate.
                val body = FeedbackText.compose(
                    cat, message.text.toString(), replyTo.text.toString(),
                    attach, diagnostics(), context)
                val address = getString(R.string.feedback_email)
                // SENDTO with a mailto: URI limits the targets to email apps; without an address,
                // a plain-text SEND can go to any share target.
                val intent = if (address.isNotBlank()) {
                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                        .putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
                } else Intent(Intent.ACTION_SEND).setType("text/plain")
                intent.putExtra(Intent.EXTRA_SUBJECT, "Moonday: " + FeedbackText.label(cat))
                    .putExtra(Intent.EXTRA_TEXT, body)
                try {
                    // without a configured address, let the user pick the app
                    startActivity(if (address.isNotBlank()) intent
                        else Intent.createChooser(intent, "Send feedback with"))
                    // The form closes only after an app was started; if startActivity throws, the
                    // screen stays open and the typed message is kept.
                    finish()
                } catch (e: Exception) {
                    Toast.makeText(this@FeedbackActivity, "No email or share app found", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /** The details shown on screen: the diagnostics plus a note when screen text is attached. */
    private fun details(context: String): String =
        diagnostics() + if (context.isNotBlank()) "\n\n[and the text of the screen you came from]" else ""

    /**
     * What goes into a report: app and device versions, display and name
     * settings, the place, and the moment the widget was showing.
     */
    private fun diagnostics(): String {
        val version = try {
            // Any failure to read package info falls back to "?" rather than aborting the report.
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) { "?" }
        val lon = prefs.longitude()
        val lat = prefs.latitude()
        return buildString {
            appendLine("Moonday $version on ${Build.MANUFACTURER} ${Build.MODEL}, " +
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("Text scale ${resources.configuration.fontScale}, " +
                "density ${resources.displayMetrics.density}, app zoom ${prefs.zoom}")
            appendLine("Names widget/full ${prefs.nameModeWidget}/${prefs.nameModeFull}, " +
                "clock ${if (prefs.timeMode == 1) "24h" else "12h"}, own days ${if (prefs.ownDays) "on" else "off"}, " +
                "sets ${prefs.sets().joinToString(",") { it.id }.ifEmpty { "-" }}")
            // Locale.ROOT keeps a dot as the decimal mark on every device, so -79.38 becomes
            // "-79.4"; a null latitude prints "unknown".
            append("Place: longitude ${"%.1f".format(Locale.ROOT, lon)}, " +
                "latitude ${lat?.let { "%.1f".format(Locale.ROOT, it) } ?: "unknown"}")
            appendLine()
            // A nonzero chosenMs marks the moment as pinned; Date prints in the device's default
            // time zone.
            append("Moment shown: ${Date(prefs.nowMs())}" +
                if (prefs.chosenMs != 0L) " (pinned on the Sky screen)" else "")
        }
    }
}

/**
 * The non-blank texts of a view tree in reading order, one per line,
 * capped at 2500 characters. Buttons are left out.
 */
fun View.screenText(): String {
    val out = ArrayList<String>()
    fun walk(v: View) {
        // Button is a subclass of TextView, so this check must come before the TextView check, or
        // button labels would be collected.
        if (v is Button) return
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().trim())
        // The walk is depth-first in child index order, which gives reading order for linear
        // layouts.
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    // The cap applies after joining, so the last line can be cut partway through.
    return out.joinToString("\n").take(2500)
}
