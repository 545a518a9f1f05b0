/*
 * Expands a fixed table of Roman festival dates into per-day calendar events for a requested date
 * range. Each table row gives a start and an end month/day. events reads them as Gregorian dates
 * in every scanned year, while eventsOriginal first converts them through RomanCalendar.toDay to
 * epoch days. Both walk each day of each row's span, keep only days inside [first, last]
 * inclusive, and group the resulting CalEvent objects in a TreeMap keyed by date. The map
 * therefore iterates in ascending date order, and days with no festival are absent.
 */
package ca.alretec.widget.core

import java.time.LocalDate
import java.util.TreeMap

/**
 * The Roman pagan festivals, by month and day.
 */
object RomanPagan {
    /** The Feast Table. [m]/[d] is where the entry starts; [em]/[ed] give its end for a
     * festival running several consecutive days, in the next year when [em] < [m];
     * single-day entries have em==m && ed==d. */
    class F(val m: Int, val d: Int, val em: Int, val ed: Int, val name: String, val detail: String)

    /**
     * Rows may overlap and share dates: on 2/13 both Faunalia and Parentalia apply, and each day's
     * list keeps them in table order because both methods scan this list in sequence. Every
     * month/day here must be a valid date in any scanned year, since events builds them with
     * LocalDate.of, which throws otherwise.
     */
    val FEST = listOf(
        F(1,1,1,1,"Kalends of Ianuarius (the consuls take office)","From 153 BC the consuls entered office on this day, with public vows and the taking of the auspices; the Kalends of every month were sacred to Juno"),
        F(1,9,1,9,"Agonalia (Janus)","The first of four Agonalia of the year, a sacrifice to Janus by the Rex sacrorum"),
        F(1,11,1,11,"Carmentalia","Festival of Carmenta, with Juturna honoured on the 11th"),
        F(1,15,1,15,"Carmentalia","Second day of the Carmentalia"),
        F(1,24,1,26,"Sementivae","Festival of sowing for Tellus and Ceres (Ovid's 24-26 January; also called the Paganalia): a movable festival kept here on Ovid's days"),
        F(2,13,2,13,"Faunalia","Minor festival of Faunus on the Tiber Island"),
        F(2,13,2,21,"Parentalia","Commemoration of the ancestors: temples closed, no fires on altars, no marriages, until the Feralia"),
        F(2,15,2,15,"Lupercalia","The Luperci run round the Palatine in goatskins; Faunus and the purification of the city"),
        F(2,17,2,17,"Quirinalia","Festival of Quirinus; also the general Fornacalia (the Oven Festival) for those who missed their own day"),
        F(2,21,2,21,"Feralia","The one public rite of the Parentalia, to the gods below (the di inferi)"),
        F(2,22,2,22,"Caristia","Cara Cognatio, 'Dear Kindred': a family meal shared in love and forgiveness"),
        F(2,23,2,23,"Terminalia","Festival of Terminus, god of boundaries"),
        F(2,24,2,24,"Regifugium","The 'flight of the king' (the expulsion of the kings)"),
        F(2,27,2,27,"Equirria","The first of two horse races to Mars on the Campus Martius"),
        F(3,1,3,1,"Matronalia","In honour of Juno Lucina, Mars' mother; also the Feriae Marti, the old New Year's Day when the sacred fire was renewed, with the dances of the Salii"),
        F(3,14,3,14,"Equirria (Mamuralia)","The second horse race to Mars, a Feriae Marti, also called the Mamuralia"),
        F(3,15,3,15,"Anna Perenna (Ides of Martius)","Feast of the year goddess Anna Perenna, on the Ides sacred to Jupiter"),
        F(3,16,3,17,"Argei","The procession of the Argei, effigies carried to the shrines of the city"),
        F(3,17,3,17,"Liberalia","In honour of Liber; also an Agonalia of Mars"),
        F(3,19,3,23,"Quinquatria (Minerva)","Quinquatrus, a Feriae Marti later a five-day festival of Minerva (the dedication of her Aventine temple)"),
        F(3,23,3,23,"Tubilustrium","Purification of the trumpets"),
        F(3,25,3,25,"Hilaria (Cybele and Attis)","The rejoicing for Attis' resurrection, the spring festival of Cybele"),
        F(4,1,4,1,"Veneralia","In honour of Venus"),
        F(4,4,4,10,"Megalesia","The Ludi Megalenses, games for the Magna Mater, Cybele"),
        F(4,12,4,19,"Cerialia","Festival and games of Ceres (the Ludi Cereri)"),
        F(4,15,4,15,"Fordicidia","Offering of a pregnant cow to Tellus, Earth"),
        F(4,21,4,21,"Parilia (the birthday of Rome)","Rustic festival of Pales and the dies natalis of Rome (Dies Romana, 753 BC)"),
        F(4,23,4,23,"Vinalia Priora","The first of two wine festivals, for last year's wine; Jupiter, later Venus"),
        F(4,25,4,25,"Robigalia","Agricultural festival to protect the grain from rust, with a dog sacrificed"),
        F(4,28,5,3,"Floralia","The Ludi Florales, games of Flora (27 April to 3 May)"),
        F(5,9,5,9,"Lemuria","Festival of the restless dead, household rites to drive out the lemures (first of three nights)"),
        F(5,11,5,11,"Lemuria","Second night of the Lemuria (Mania)"),
        F(5,13,5,13,"Lemuria","Third night of the Lemuria"),
        F(5,15,5,15,"Mercuralia","In honour of Mercury, on the Ides"),
        F(5,21,5,21,"Agonalia (Vediovis)","One of the four Agonalia, probably a third festival of Vediovis"),
        F(5,23,5,23,"Tubilustrium","The second purification of the trumpets"),
        F(6,7,6,15,"Vestalia","Festival of Vesta, the temple of the Vestals open to women; the rubbish swept out on the last day"),
        F(6,11,6,11,"Matralia","In honour of Mater Matuta"),
        F(6,13,6,15,"Quinquatrus Minusculae","The lesser Quinquatrus of the flute-players"),
        F(6,24,6,24,"Fors Fortuna","A rowdy festival of Fors Fortuna"),
        F(7,6,7,13,"Ludi Apollinares","Games for Apollo, first held in 212 BC"),
        F(7,7,7,7,"Nonae Caprotinae","The Serving Women's festival (Ancillarum Feriae)"),
        F(7,19,7,19,"Lucaria","Festival in the groves"),
        F(7,21,7,21,"Lucaria","Second day of the Lucaria"),
        F(7,23,7,23,"Neptunalia","In honour of Neptune, huts of leaves in the summer drought"),
        F(7,25,7,25,"Furrinalia","Public festival of Furrina"),
        F(8,13,8,13,"Nemoralia (Diana, Ides of Sextilis)","Diana's festival on the Aventine, slaves given the day off; Vortumnus, Fortuna, Hercules, Castor and Pollux, the Camenae and Flora honoured at their temples"),
        F(8,17,8,17,"Portunalia","In honour of Portunus"),
        F(8,19,8,19,"Vinalia Rustica","The second wine festival"),
        F(8,21,8,21,"Consualia","In honour of Consus, with a sacrifice on the Aventine"),
        F(8,23,8,23,"Vulcanalia","In honour of Vulcan, with sacrifices to Maia, the Nymphs and Ops Opifera"),
        F(8,24,8,24,"Mundus patet (24 August)","The first of three days when the mundus, the pit to the underworld, was opened"),
        F(8,25,8,25,"Opiconsivia","In honour of Ops Consivia at the Regia"),
        F(8,27,8,27,"Volturnalia","The Flamen Volturnalis sacrifices to Volturnus"),
        F(9,5,9,19,"Ludi Romani","The Roman Games, the oldest and most famous, in honour of Jupiter (5-19 September)"),
        F(9,13,9,13,"Epulum Iovis (Ides of September)","The banquet of Jupiter and the Capitoline Triad, the anniversary of the Temple of Jupiter Optimus Maximus"),
        F(10,5,10,5,"Mundus patet (5 October)","The second of the three days of the mundus opened"),
        F(10,11,10,11,"Meditrinalia","Tasting of the new wine, a rite of healing"),
        F(10,12,10,12,"Augustalia","In honour of the divinized Augustus (from 14 AD)"),
        F(10,13,10,13,"Fontinalia","In honour of Fons, god of springs"),
        F(10,15,10,15,"October Horse","Sacrifice of a horse to Mars on the Campus Martius"),
        F(10,19,10,19,"Armilustrium","Purification of the weapons, in honour of Mars"),
        F(11,4,11,17,"Ludi Plebeii","The Plebeian Games"),
        F(11,8,11,8,"Mundus patet (8 November)","The third of the three days of the mundus opened"),
        F(11,13,11,13,"Epulum Iovis (Ides of November)","A second banquet of Jupiter, with Feronia and Fortuna Primigenia"),
        F(11,24,12,17,"Brumalia","The winter solstice season's festival (from 24 November to 17 December in the list)"),
        F(12,3,12,3,"Bona Dea","The rites of the Good Goddess, for women only"),
        F(12,5,12,5,"Faunalia (country festival)","A country festival of Faunus held by the pagi"),
        F(12,11,12,11,"Agonalia (Indiges) and the Septimontium","The last Agonalia of the year, for Sol Indiges; also the Septimontium"),
        F(12,15,12,15,"Consualia (December)","The second Consualia of the year, in honour of Consus"),
        F(12,17,12,23,"Saturnalia","In honour of Saturn, with the public rite on the 17th; gift-giving, the masters serving the slaves (17-23 December)"),
        F(12,18,12,18,"Eponalia","In honour of Epona, goddess of horses"),
        F(12,19,12,19,"Opalia","In honour of Ops"),
        F(12,21,12,21,"Divalia (Angeronalia)","In honour of Angerona; Hercules and Ceres also received a sacrifice"),
        F(12,23,12,23,"Larentalia","Rites for Acca Larentia, the last day of the Saturnalia in gift-giving"),
        F(12,25,12,25,"Dies Natalis Solis Invicti","The Birthday of the Unconquered Sun (the Calendar of 354)"),
    )

    /**
     * Both bounds are inclusive; if first is after last, nothing passes the filter and the map is
     * empty. The TreeMap itself is returned, so its lists are mutable.
     */
    fun events(first: LocalDate, last: LocalDate): Map<LocalDate, List<CalEvent>> {
        // Lists are created lazily per date by getOrPut, so only days with at least one festival
        // get a key.
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        // Starting a year early lets a row that crosses the new year (em < m) and began before
        // first still supply its days that fall in first.year.
        var y = first.year - 1
        // last.year is the final year scanned; a row starting in it that wraps ends in last.year +
        // 1, and the filter removes those days.
        while (y <= last.year) {
            for (f in FEST) {
                var s = LocalDate.of(y, f.m, f.d)
                // The end year moves to y + 1 only for a wrapping row; otherwise start and end
                // share year y.
                val e = LocalDate.of(if (f.em < f.m) y + 1 else y, f.em, f.ed)
                // Inclusive walk from start to end: Floralia, 4/28 to 5/3, yields six days, each
                // labelled "4/28-5/3".
                while (!s.isAfter(e)) {
                    // Days outside the requested range are dropped here rather than by clipping
                    // the span, so a row partly inside the range contributes only its inner days.
                    if (!s.isBefore(first) && !s.isAfter(last))
                        // The last argument is the row's label: "m/d" for a single-day row such as
                        // Lupercalia's "2/15", or "m/d-em/ed" when the end differs from the start.
                        out.getOrPut(s) { mutableListOf() }
                            .add(CalEvent(f.name, "feast", f.detail, s, "${f.m}/${f.d}" + if (f.m == f.em && f.d == f.ed) "" else "-${f.em}/${f.ed}"))
                    s = s.plusDays(1)
                }
            }
            y++
        }
        return out
    }

    /** The same festivals with their dates read in the Roman calendar, via [RomanCalendar.toDay]. */
    fun eventsOriginal(first: LocalDate, last: LocalDate): Map<LocalDate, List<CalEvent>> {
        val out = TreeMap<LocalDate, MutableList<CalEvent>>()
        var y = first.year - 1
        // The scan covers one year on each side of the range; each day found is still filtered to
        // [first, last] below, so the extra years can add only days that fall inside it.
        while (y <= last.year + 1) {
            for (f in FEST) {
                // A null from toDay for either end skips that row for year y only; the same row is
                // tried again in the next year.
                val s = RomanCalendar.toDay(y, f.m, f.d) ?: continue
                val e = RomanCalendar.toDay(if (f.em < f.m) y + 1 else y, f.em, f.ed) ?: continue
                // h and e are epoch-day numbers, so stepping h by one advances one calendar day,
                // and LocalDate.ofEpochDay turns it back into a date.
                var h = s
                // The end day is included; when e precedes s the row yields nothing.
                while (h <= e) {
                    val dte = LocalDate.ofEpochDay(h)
                    if (!dte.isBefore(first) && !dte.isAfter(last))
                        // Labels match those of events with " (Roman Original)" appended, so
                        // entries from the two methods can be told apart.
                        out.getOrPut(dte) { mutableListOf() }
                            .add(CalEvent(f.name, "feast", f.detail, dte, "${f.m}/${f.d}" + (if (f.m == f.em && f.d == f.ed) "" else "-${f.em}/${f.ed}") + " (Roman Original)"))
                    h++
                }
            }
            y++
        }
        return out
    }
}
