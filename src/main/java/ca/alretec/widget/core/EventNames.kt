package ca.alretec.widget.core

/**
 * How the widget shows the names of holy days and festivals. A name can be shown in its English form,
 * as given, or in its original script (Hebrew or Arabic; under the Biblical and Samaritan sets the
 * Hebrew is carried into their own scripts).
 */
object EventNames {
  /**
   * These are plain Int codes for the mode argument of display. Only ENGLISH and LATIN are tested
   * by value.
   */
  const val ENGLISH = 0     // the English form
  const val LATIN = 1       // the name as given
  const val ORIGINAL = 2    // the name in its original script

  /** One row: the given name -> its English form and its original-script form. */
  private class Row(val english: String, val original: String)

  /** The known names, keyed by the name as given. */
  private val TABLE: Map<String, Row> = mapOf(
    "Shabbat"                  to Row("Sabbath", "שבת"),
    "Rosh Chodesh"             to Row("New Moon", "ראש חודש"),
    "Shabbat Mevarekhim"       to Row("Sabbath of Blessing the Month", "שבת מברכים"),

    "Rosh Hashanah"            to Row("New Year", "ראש השנה"),
    "Rosh Hoshanah"            to Row("New Year", "ראש השנה"),
    "Yom Teruah"               to Row("Trumpets", "יום תרועה"),
    "Yom Teruah / Rosh Hoshanah" to Row("Trumpets / New Year", "יום תרועה / ראש השנה"),
    "Yom Kippur"               to Row("Day of Atonement", "יום כפור"),
    "Sukkot"                   to Row("Tabernacles", "סוכות"),
    "Chol HaMoed Sukkot"       to Row("Tabernacles, middle days", "חול המועד סוכות"),
    "Hoshana Rabbah"           to Row("Great Hosanna", "הושענא רבה"),
    "Shemini Atzeret"          to Row("Eighth Day Assembly", "שמיני עצרת"),
    "Simchat Torah"            to Row("Rejoicing in the Torah", "שמחת תורה"),

    "Pesach"                   to Row("Passover", "פסח"),
    "Chol HaMoed Pesach"       to Row("Passover, middle days", "חול המועד פסח"),
    "Pesach Sheni"             to Row("Second Passover", "פסח שני"),
    "Pick the Lamb"            to Row("Pick the Lamb", "לקיחת השה"),
    "Fast of the Firstborn"    to Row("Fast of the Firstborn", "תענית בכורות"),
    "Shavuot"                  to Row("Pentecost", "שבועות"),

    "Hanukkah"                 to Row("Dedication", "חנוכה"),
    "Purim"                    to Row("Purim", "פורים"),
    "Shushan Purim"            to Row("Shushan Purim", "שושן פורים"),
    "Fast of Esther"           to Row("Fast of Esther", "תענית אסתר"),
    "Fast of Gedaliah"         to Row("Fast of Gedaliah", "צום גדליה"),
    "Fast of Nehemiah"         to Row("Fast of Nehemiah", "צום נחמיה"),
    "Asarah B'Tevet"           to Row("Tenth of Tevet", "עשרה בטבת"),
    "Fast of 17 Tammuz"        to Row("Fast of 17 Tammuz", "שבעה עשר בתמוז"),
    "Fast of Tammuz"           to Row("Fast of Tammuz", "שבעה עשר בתמוז"),
    "Tisha B'Av"               to Row("Ninth of Av", "תשעה באב"),
    "Tu B'Av"                  to Row("15th of Av", "ט״ו באב"),
    "Tu BiShevat"              to Row("New Year of the Trees", "ט״ו בשבט"),
    "Lag BaOmer"               to Row("33rd of the Omer", "ל״ג בעומר"),
    "Sigd"                     to Row("Sigd", "סיגד"),

    "Feast of Weeks"           to Row("Pentecost", "חג השבעות"),
    "Sinai Assembly"           to Row("Sinai Assembly", "מעמד הר סיני"),
    "Passover (the sacrifice)" to Row("Passover (the sacrifice)", "פסח (הקרבן)"),
    "Unleavened Bread"         to Row("Unleavened Bread", "חג המצות"),
    "Unleavened Bread, first day"   to Row("Unleavened Bread, first day", "חג המצות, יום ראשון"),
    "Unleavened Bread, seventh day" to Row("Unleavened Bread, seventh day", "חג המצות, יום שביעי"),
    "Festival of the seventh month" to Row("Trumpets", "חג החודש השביעי"),
    "Day of Atonement"         to Row("Day of Atonement", "יום הכפורים"),
    "Tabernacles"              to Row("Tabernacles", "חג הסוכות"),
    "Tabernacles, first day"   to Row("Tabernacles, first day", "חג הסוכות, יום ראשון"),
    "Eighth Day Assembly"      to Row("Eighth Day Assembly", "עצרת היום השמיני"),

    // Muslim
    "Islamic New Year"         to Row("Islamic New Year", "رأس السنة الهجرية"),
    "Ashura"                   to Row("Ashura (the tenth of Muharram)", "عاشوراء"),
    "Mawlid (the Prophet's birthday)" to Row("The Prophet's birthday", "المولد النبوي"),
    "Isra and Mi'raj"          to Row("Night Journey and Ascension", "الإسراء والمعراج"),
    "Mid-Sha'ban"              to Row("Mid-Sha'ban", "ليلة النصف من شعبان"),
    "Ramadan begins"           to Row("Ramadan begins", "بداية رمضان"),
    "Laylat al-Qadr (27th, by tradition)" to Row("Night of Power (27th, by tradition)", "ليلة القدر"),
    "Eid al-Fitr"              to Row("Festival of Breaking the Fast", "عيد الفطر"),
    "Day of Arafah"            to Row("Day of Arafah", "يوم عرفة"),
    "Eid al-Adha"              to Row("Festival of Sacrifice", "عيد الأضحى"),
    "Jumu'ah (Friday prayer)"  to Row("Friday prayer", "الجمعة"),
  )

  /** The display form of an event name under a holy-day [set] and the event-names [mode]. Pentecost is
   *  marked Roman or Byzantine under those sets. LATIN is the name as given; ENGLISH the English form, or
   *  for an unknown name its parenthetical (capitalised) if it has one; ORIGINAL the original script.
   *  Anything the table does not know keeps its given name. */
  fun display(name: String, set: HolSet, mode: Int): String {
    // Checked before the mode, so the marked form shows in every mode, LATIN included. Under any
    // other set "Pentecost" has no row and comes back unchanged.
    if (name == "Pentecost" && set === HolSet.CATHOLIC) return "Pentecost (Roman)"
    if (name == "Pentecost" && set === HolSet.ORTHODOX) return "Pentecost (Byzantine)"
    if (mode == LATIN) return name
    // The key must match exactly, case included. A spelling the table lacks gets no row, though a
    // few variants are listed, such as "Rosh Hoshanah" and "Fast of Tammuz".
    val row = TABLE[name]
    // Any mode other than ENGLISH that reaches here takes the original-script branch, so an
    // out-of-range value behaves as ORIGINAL.
    return when (mode) {
      // For an unknown name, a trailing " (...)" supplies the English form with its first letter
      // raised: "X (the fast)" gives "The fast". Without such an ending the given name is kept.
      ENGLISH -> row?.english
        ?: Regex(" \\((.+)\\)$").find(name)?.groupValues?.get(1)?.replaceFirstChar { c -> c.uppercase() }
        ?: name
      // the Biblical and Samaritan sets show the original in their own scripts
      else -> row?.let {
        // Every other set, RABBINIC and MUSLIM included, gets the stored original unchanged, in
        // Hebrew or Arabic.
        when (set) {
          // Only names with a row are carried into these scripts. An unknown name falls through to
          // the given name below, still in Latin letters.
          HolSet.BIBLICAL -> WidgetModel.phoenicianScript(it.original)
          HolSet.SAMARITAN -> WidgetModel.samaritanScript(it.original)
          else -> it.original
        }
      } ?: name
    }
  }
}
