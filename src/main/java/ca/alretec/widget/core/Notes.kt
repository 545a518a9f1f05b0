package ca.alretec.widget.core

/**
 * Personal notes. Two note types start a clock (seven days, or twenty-four hours) from the
 * note's start.
 */
object Notes {

    /** A saved line, optionally opening a watch of its own. */
    class Note(
        val id: Long,
        val type: Type,
        /** When the note starts. */
        val startMs: Long,
        val text: String,
    ) {
        /**
         * The Int hours is promoted to Long before the multiply: 168 h gives 604,800,000 ms.
         */
        val endMs: Long get() = startMs + type.hours * 3_600_000L
        val hasDuration: Boolean get() = type.hours > 0
    }

    enum class Type(val id: String, val label: String, val hours: Int) {
        NOTE("note", "Note", 0),
        NIDDAH_7("niddah7", "Niddah start (7 days)", 168),
        NIDDAH_24("niddah24", "Niddah start (24 hours)", 24);

        /**
         * An unknown id falls back to NOTE.
         */
        companion object { fun of(id: String): Type = values().firstOrNull { it.id == id } ?: NOTE }
    }

    /**
     * Negative spans clamp to zero and seconds are dropped. 90,061,000 ms is 1501 minutes, shown
     * as "1d 1h".
     */
    private fun statusSpan(ms: Long): String {
        val m = Math.max(0L, ms) / 60_000L
        val d = m / 1440; val h = m % 1440 / 60; val mm = m % 60
        return when {
            d > 0 -> "${d}d ${h}h"
            h > 0 -> "${h}h ${mm}m"
            else  -> "${mm}m"
        }
    }

    /**
     * What to show for a note at [nowMs]: a countdown to its start, the time left while its
     * clock runs, how long ago the clock ended, or nothing for a plain note.
     */
    fun status(n: Note, nowMs: Long): String = when {
        // This test comes before hasDuration, so a plain note also counts down to its start.
        nowMs < n.startMs -> "starts in ${statusSpan(n.startMs - nowMs)}"
        !n.hasDuration    -> ""
        // At exactly endMs the status reads "ended 0m ago".
        nowMs < n.endMs   -> "${statusSpan(n.endMs - nowMs)} left"
        else              -> "ended ${statusSpan(nowMs - n.endMs)} ago"
    }

    /** Days a finished watch stays after its end. */
    private const val PAST_GRACE_DAYS = 3L

    /** Days a plain note stays after its start. */
    private const val PLAIN_NOTE_DAYS = 30L

    /**
     * The notes still worth showing, sorted by start: a counted watch stays
     * [PAST_GRACE_DAYS] days past its end, a plain note lasts [PLAIN_NOTE_DAYS] days from its start.
     */
    fun current(all: List<Note>, nowMs: Long): List<Note> =
        all.filter { n ->
            if (n.hasDuration) nowMs < n.endMs + PAST_GRACE_DAYS * 86_400_000L
            else nowMs < n.startMs + PLAIN_NOTE_DAYS * 86_400_000L
        }.sortedBy { it.startMs }
}
