package ca.alretec.widget.core

import ca.alretec.widget.core.tables.TimezoneCoordinates

/**
 * Time-zone id → longitude of the zone's representative place, built from the
 * TimezoneCoordinates rows.
 */
object TimeZoneLongitudes {
    /**
     * Column 0 is the id and column 1 any Number. With duplicate ids, the last row wins.
     */
    val table: Map<String, Double> = TimezoneCoordinates.rows.associate { (it[0] as String) to (it[1] as Number).toDouble() }
}
