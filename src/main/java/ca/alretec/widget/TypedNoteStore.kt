/*
 * Keeps notes as one JSON array string: all() parses it into Notes.Note values, and put and remove
 * read the whole list, change it and write it all back through save.
 */
package ca.alretec.widget

import android.content.Context
import ca.alretec.widget.core.Notes
import org.json.JSONArray
import org.json.JSONObject

// Typed notes, kept as a JSON array under "notes" in the "lunar" preferences.
class TypedNoteStore(context: Context) {
    /**
     * Using the application context means the store holds no reference to an activity.
     */
    private val p = context.applicationContext.getSharedPreferences("lunar", Context.MODE_PRIVATE)

    fun all(): List<Notes.Note> {
        // A missing key reads as "[]", and text that is not a JSON array gives an empty list.
        val a = try { JSONArray(p.getString("notes", "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Notes.Note(o.getLong("id"), Notes.Type.of(o.getString("type")),
                o.getLong("start"), o.optString("text"))
        }
    }

    private fun save(l: List<Notes.Note>) {
        val a = JSONArray()
        l.forEach { n -> a.put(JSONObject().put("id", n.id).put("type", n.type.id)
            .put("start", n.startMs).put("text", n.text)) }
        p.edit().putString("notes", a.toString()).apply()
    }

    /**
     * The note with the same id is replaced, and the new one goes to the end of the list.
     */
    fun put(n: Notes.Note) = save(all().filter { it.id != n.id } + n)

    fun remove(id: Long) = save(all().filter { it.id != id })

    // Millisecond clock as id.
    fun newId(): Long = System.currentTimeMillis()
}
