package ca.alretec.widget

import org.json.JSONObject

// The per-holiday notes shipped in res/raw/holiday_notes.json: title, the
// names that reach the note, origin, how it is kept, and its source. Each
// name is indexed in its normalized form (lowercase, non-alphanumerics as
// single spaces).
class HolidayNotes(json: String) {
    class Note(val id: String, val title: String, val names: List<String>,
        val origin: String, val keep: String, val source: String)

    val notes: List<Note>
    private val index = HashMap<String, Note>()

    init {
        /**
         * Any missing key or wrong type throws JSONException out of the constructor, so no partial
         * list is ever kept.
         */
        val arr = JSONObject(json).getJSONArray("notes")
        val list = ArrayList<Note>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val n = o.getJSONArray("names")
            list.add(Note(
                o.getString("id"), o.getString("title"),
                (0 until n.length()).map { n.getString(it) },
                o.getString("origin"), o.getString("keep"),
                o.getString("source")))
        }
        notes = list
        /**
         * Later notes win. If two names normalize alike, the note further down the file owns the
         * key.
         */
        for (note in list) for (nm in note.names) index[norm(nm)] = note
    }

    // The exact normalized name first, then each " / " part of it; failing
    // both, the longest key the name starts with as a whole word.
    fun find(name: String): Note? {
        // For example, "Rosh Hashanah!" and "rosh-hashanah" both look up "rosh hashanah".
        index[norm(name)]?.let { return it }
        // The split runs on the raw name, so the separator only counts when spaced exactly as " /
        // ".
        for (part in name.split(" / ")) index[norm(part)]?.let { return it }
        val n = norm(name)
        // The trailing space makes the key end at a word: "pesach" reaches "pesach sheni" but not
        // "pesachim".
        val hit = index.entries.filter { (k, _) -> n.startsWith("$k ") }
        // Among keys of equal length, the winner follows HashMap order, which is unspecified.
        return hit.maxByOrNull { (k, _) -> k.length }?.value
    }

    companion object {
        /**
         * lowercase() uses the root locale. Every letter outside a-z, accented ones included,
         * becomes a space, so "Sukkot (Tabernacles)" turns into "sukkot tabernacles".
         */
        private fun norm(s: String) =
            s.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
        @Volatile private var cached: HolidayNotes? = null

        /**
         * The volatile read skips the lock once loaded, and the second check stops two threads
         * from both reading the resource. Only the context's resources are read; the context
         * itself is not kept.
         */
        fun get(context: android.content.Context): HolidayNotes =
            cached ?: synchronized(this) {
                cached ?: HolidayNotes(context.resources.openRawResource(R.raw.holiday_notes)
                    .bufferedReader().use { it.readText() }).also { cached = it }
            }

        // Append the note for `name` to a column; a name without a note
        // gets its own heading and a line saying so.
        fun addTo(context: android.content.Context, parent: android.widget.LinearLayout, name: String) {
            val note = get(context).find(name)
            val d = context.resources.displayMetrics.density
            fun row(t: String, sp: Float, head: Boolean) {
                parent.addView(android.widget.TextView(context).apply {
                    text = t; textSize = sp
                    if (head) setTypeface(typeface, android.graphics.Typeface.BOLD)
                    // The gap is 6dp above each row; at density 2.0 that is 12 px.
                    setPadding(0, (6 * d).toInt(), 0, 0)
                    Lang.applyDirection(context, this)
                })
            }
            // The note text goes through the translation layer, keyed per
            // section, falling back to the shipped English.
            if (note == null) {
                // With no note, the heading is the name as given, not its normalized form.
                row(name, 18f, true)
                row(ui(context, "unnoted", "No note has been written for this one yet."), 15f, false)
                return
            }
            row(Lang.note(context, note.id, "title", note.title), 18f, true)
            row(ui(context, "keep", "How it is kept"), 14f, true)
            row(Lang.note(context, note.id, "keep", note.keep), 15f, false)
            row(ui(context, "origin", "Origin"), 14f, true)
            row(Lang.note(context, note.id, "origin", note.origin), 15f, false)
            row(ui(context, "source", "Source"), 14f, true)
            // The source is shown as shipped, without translation.
            row(note.source, 15f, false)
        }

        // The full note in a scrolled dialog, led by `detail` when it is
        // not empty.
        fun show(context: android.content.Context, name: String, detail: String = "") {
            val note = get(context).find(name)
            val body = android.text.SpannableStringBuilder()
            if (detail.isNotEmpty()) body.append(detail).append("\n\n")
            if (note == null) {
                body.append(ui(context, "unnoted", "No note has been written for this one yet."))
            } else {
                // The bold span covers t only, not the newline, and its exclusive ends keep later
                // appends plain.
                fun h(t: String) { val s = body.length; body.append(t).append("\n")
                    body.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                        s, s + t.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                h(ui(context, "keep", "How it is kept"))
                body.append(Lang.note(context, note.id, "keep", note.keep)).append("\n\n")
                h(ui(context, "origin", "Origin"))
                body.append(Lang.note(context, note.id, "origin", note.origin)).append("\n\n")
                h(ui(context, "source", "Source"))
                body.append(note.source)
            }
            // This gives 16dp on the sides, half that on top, and none below.
            val pad = (16 * context.resources.displayMetrics.density).toInt()
            val tv = android.widget.TextView(context).apply {
                text = body; textSize = 15f
                setPadding(pad, pad / 2, pad, 0)
                Lang.applyDirection(context, this)
            }
            val b = android.app.AlertDialog.Builder(context)
                // Titled by the note when there is one, else by the name.
                .setTitle(if (note != null) Lang.note(context, note.id, "title", note.title) else name)
            // A null listener still lets the button dismiss the dialog.
            b.setView(android.widget.ScrollView(context).apply { addView(tv) })
                .setPositiveButton("Close", null).show()
        }

        private fun ui(context: android.content.Context, k: String, en: String): String =
            Lang.text(context, "ui", k, en)
    }
}
