package ca.alretec.widget.core.tables

/**
 * Solar month names, twelve rows in calendar order. Each row has a Latin-script transliteration
 * and the name in Persian script.
 */
object PersianMonths {

    /**
     * number runs 1 to 12 and equals the row index plus one, e.g. row 6 is number 7, Mehr. fa is
     * the Persian-script form of name.
     */
    val columns: List<String> = listOf(
        "number", "name", "fa",
    )

    /**
     * Cells are Int, String, String. PersianFestivals refers to these months by number, so
     * renumbering here would shift every festival date.
     */
    val rows: List<List<Any>> = listOf(
        // 0: number: 1; name: "Farvardin"; fa: "فروردین"
        listOf(
                1,                                                   "Farvardin",               "فروردین"
        ),
        // 1: number: 2; name: "Ordibehesht"; fa: "اردیبهشت"
        listOf(
                2,                                                   "Ordibehesht",             "اردیبهشت"
        ),
        // 2: number: 3; name: "Khordad"; fa: "خرداد"
        listOf(
                3,                                                   "Khordad",                 "خرداد"
        ),
        // 3: number: 4; name: "Tir"; fa: "تیر"
        listOf(
                4,                                                   "Tir",                     "تیر"
        ),
        // 4: number: 5; name: "Mordad"; fa: "مرداد"
        listOf(
                5,                                                   "Mordad",                  "مرداد"
        ),
        // 5: number: 6; name: "Shahrivar"; fa: "شهریور"
        listOf(
                6,                                                   "Shahrivar",               "شهریور"
        ),
        // 6: number: 7; name: "Mehr"; fa: "مهر"
        listOf(
                7,                                                   "Mehr",                    "مهر"
        ),
        // 7: number: 8; name: "Aban"; fa: "آبان"
        listOf(
                8,                                                   "Aban",                    "آبان"
        ),
        // 8: number: 9; name: "Azar"; fa: "آذر"
        listOf(
                9,                                                   "Azar",                    "آذر"
        ),
        // 9: number: 10; name: "Dey"; fa: "دی"
        listOf(
                10,                                                  "Dey",                     "دی"
        ),
        // 10: number: 11; name: "Bahman"; fa: "بهمن"
        listOf(
                11,                                                  "Bahman",                  "بهمن"
        ),
        // 11: number: 12; name: "Esfand"; fa: "اسفند"
        listOf(
                12,                                                  "Esfand",                  "اسفند"
        ),
    )
}
