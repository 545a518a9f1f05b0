/*
 * Holds a small fixed table that pairs each time-zone identifier or plain label with one point on
 * the globe, stored as rows of untyped values plus a parallel list of column names. Each row is
 * positional: element 0 is the zone string, element 1 the longitude and element 2 the latitude, in
 * the same order as the names in columns. Nothing is computed here; both lists are built once when
 * the object is first initialized, and any lookup or conversion happens in the code that reads
 * them.
 */
package ca.alretec.widget.core.tables

// Representative city longitude/latitude for each time-zone name or human-readable label.
object TimezoneCoordinates {
    val rows: List<List<Any>> = listOf<List<Any>>(
        listOf<Any>("Pacific/Honolulu", -157.8, 21.3),
        listOf<Any>("America/Anchorage", -149.9, 61.2),
        listOf<Any>("America/Juneau", -134.4, 58.3),
        listOf<Any>("America/Sitka", -135.3, 57.1),
        listOf<Any>("America/Vancouver", -123.1, 49.3),
        listOf<Any>("America/Los_Angeles", -118.2, 34.1),
        listOf<Any>("Los_Angeles", -118.2, 34.1),
        listOf<Any>("America/Tijuana", -117, 32.5),
        listOf<Any>("America/Phoenix", -112.1, 33.4),
        listOf<Any>("America/Denver", -104.9, 39.7),
        listOf<Any>("America/Edmonton", -113.5, 53.5),
        listOf<Any>("America/Boise", -116.2, 43.6),
        listOf<Any>("America/Salt_Lake_City", -111.9, 40.8),
        listOf<Any>("America/Chicago", -87.6, 41.9),
        listOf<Any>("America/Winnipeg", -97.1, 49.9),
        listOf<Any>("America/Mexico_City", -99.1, 19.4),
        listOf<Any>("America/Regina", -104.6, 50.4),
        listOf<Any>("America/New_York", -74, 40.7),
        listOf<Any>("America/Toronto", -79.4, 43.7),
        listOf<Any>("America/Detroit", -83, 42.3),
        listOf<Any>("America/Indiana/Indianapolis", -86.2, 39.8),
        listOf<Any>("America/Halifax", -63.6, 44.6),
        listOf<Any>("America/Moncton", -64.8, 46.1),
        listOf<Any>("America/St_Johns", -52.7, 47.6),
        listOf<Any>("America/Bogota", -74.1, 4.7),
        listOf<Any>("America/Lima", -77, -12),
        listOf<Any>("America/Santiago", -70.6, -33.4),
        listOf<Any>("America/Buenos_Aires", -58.4, -34.6),
        listOf<Any>("America/Sao_Paulo", -46.6, -23.6),
        listOf<Any>("America/Caracas", -66.9, 10.5),
        listOf<Any>("Europe/London", -0.1, 51.5),
        listOf<Any>("Europe/Dublin", -6.3, 53.3),
        listOf<Any>("Europe/Lisbon", -9.1, 38.7),
        listOf<Any>("Europe/Paris", 2.3, 48.9),
        listOf<Any>("Europe/Berlin", 13.4, 52.5),
        listOf<Any>("Europe/Rome", 12.5, 41.9),
        listOf<Any>("Europe/Madrid", -3.7, 40.4),
        listOf<Any>("Europe/Amsterdam", 4.9, 52.4),
        listOf<Any>("Europe/Brussels", 4.4, 50.8),
        listOf<Any>("Europe/Vienna", 16.4, 48.2),
        listOf<Any>("Europe/Zurich", 8.5, 47.4),
        listOf<Any>("Europe/Prague", 14.4, 50.1),
        listOf<Any>("Europe/Warsaw", 21, 52.2),
        listOf<Any>("Europe/Athens", 23.7, 38),
        listOf<Any>("Europe/Helsinki", 24.9, 60.2),
        listOf<Any>("Europe/Istanbul", 28.9, 41),
        listOf<Any>("Europe/Moscow", 37.6, 55.8),
        listOf<Any>("Europe/Kiev", 30.5, 50.5),
        listOf<Any>("Europe/Stockholm", 18.1, 59.3),
        listOf<Any>("Europe/Oslo", 10.7, 59.9),
        listOf<Any>("Europe/Copenhagen", 12.6, 55.7),
        listOf<Any>("Africa/Cairo", 31.2, 30),
        listOf<Any>("Africa/Johannesburg", 28, -26.2),
        listOf<Any>("Africa/Lagos", 3.4, 6.5),
        listOf<Any>("Africa/Nairobi", 36.8, -1.3),
        listOf<Any>("Africa/Casablanca", -7.6, 33.6),
        listOf<Any>("Africa/Algiers", 3.1, 36.8),
        listOf<Any>("Africa/Accra", -0.2, 5.6),
        listOf<Any>("Africa/Addis_Ababa", 38.7, 9),
        listOf<Any>("Asia/Jerusalem", 35.2, 31.8),
        listOf<Any>("Asia/Tel_Aviv", 34.8, 32.1),
        listOf<Any>("Asia/Dubai", 55.3, 25.2),
        listOf<Any>("Asia/Riyadh", 46.7, 24.7),
        listOf<Any>("Asia/Tehran", 51.4, 35.7),
        listOf<Any>("Asia/Baghdad", 44.4, 33.3),
        listOf<Any>("Asia/Doha", 51.5, 25.3),
        listOf<Any>("Asia/Kuwait", 47.9, 29.4),
        listOf<Any>("Asia/Kolkata", 88.4, 22.6),
        listOf<Any>("Asia/Colombo", 79.9, 6.9),
        listOf<Any>("Asia/Karachi", 67, 24.9),
        listOf<Any>("Asia/Dhaka", 90.4, 23.8),
        listOf<Any>("Asia/Bangkok", 100.5, 13.8),
        listOf<Any>("Asia/Jakarta", 106.8, -6.2),
        listOf<Any>("Asia/Singapore", 103.8, 1.35),
        listOf<Any>("Asia/Kuala_Lumpur", 101.7, 3.1),
        listOf<Any>("Asia/Hong_Kong", 114.2, 22.3),
        listOf<Any>("Asia/Shanghai", 121.5, 31.2),
        listOf<Any>("Asia/Taipei", 121.5, 25),
        listOf<Any>("Asia/Seoul", 126.9, 37.6),
        listOf<Any>("Asia/Tokyo", 139.7, 35.7),
        listOf<Any>("Asia/Manila", 120.9, 14.6),
        listOf<Any>("Australia/Perth", 115.8, -32),
        listOf<Any>("Australia/Adelaide", 138.6, -34.9),
        listOf<Any>("Australia/Darwin", 130.8, -12.5),
        listOf<Any>("Australia/Brisbane", 153, -27.5),
        listOf<Any>("Australia/Sydney", 151.2, -33.9),
        listOf<Any>("Australia/Melbourne", 144.9, -37.8),
        listOf<Any>("Pacific/Auckland", 174.8, -36.8),
        listOf<Any>("Pacific/Fiji", 178.4, -18.1),
        listOf<Any>("Pacific/Guam", 144.7, 13.4),
        listOf<Any>("Pacific/Port_Moresby", 147.2, -9.4),
        listOf<Any>("Pacific", -123.1, 49.3),
        listOf<Any>("Mountain", -104.9, 39.7),
        listOf<Any>("Central", -87.6, 41.9),
        listOf<Any>("Eastern", -74, 40.7),
        listOf<Any>("Atlantic", -63.6, 44.6),
        listOf<Any>("Newfoundland", -52.7, 47.6),
        listOf<Any>("Alaskan", -149.9, 61.2),
        listOf<Any>("Hawaiian", -157.8, 21.3),
    )

    /**
     * Names the three row positions in order, so a name's index here is the index of its value in
     * every row of rows. Reordering one list without the other would misread the data; for
     * example, swapping longitude and latitude here would read America/New_York as longitude 40.7
     * and latitude -74.
     */
    val columns: List<String> = listOf<String>(
        "zone",
        "longitude",
        "latitude",
    )
}
