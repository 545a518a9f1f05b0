/*
 * Lists Orthodox anchor dates as rows whose values line up by position with the column names.
 */
package ca.alretec.widget.core.tables

/**
 * Raw data for OrthodoxAnchors (6 rows x 6 cols).
 */
object OrthodoxAnchors {
    val columns: List<String> = listOf("key", "kind", "month", "day", "weekday", "name")
    /**
     * Feast rows have a null weekday; range rows give the first day of a span plus a weekday, with
     * 0 named Sunday and 6 named Saturday.
     */
    val rows: List<List<Any?>> = listOf(
        listOf("nat", "feast", 12, 25, null, "the Nativity"),
        listOf("theo", "feast", 1, 6, null, "Theophany"),
        listOf("elev", "feast", 9, 14, null, "the Elevation of the Cross"),
        listOf("jul13", "range", 7, 13, 0, "the Fathers of the Councils (Sunday of 13-19 July)"),
        listOf("oct11", "range", 10, 11, 0, "the Fathers of the Seventh Council (Sunday of 11-17 October)"),
        listOf("oct19", "range", 10, 19, 6, "St Demetrius (Saturday of 19-25 October)"),
    )
}
