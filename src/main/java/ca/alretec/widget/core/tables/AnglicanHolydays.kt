/*
 * Holds the Anglican holy days as a static table whose rows line up position by position with the
 * column names, so each value is read by its index in columns. Rows of kind "fixed" carry a
 * month-day string in "when", while rows of kind "easter" carry a whole number of days counted
 * from Easter Day, so the kind must be checked first to know how to read "when".
 */
package ca.alretec.widget.core.tables

internal object AnglicanHolydays {
    /**
     * Column order is the contract for every row: index 0 is kind, 1 when, 2 key, 3 name and 4
     * slug, so adding or moving a column means changing all rows in step.
     */
    val columns = listOf("kind", "when", "key", "name", "slug")
    /**
     * The 24 fixed rows come first in calendar order as "MM-DD" strings, then 14 movable rows in
     * rising offset order; because "when" mixes String and Int, Kotlin infers a common supertype
     * for the elements and callers must cast by kind. Offsets count days from Easter Day at 0:
     * Whitsunday at 49 is seven weeks later and so also a Sunday, while Ash Wednesday at -46 falls
     * three days after the Sunday 49 days before Easter. Every key is distinct.
     */
    val rows = listOf(
        listOf("fixed", "01-01", "circumcision", "The Circumcision of Christ", "circumcision-christ"),
        listOf("fixed", "01-06", "epiphany", "The Epiphany", "epiphany"),
        listOf("fixed", "01-25", "paul", "The Conversion of St Paul", "conversion-saint-paul"),
        listOf("fixed", "02-02", "purification", "The Purification of the Blessed Virgin Mary", "purification-saint-mary-virgin"),
        listOf("fixed", "02-24", "matthias", "St Matthias", "saint-matthiass-day"),
        listOf("fixed", "03-25", "annunciation", "The Annunciation of the Blessed Virgin Mary", "annunciation-blessed-virgin-mary"),
        listOf("fixed", "04-25", "mark", "St Mark", "saint-marks-day"),
        listOf("fixed", "05-01", "philip-james", "St Philip and St James", "saint-philip-and-saint-jamess-day"),
        listOf("fixed", "06-11", "barnabas", "St Barnabas", "saint-barnabas-apostle"),
        listOf("fixed", "06-24", "john-baptist", "The Nativity of St John Baptist", "saint-john-baptists-day"),
        listOf("fixed", "06-29", "peter", "St Peter", "saint-peters-day"),
        listOf("fixed", "07-25", "james", "St James", "saint-james-apostle"),
        listOf("fixed", "08-24", "bartholomew", "St Bartholomew", "saint-bartholemew-apostle"),
        listOf("fixed", "09-21", "matthew", "St Matthew", "saint-matthew-apostle"),
        listOf("fixed", "09-29", "michael", "St Michael and All Angels", "saint-michael-and-all-angels"),
        listOf("fixed", "10-18", "luke", "St Luke", "saint-luke-evangelist"),
        listOf("fixed", "10-28", "simon-jude", "St Simon and St Jude", "saint-simon-and-saint-jude-apostles"),
        listOf("fixed", "11-01", "all-saints", "All Saints", "all-saints-day"),
        listOf("fixed", "11-30", "andrew", "St Andrew", "saint-andrews-day"),
        listOf("fixed", "12-21", "thomas", "St Thomas", "saint-thomas-apostle"),
        listOf("fixed", "12-25", "nativity", "The Nativity of Christ (Christmas Day)", "christmas-day"),
        listOf("fixed", "12-26", "stephen", "St Stephen", "saint-stephens-day"),
        listOf("fixed", "12-27", "john", "St John the Evangelist", "saint-john-evangelists-day"),
        listOf("fixed", "12-28", "innocents", "The Holy Innocents", "innocents-day"),
        listOf("easter", -46, "ash-wednesday", "Ash Wednesday", "ash-wednesday"),
        listOf("easter", -6, "monday-before-easter", "The Monday before Easter", "monday-easter"),
        listOf("easter", -5, "tuesday-before-easter", "The Tuesday before Easter", "tuesday-easter"),
        listOf("easter", -4, "wednesday-before-easter", "The Wednesday before Easter", "wednesday-easter"),
        listOf("easter", -3, "thursday-before-easter", "The Thursday before Easter", "thursday-easter"),
        listOf("easter", -2, "good-friday", "Good Friday", "good-friday"),
        listOf("easter", -1, "easter-even", "Easter Even", "easter-even"),
        listOf("easter", 0, "easter-day", "Easter Day", "easter-day"),
        listOf("easter", 1, "easter-monday", "Monday in Easter Week", "monday-easter-week"),
        listOf("easter", 2, "easter-tuesday", "Tuesday in Easter Week", "tuesday-easter-week"),
        listOf("easter", 39, "ascension", "Ascension Day", "ascension-day"),
        listOf("easter", 49, "whitsunday", "Whitsunday", "whitsunday"),
        listOf("easter", 50, "whit-monday", "Monday in Whitsun Week", "monday-whitsun-week"),
        listOf("easter", 51, "whit-tuesday", "Tuesday in Whitsun Week", "tuesday-whitsun-week"),
    )
}
