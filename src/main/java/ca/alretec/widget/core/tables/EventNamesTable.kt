/*
 * Links event names to an English gloss and an original-language form, stored as three-string rows
 * whose positions follow the column list. Only the name column has no repeats, so it is the one
 * usable lookup key. The original strings are in Hebrew or Arabic script, which runs right to left
 * when rendered.
 */
package ca.alretec.widget.core.tables

// Event names/aliases with their English and original-language forms.
object EventNamesTable {
    /**
     * Rows do not store column names, so this order alone maps positions: name 0, english 1,
     * original 2.
     */
    val columns: List<String> = listOf("name", "english", "original")
    /**
     * Names are whole strings, so spelling variants and combined forms need their own rows. "Rosh
     * Hashanah" and "Rosh Hoshanah" both exist, and "Yom Teruah / Rosh Hoshanah" joins its parts
     * with a slash in all three columns. The english and original columns repeat: "Pentecost"
     * serves both Shavuot and Feast of Weeks, and one Hebrew form serves both Tammuz fasts, so a
     * reverse lookup can return several rows. Some names, such as "Day of Atonement", are also
     * another row's english value. In rows like Purim, english simply equals name.
     */
    val rows: List<List<Any>> = listOf(
        listOf("Shabbat", "Sabbath", "שבת"),
        listOf("Rosh Chodesh", "New Moon", "ראש חודש"),
        listOf("Shabbat Mevarekhim", "Sabbath of Blessing the Month", "שבת מברכים"),
        listOf("Rosh Hashanah", "New Year", "ראש השנה"),
        listOf("Rosh Hoshanah", "New Year", "ראש השנה"),
        listOf("Yom Teruah", "Trumpets", "יום תרועה"),
        listOf("Yom Teruah / Rosh Hoshanah", "Trumpets / New Year", "יום תרועה / ראש השנה"),
        listOf("Yom Kippur", "Day of Atonement", "יום כפור"),
        listOf("Sukkot", "Tabernacles", "סוכות"),
        listOf("Chol HaMoed Sukkot", "Tabernacles, middle days", "חול המועד סוכות"),
        listOf("Hoshana Rabbah", "Great Hosanna", "הושענא רבה"),
        listOf("Shemini Atzeret", "Eighth Day Assembly", "שמיני עצרת"),
        listOf("Simchat Torah", "Rejoicing in the Torah", "שמחת תורה"),
        listOf("Pesach", "Passover", "פסח"),
        listOf("Chol HaMoed Pesach", "Passover, middle days", "חול המועד פסח"),
        listOf("Pesach Sheni", "Second Passover", "פסח שני"),
        listOf("Pick the Lamb", "Pick the Lamb", "לקיחת השה"),
        listOf("Fast of the Firstborn", "Fast of the Firstborn", "תענית בכורות"),
        listOf("Shavuot", "Pentecost", "שבועות"),
        listOf("Hanukkah", "Dedication", "חנוכה"),
        listOf("Purim", "Purim", "פורים"),
        listOf("Shushan Purim", "Shushan Purim", "שושן פורים"),
        listOf("Fast of Esther", "Fast of Esther", "תענית אסתר"),
        listOf("Fast of Gedaliah", "Fast of Gedaliah", "צום גדליה"),
        listOf("Fast of Nehemiah", "Fast of Nehemiah", "צום נחמיה"),
        listOf("Asarah B'Tevet", "Tenth of Tevet", "עשרה בטבת"),
        listOf("Fast of 17 Tammuz", "Fast of 17 Tammuz", "שבעה עשר בתמוז"),
        listOf("Fast of Tammuz", "Fast of Tammuz", "שבעה עשר בתמוז"),
        listOf("Tisha B'Av", "Ninth of Av", "תשעה באב"),
        listOf("Tu B'Av", "15th of Av", "ט״ו באב"),
        listOf("Tu BiShevat", "New Year of the Trees", "ט״ו בשבט"),
        listOf("Lag BaOmer", "33rd of the Omer", "ל״ג בעומר"),
        listOf("Sigd", "Sigd", "סיגד"),
        listOf("Feast of Weeks", "Pentecost", "חג השבעות"),
        listOf("Sinai Assembly", "Sinai Assembly", "מעמד הר סיני"),
        listOf("Passover (the sacrifice)", "Passover (the sacrifice)", "פסח (הקרבן)"),
        listOf("Unleavened Bread", "Unleavened Bread", "חג המצות"),
        listOf("Unleavened Bread, first day", "Unleavened Bread, first day", "חג המצות, יום ראשון"),
        listOf("Unleavened Bread, seventh day", "Unleavened Bread, seventh day", "חג המצות, יום שביעי"),
        listOf("Festival of the seventh month", "Trumpets", "חג החודש השביעי"),
        listOf("Day of Atonement", "Day of Atonement", "יום הכפורים"),
        listOf("Tabernacles", "Tabernacles", "חג הסוכות"),
        listOf("Tabernacles, first day", "Tabernacles, first day", "חג הסוכות, יום ראשון"),
        listOf("Eighth Day Assembly", "Eighth Day Assembly", "עצרת היום השמיני"),
        listOf("Islamic New Year", "Islamic New Year", "رأس السنة الهجرية"),
        listOf("Ashura", "Ashura (the tenth of Muharram)", "عاشوراء"),
        listOf("Mawlid (the Prophet's birthday)", "The Prophet's birthday", "المولد النبوي"),
        listOf("Isra and Mi'raj", "Night Journey and Ascension", "الإسراء والمعراج"),
        listOf("Mid-Sha'ban", "Mid-Sha'ban", "ليلة النصف من شعبان"),
        listOf("Ramadan begins", "Ramadan begins", "بداية رمضان"),
        listOf("Laylat al-Qadr (27th, by tradition)", "Night of Power (27th, by tradition)", "ليلة القدر"),
        listOf("Eid al-Fitr", "Festival of Breaking the Fast", "عيد الفطر"),
        listOf("Day of Arafah", "Day of Arafah", "يوم عرفة"),
        listOf("Eid al-Adha", "Festival of Sacrifice", "عيد الأضحى"),
        listOf("Jumu'ah (Friday prayer)", "Friday prayer", "الجمعة")
    )
}
