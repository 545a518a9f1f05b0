/*
 * Holds the feasts, fasts and sabbath days of the biblical calendar as a static table whose rows
 * are read by the index of each column name. Month values stay within the 1 to 13 range that
 * BiblicalMonths lists, apart from the string "last", and BiblicalTraditional only names ids from
 * rows whose auth is "t".
 */
package ca.alretec.widget.core.tables

internal object BiblicalFeasts {
    /**
     * Positions run id, name, en, type, auth, m for month, d for day, e for the end day, span and
     * evening; most rows leave the last three null.
     */
    val columns = listOf("id", "name", "en", "type", "auth", "m", "d", "e", "span", "evening")
    /**
     * m is an Int except for the string "last" in three rows, so readers must check its type
     * before treating it as a number. e is set only for feasts running over several days, such as
     * pesach from day 14 to 21 of month 1 and sukkot from 15 to 21 of month 7. Only hanukkah sets
     * span, to 8, and only yom-kippur sets evening. The first three rows are null in every date
     * column. yom-teruah and rosh-hoshanah both fall on month 7, day 1, so a date alone does not
     * select one row.
     */
    val rows = listOf(
        listOf("newmoon", "Rosh Chodesh", "New Moon", "newmoon", "cb", null, null, null, null, null),
        listOf("shabbat", "Shabbat", "Sabbath", "sabbath", "cb", null, null, null, null, null),
        listOf("mevarekhim", "Shabbat Mevarekhim", "Sabbath", "sabbath", "cb", null, null, null, null, null),
        listOf("pick-lamb", "Pick the Lamb", "Pick the Lamb", "notable", "cb", 1, 10, null, null, null),
        listOf("firstborn", "Fast of the Firstborn", "Fast of the Firstborn", "fast", "b", 1, 13, null, null, null),
        listOf("pesach", "Pesach", "Passover", "feast", "cb", 1, 14, 21, null, null),
        listOf("pesach-sheni", "Pesach Sheni", "Second Passover", "feast", "cb", 2, 14, null, null, null),
        listOf("lag-baomer", "Lag BaOmer", "Lag BaOmer", "feast", "t", 2, 18, null, null, null),
        listOf("shavuot", "Shavuot", "Pentecost", "feast", "cb", 4, 0, null, null, null),
        listOf("tammuz-fast", "Fast of Tammuz", "Fast of the Fourth Month", "fast", "b", 4, 17, null, null, null),
        listOf("tisha-bav", "Tisha B'Av", "Fast of the Fifth Month", "fast", "b", 5, 9, null, null, null),
        listOf("tu-bav", "Tu B'Av", "Tu B'Av", "feast", "t", 5, 15, null, null, null),
        listOf("yom-teruah", "Yom Teruah", "Trumpets", "feast", "cb", 7, 1, null, null, null),
        listOf("rosh-hoshanah", "Rosh Hoshanah", "Rosh Hoshanah", "feast", "t", 7, 1, 2, null, null),
        listOf("gedaliah", "Fast of Gedaliah", "Fast of the Seventh Month", "fast", "t", 7, 3, null, null, null),
        listOf("yom-kippur", "Yom Kippur", "Day of Atonement", "fast", "cb", 7, 9, 10, null, true),
        listOf("sukkot", "Sukkot", "Tabernacles", "feast", "cb", 7, 15, 21, null, null),
        listOf("shemini-atzeret", "Shemini Atzeret", "Last Great Day", "feast", "cb", 7, 22, null, null, null),
        listOf("nehemiah", "Fast of Nehemiah", "Fast of Nehemiah", "fast", "b", 7, 24, null, null, null),
        listOf("sigd", "Sigd", "Sigd", "feast", "t", 8, 29, null, null, null),
        listOf("hanukkah", "Hanukkah", "Dedication", "feast", "t", 9, 25, null, 8, null),
        listOf("asarah-tevet", "Asarah B'Tevet", "Fast of the Tenth Month", "fast", "b", 10, 10, null, null, null),
        listOf("tu-bishevat", "Tu BiShevat", "Tu BiShevat", "feast", "t", 11, 15, null, null, null),
        listOf("esther-fast", "Fast of Esther", "Fast of Esther", "fast", "t", "last", 13, null, null, null),
        listOf("purim", "Purim", "Purim", "feast", "b", "last", 14, null, null, null),
        listOf("shushan-purim", "Shushan Purim", "Shushan Purim", "feast", "b", "last", 15, null, null, null),
    )
}
