/*
 * Shows a form, built in code inside a ScrollView, for creating or editing one note in
 * TypedNoteStore: a type, a start date and time, and optional text. An "id" extra other than 0
 * selects the note to edit. If no stored note has that id, the form behaves as a new note. Each
 * radio button's view id is 9600 plus its type's ordinal, so Save turns the checked id back into a
 * type. Save builds the start time from the pickers, writes the note and closes. Delete appears
 * only when editing.
 */
package ca.alretec.widget

import android.app.Activity
import android.os.Bundle
import android.text.format.DateFormat
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.TimePicker

import ca.alretec.widget.core.Notes

/** Create / edit one note: a type, a date and time it starts, and a short line. */
class NoteActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = TypedNoteStore(this)
        val existingId = intent.getLongExtra("id", 0L)
        // Searches store.all() in order for the first note with a matching id.
        val existing = if (existingId != 0L) store.all().firstOrNull { it.id == existingId } else null
        // Converts 12 dp to pixels, e.g. 12 × density 2.0 = 24 px. This value spaces the sections
        // apart and pads the bottom of the form.
        val pad = (12 * resources.displayMetrics.density).toInt()

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(sideMargin(this@NoteActivity), 0, sideMargin(this@NoteActivity), pad)
        }
        setContentView(ScrollView(this).apply {
            addView(body); clipToPadding = false; padForSystemBars(0)
        })
        body.addView(TextView(this).apply {
            text = if (existing == null) "New note" else "Edit note"; textSize = 22f
        })

        body.addView(TextView(this).apply { text = "Type"; textSize = 14f; setPadding(0, pad, 0, 0) })
        val typeGroup = RadioGroup(this)
        Notes.Type.values().forEachIndexed { i, t ->
            typeGroup.addView(RadioButton(this).apply { id = 9600 + i; text = t.label })
        }
        // Selects the existing note's type, or NOTE for a new note. The id must match the 9600 +
        // index scheme used when adding the buttons.
        typeGroup.check(9600 + (existing?.type ?: Notes.Type.NOTE).ordinal)
        body.addView(typeGroup)

        body.addView(TextView(this).apply {
            text = "Date and time it starts"; textSize = 14f; setPadding(0, pad, 0, 0)
        })
        val cal = java.util.Calendar.getInstance()
        // New notes start at the time WidgetPrefs reports as now. Edited notes start at their
        // stored start.
        cal.timeInMillis = existing?.startMs ?: WidgetPrefs(this).nowMs()
        val datePick = DatePicker(this).apply {
            // Calendar.MONTH and DatePicker both count months from 0, so the value passes straight
            // through.
            init(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH),
                cal.get(java.util.Calendar.DAY_OF_MONTH), null)
        }
        val timePick = TimePicker(this).apply {
            setIs24HourView(DateFormat.is24HourFormat(this@NoteActivity))
            hour = cal.get(java.util.Calendar.HOUR_OF_DAY); minute = cal.get(java.util.Calendar.MINUTE)
        }
        body.addView(datePick); body.addView(timePick)

        body.addView(TextView(this).apply { text = "Text"; textSize = 14f; setPadding(0, pad, 0, 0) })
        val textField = EditText(this).apply {
            setText(existing?.text ?: ""); minLines = 2; hint = "a few words (optional)"
        }
        body.addView(textField)

        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, pad, 0, 0) }
        Fit.button(this, "").apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            text = "Save"
            setOnClickListener {
                val c = java.util.Calendar.getInstance()
                // Seconds and milliseconds are zeroed, so the stored start is a whole minute.
                c.set(datePick.year, datePick.month, datePick.dayOfMonth, timePick.hour, timePick.minute, 0)
                c.set(java.util.Calendar.MILLISECOND, 0)
                // With no button checked, checkedRadioButtonId is -1. That gives -9601, which is
                // coerced to 0, the first type.
                val type = Notes.Type.values()[(typeGroup.checkedRadioButtonId - 9600).coerceAtLeast(0)]
                // Keeps the edited note's id, or asks the store for a new one. Surrounding
                // whitespace is trimmed from the text.
                store.put(Notes.Note(existing?.id ?: store.newId(), type, c.timeInMillis, textField.text.toString().trim()))
                finish()
            }
        }.let { row.addView(it) }
        Fit.button(this, "").apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            text = "Cancel"; setOnClickListener { finish() }
        }.let { row.addView(it) }
        // Delete is added only when editing an existing note, so existing.id is never null here.
        if (existing != null) Fit.button(this, "").apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            text = "Delete"
            setOnClickListener { store.remove(existing.id); finish() }
        }.let { row.addView(it) }
        body.addView(row)
    }
}
