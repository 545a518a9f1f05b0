/*
 * Builds the support screen entirely in code: a padded vertical column inside a scroll view holds
 * a screen bar, a title, an intro line, three heading-and-text pairs and a button that starts
 * FeedbackActivity.
 */
package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Support screen: what help is free, what premium includes, and paying by the
// hour; the button opens the Feedback form.
class SupportActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Twelve density-independent pixels turned into pixels, so spacing scales with screen
        // density; at density 2.0 this is 24 px, and pad / 2 gives 12 px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(sideMargin(this@SupportActivity), 0, sideMargin(this@SupportActivity), pad)
        }
        // With clipToPadding off, the column still draws inside the scroll view's padding while it
        // scrolls.
        setContentView(ScrollView(this).apply { addView(col); clipToPadding = false; padForSystemBars(0) })

        col.addView(ScreenBar.view(this, "support"))
        col.addView(TextView(this).apply {
            text = "Support"; textSize = 22f
        })
        col.addView(TextView(this).apply {
            setPadding(0, pad, 0, pad / 2)
            text = "Help with the app, your calendars and your requests for time off."
        })

        // Each pair becomes a heading and a smaller body line, and the heading's top padding
        // separates one group from the next.
        for ((h, s) in listOf(
            "Free" to "Help and the tutorial, and Feedback for a bug or an idea: always free.",
            "With premium" to "One hour of support is included.",
            "Pay as you go" to "When you need more, buy support by the hour, when you need it: " +
                "no subscription, no contract. Rates: details tbd."
        )) {
            col.addView(TextView(this).apply {
                text = h; textSize = 16f
                setPadding(0, pad / 2, 0, 0)
            })
            col.addView(TextView(this).apply { text = s; textSize = 14f })
        }

        // The request goes out through the Feedback form.
        col.addView(Fit.button(this, "").apply {
            // With isAllCaps off, the label keeps its own casing instead of being shown in upper
            // case.
            text = "Ask for support"; isAllCaps = false
            setOnClickListener { startActivity(Intent(this@SupportActivity, FeedbackActivity::class.java)) }
        })
    }
}
