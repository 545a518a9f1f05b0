@file:JvmName("FeedbackActivityKt")

package ca.alretec.widget

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import java.util.ArrayList

/**
 * The non-blank texts of a view tree in reading order, one per line,
 * capped at 2500 characters. Buttons are left out.
 */
fun View.screenText(): String {
    val out = ArrayList<String>()
    fun walk(v: View) {
        // Button is a TextView, so this check must come before the TextView one or button labels
        // would be collected.
        if (v is Button) return
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().trim())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    // The cap may cut the last line partway through.
    return out.joinToString("\n").take(2500)
}
