package ca.alretec.widget.core.tables

/**
 * Persian festival dates as month and day pairs, one name per row. No month and day pair appears
 * twice.
 */
object PersianFestivals {

    /**
     * month is 1 to 12 and matches number in PersianMonths, so month 7 is Mehr and month 9 is
     * Azar. type holds only "feast" or "notable" in this table.
     */
    val columns: List<String> = listOf(
        "month", "day", "name", "type",
    )

    /**
     * Rows are sorted by month, then by day, and each holds Int, Int, String, String in column
     * order. The largest day used is 30 (Yalda, month 9). A festival spanning several days gets
     * one row per day. For example, Nowruz fills days 1 to 4 of month 1: the first day is a feast
     * and the other three are notable.
     */
    val rows: List<List<Any>> = listOf(
        // 0: month: 1; day: 1; name: "Nowruz (Persian New Year)"; type: "feast"
        listOf(
                1,                                                   1,                         "Nowruz (Persian New Year)",                                          "feast"
        ),
        // 1: month: 1; day: 2; name: "Nowruz, second day"; type: "notable"
        listOf(
                1,                                                   2,                         "Nowruz, second day",                                                "notable"
        ),
        // 2: month: 1; day: 3; name: "Nowruz, third day"; type: "notable"
        listOf(
                1,                                                   3,                         "Nowruz, third day",                                                 "notable"
        ),
        // 3: month: 1; day: 4; name: "Nowruz, fourth day"; type: "notable"
        listOf(
                1,                                                   4,                         "Nowruz, fourth day",                                                "notable"
        ),
        // 4: month: 1; day: 6; name: "Khordad Sal (birthday of Zarathustra)"; type: "notable"
        listOf(
                1,                                                   6,                         "Khordad Sal (birthday of Zarathustra)",                             "notable"
        ),
        // 5: month: 1; day: 13; name: "Sizdah Bedar (Nature Day)"; type: "feast"
        listOf(
                1,                                                   13,                        "Sizdah Bedar (Nature Day)",                                         "feast"
        ),
        // 6: month: 3; day: 6; name: "Khordadgan"; type: "notable"
        listOf(
                3,                                                   6,                         "Khordadgan",                                                        "notable"
        ),
        // 7: month: 4; day: 13; name: "Tirgan (water festival)"; type: "feast"
        listOf(
                4,                                                   13,                        "Tirgan (water festival)",                                           "feast"
        ),
        // 8: month: 7; day: 16; name: "Mehregan (autumn festival)"; type: "feast"
        listOf(
                7,                                                   16,                        "Mehregan (autumn festival)",                                        "feast"
        ),
        // 9: month: 9; day: 26; name: "Death of Zarathustra (Zartosht No-Diso)"; type: "notable"
        listOf(
                9,                                                   26,                        "Death of Zarathustra (Zartosht No-Diso)",                           "notable"
        ),
        // 10: month: 9; day: 30; name: "Yalda Night (Shab-e Chelleh)"; type: "feast"
        listOf(
                9,                                                   30,                        "Yalda Night (Shab-e Chelleh)",                                      "feast"
        ),
        // 11: month: 11; day: 10; name: "Sadeh (festival of fire)"; type: "feast"
        listOf(
                11,                                                  10,                        "Sadeh (festival of fire)",                                          "feast"
        ),
        // 12: month: 12; day: 5; name: "Sepandarmazgan (Persian Love Day, Women's Day)"; type: "notable"
        listOf(
                12,                                                  5,                         "Sepandarmazgan (Persian Love Day, Women's Day)",                    "notable"
        ),
    )
}
