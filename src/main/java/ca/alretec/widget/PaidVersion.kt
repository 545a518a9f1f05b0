package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.widget.TextView
import android.widget.Toast

/**
 * One place for every paid feature's "paid version" pitch: the premium
 * screen, and a donation link.
 */
object PaidVersion {

    /** Show the premium screen for [feature]. */
    fun show(a: Activity, feature: String) =
        a.startActivity(Intent(a, PremiumActivity::class.java)
            .putExtra("feature", feature))

    /**
     * The premium screen for [name] if this install isn't premium yet,
     * otherwise the same screen marked as coming soon.
     */
    fun calendar(a: Activity, name: String) =
        if (!WidgetPrefs(a).premium) show(a, name)
        else a.startActivity(Intent(a, PremiumActivity::class.java)
            .putExtra("feature", name).putExtra("soon", true))

    /**
     * A small, underlined "Donate" link that opens the donation page in a
     * browser.
     */
    fun donateLink(a: Activity, label: String = "Donate"): TextView =
        TextView(a).apply {
            text = label
            textSize = 12f
            // The literal exceeds Int range as a Long, so toInt() keeps the bits. FF is the alpha,
            // giving an opaque grey.
            setTextColor(0xFF666666.toInt())
            // OR adds the underline without clearing the flags the TextView already has.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                // startActivity throws when no app handles ACTION_VIEW for the link. Any exception
                // here ends in the toast, not a crash.
                try {
                    a.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(a.getString(R.string.donate_url))))
                } catch (e: Exception) {
                    Toast.makeText(a, "No browser found", Toast.LENGTH_LONG).show()
                }
            }
        }

    /** Gate a paid feature: run `open` if this install is premium,
     * otherwise show the premium screen for `feature`. */
    fun gate(a: Activity, feature: String, open: () -> Unit) =
        if (WidgetPrefs(a).premium) open() else show(a, feature)
}
