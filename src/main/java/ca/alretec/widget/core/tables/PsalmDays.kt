/*
 * Maps a day number to a span of numbers between 1 and 150, stored as untyped rows whose cell
 * order follows the column names. Each row's first value is one more than the previous row's last,
 * so the 24 spans cover 1 through 150 with no gap or overlap; for example, day 2 gives 1–8 and day
 * 3 starts at 9. Days 1, 8, 15 and 22 have no row, and neither does any day above 28, so a lookup
 * by day must handle a missing match.
 */
package ca.alretec.widget.core.tables

/**
 * Holds only read-only lists built once when the object is first initialized, and nothing here
 * changes them afterwards.
 */
object PsalmDays {

    /**
     * Gives the position of each cell within a row: day at index 0, first at 1 and last at 2.
     * Reordering these names without also reordering every row would make readers misread the
     * table.
     */
    val columns: List<String> = listOf(
        "day", "first", "last",
    )

    /**
     * Cells are typed Any, so a reader has to cast each one to Int. Rows run in ascending order of
     * both day and span. Reading first and last as inclusive ends is what makes the spans meet
     * exactly, as in 1–8 followed by 9–17. Span sizes vary widely: day 26 holds 123–135, which is
     * thirteen numbers, while day 21 holds 105–107, which is three.
     */
    val rows: List<List<Any>> = listOf(
        // 0: day: 2; first: 1; last: 8
        listOf(
                2,                                                   1,                         8
        ),
        // 1: day: 3; first: 9; last: 17
        listOf(
                3,                                                   9,                         17
        ),
        // 2: day: 4; first: 18; last: 22
        listOf(
                4,                                                   18,                        22
        ),
        // 3: day: 5; first: 23; last: 29
        listOf(
                5,                                                   23,                        29
        ),
        // 4: day: 6; first: 30; last: 34
        listOf(
                6,                                                   30,                        34
        ),
        // 5: day: 7; first: 35; last: 39
        listOf(
                7,                                                   35,                        39
        ),
        // 6: day: 9; first: 40; last: 45
        listOf(
                9,                                                   40,                        45
        ),
        // 7: day: 10; first: 46; last: 51
        listOf(
                10,                                                  46,                        51
        ),
        // 8: day: 11; first: 52; last: 58
        listOf(
                11,                                                  52,                        58
        ),
        // 9: day: 12; first: 59; last: 66
        listOf(
                12,                                                  59,                        66
        ),
        // 10: day: 13; first: 67; last: 70
        listOf(
                13,                                                  67,                        70
        ),
        // 11: day: 14; first: 71; last: 76
        listOf(
                14,                                                  71,                        76
        ),
        // 12: day: 16; first: 77; last: 79
        listOf(
                16,                                                  77,                        79
        ),
        // 13: day: 17; first: 80; last: 86
        listOf(
                17,                                                  80,                        86
        ),
        // 14: day: 18; first: 87; last: 90
        listOf(
                18,                                                  87,                        90
        ),
        // 15: day: 19; first: 91; last: 99
        listOf(
                19,                                                  91,                        99
        ),
        // 16: day: 20; first: 100; last: 104
        listOf(
                20,                                                  100,                       104
        ),
        // 17: day: 21; first: 105; last: 107
        listOf(
                21,                                                  105,                       107
        ),
        // 18: day: 23; first: 108; last: 115
        listOf(
                23,                                                  108,                       115
        ),
        // 19: day: 24; first: 116; last: 118
        listOf(
                24,                                                  116,                       118
        ),
        // 20: day: 25; first: 119; last: 122
        listOf(
                25,                                                  119,                       122
        ),
        // 21: day: 26; first: 123; last: 135
        listOf(
                26,                                                  123,                       135
        ),
        // 22: day: 27; first: 136; last: 142
        listOf(
                27,                                                  136,                       142
        ),
        // 23: day: 28; first: 143; last: 150
        listOf(
                28,                                                  143,                       150
        ),
    )
}
