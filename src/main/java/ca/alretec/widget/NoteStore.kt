/*
 * Keeps one text body per date string in a SQLite table keyed by date. A blank body on put deletes
 * that date's row. Any other body inserts it or replaces an existing row and stamps the write
 * time. get returns an empty string for a date with no row. The range query compares dates as
 * text.
 */
package ca.alretec.widget

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Personal notes, one per date. */
class NoteStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "notes.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE notes (date TEXT PRIMARY KEY, body TEXT NOT NULL, updated INTEGER NOT NULL)")
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun get(date: String): String = readableDatabase.rawQuery(
        "SELECT body FROM notes WHERE date = ?", arrayOf(date)).use {
        // A missing date gives an empty string rather than null.
        if (it.moveToFirst()) it.getString(0) else ""
    }

    fun put(date: String, body: String) {
        // Blank bodies are never stored; saving one removes the date's row.
        if (body.isBlank()) { writableDatabase.delete("notes", "date = ?", arrayOf(date)); return }
        val v = ContentValues().apply {
            put("date", date); put("body", body); put("updated", System.currentTimeMillis())
        }
        // Replaces any row with the same date, so each date keeps only its latest body and
        // timestamp.
        writableDatabase.insertWithOnConflict("notes", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Dates with a note within [from, to], compared as strings. */
    fun datesWithNotes(from: String, to: String): Set<String> = HashSet<String>().apply {
        // Bounds are inclusive text comparisons, so the range follows calendar order only when
        // dates are zero-padded year-month-day strings.
        readableDatabase.rawQuery(
            "SELECT date FROM notes WHERE date >= ? AND date <= ?",
            arrayOf(from, to)).use { while (it.moveToNext()) add(it.getString(0)) }
    }
}
