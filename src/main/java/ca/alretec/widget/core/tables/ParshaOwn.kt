package ca.alretec.widget.core.tables

/**
 * Raw data for ParshaOwn (3 rows x 2 cols).
 */
object ParshaOwn {
    /**
     * Maps a calendar key to its reading scheme.
     */
    val columns: List<String> = listOf("calendar", "scheme")
    /**
     * A calendar without a row here has no scheme.
     */
    val rows: List<List<Any>> = listOf(
        listOf("lunar", "lec144"),
        listOf("rabbinic", "jewish"),
        listOf("samaritan", "samaritan"),
    )
}
