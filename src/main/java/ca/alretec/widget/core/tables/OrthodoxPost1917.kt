/*
 * Pairs zero-padded MM-DD dates with short commemoration labels, with values matched to the
 * columns by position.
 */
package ca.alretec.widget.core.tables

/**
 * Raw data for OrthodoxPost1917 (10 rows x 2 cols).
 */
object OrthodoxPost1917 {
    val columns: List<String> = listOf("md", "label")
    /**
     * Dates are unique and sorted, but labels repeat, as St. Tikhon does on 04-07 and 10-09.
     */
    val rows: List<List<Any>> = listOf(
        listOf("02-27", "St. Raphael"),
        listOf("03-31", "St. Innocent"),
        listOf("04-07", "St. Tikhon"),
        listOf("08-09", "Saint"),
        listOf("09-24", "New Martyrs"),
        listOf("10-06", "St. Innocent"),
        listOf("10-09", "St. Tikhon"),
        listOf("10-31", "St. John Kochurov"),
        listOf("12-04", "St. Alexander"),
        listOf("12-13", "Saint"),
    )
}
