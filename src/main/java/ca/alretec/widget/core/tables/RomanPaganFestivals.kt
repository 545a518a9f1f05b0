/*
 * Holds a fixed table of Roman festivals and has no behaviour of its own. Callers read `columns`
 * to learn which position holds which field, then index into each entry of `rows` by that
 * position. Every row has six values in `columns` order: four Ints, then a name String and a
 * detail String. Rows carry no year, so the same month and day pairs stand for every year. Rows
 * run in non-decreasing order of their first two values, so a reader that scans in order meets
 * January first and December last.
 */
package ca.alretec.widget.core.tables

/**
 * As a Kotlin object there is one shared instance, and both lists are built once, when the object
 * is first accessed. The lists are exposed as read-only `List`s, so callers cannot add or remove
 * rows through them, and every caller sees the same data. Nothing here filters, sorts or looks up
 * rows. Any query, such as finding the festivals on a given date, has to be written by the caller
 * against `columns` and `rows`.
 */
object RomanPaganFestivals {
    /**
     * Gives the position of each field in a row. For example, `columns.indexOf("em")` is 2, so
     * `row[2]` holds that value. An unknown name makes `indexOf` return -1, and `row[-1]` then
     * throws `IndexOutOfBoundsException`. The names are matched exactly and are case-sensitive.
     * Reordering this list without reordering every row would make name lookups read the wrong
     * values.
     */
    val columns = listOf("m", "d", "em", "ed", "name", "detail")
    /**
     * The third and fourth values repeat the first two for single-day rows, as in Lupercalia (2,
     * 15, 2, 15). They differ for rows that span several days: Ludi Romani runs from (9, 5) to (9,
     * 19), which matches the "5-19 September" in its detail. Brumalia runs from (11, 24) to (12,
     * 17) and crosses a month, so a date test must compare month and day pairs rather than days
     * alone. Dates and names are not unique: (2, 13) starts two rows, Lemuria appears three times,
     * and Parentalia's span contains Lupercalia. The declared type is `Any?`, so callers must cast
     * each value, for example `row[0] as Int`. No row holds a null.
     */
    val rows: List<List<Any?>> = listOf(
        listOf(1, 1, 1, 1, "Kalends of Ianuarius (the consuls take office)", "From 153 BC the consuls entered office on this day, with public vows and the taking of the auspices; the Kalends of every month were sacred to Juno"),
        listOf(1, 9, 1, 9, "Agonalia (Janus)", "The first of four Agonalia of the year, a sacrifice to Janus by the Rex sacrorum"),
        listOf(1, 11, 1, 11, "Carmentalia", "Festival of Carmenta, with Juturna honoured on the 11th"),
        listOf(1, 15, 1, 15, "Carmentalia", "Second day of the Carmentalia"),
        listOf(1, 24, 1, 26, "Sementivae", "Festival of sowing for Tellus and Ceres (Ovid's 24-26 January; also called the Paganalia): a movable festival kept here on Ovid's days"),
        listOf(2, 13, 2, 13, "Faunalia", "Minor festival of Faunus on the Tiber Island"),
        listOf(2, 13, 2, 21, "Parentalia", "Commemoration of the ancestors: temples closed, no fires on altars, no marriages, until the Feralia"),
        listOf(2, 15, 2, 15, "Lupercalia", "The Luperci run round the Palatine in goatskins; Faunus and the purification of the city"),
        listOf(2, 17, 2, 17, "Quirinalia", "Festival of Quirinus; also the general Fornacalia (the Oven Festival) for those who missed their own day"),
        listOf(2, 21, 2, 21, "Feralia", "The one public rite of the Parentalia, to the gods below (the di inferi)"),
        listOf(2, 22, 2, 22, "Caristia", "Cara Cognatio, 'Dear Kindred': a family meal shared in love and forgiveness"),
        listOf(2, 23, 2, 23, "Terminalia", "Festival of Terminus, god of boundaries"),
        listOf(2, 24, 2, 24, "Regifugium", "The 'flight of the king' (the expulsion of the kings)"),
        listOf(2, 27, 2, 27, "Equirria", "The first of two horse races to Mars on the Campus Martius"),
        listOf(3, 1, 3, 1, "Matronalia", "In honour of Juno Lucina, Mars' mother; also the Feriae Marti, the old New Year's Day when the sacred fire was renewed, with the dances of the Salii"),
        listOf(3, 14, 3, 14, "Equirria (Mamuralia)", "The second horse race to Mars, a Feriae Marti, also called the Mamuralia"),
        listOf(3, 15, 3, 15, "Anna Perenna (Ides of Martius)", "Feast of the year goddess Anna Perenna, on the Ides sacred to Jupiter"),
        listOf(3, 16, 3, 17, "Argei", "The procession of the Argei, effigies carried to the shrines of the city"),
        listOf(3, 17, 3, 17, "Liberalia", "In honour of Liber; also an Agonalia of Mars"),
        listOf(3, 19, 3, 23, "Quinquatria (Minerva)", "Quinquatrus, a Feriae Marti later a five-day festival of Minerva (the dedication of her Aventine temple)"),
        listOf(3, 23, 3, 23, "Tubilustrium", "Purification of the trumpets"),
        listOf(3, 25, 3, 25, "Hilaria (Cybele and Attis)", "The rejoicing for Attis' resurrection, the spring festival of Cybele"),
        listOf(4, 1, 4, 1, "Veneralia", "In honour of Venus"),
        listOf(4, 4, 4, 10, "Megalesia", "The Ludi Megalenses, games for the Magna Mater, Cybele"),
        listOf(4, 12, 4, 19, "Cerialia", "Festival and games of Ceres (the Ludi Cereri)"),
        listOf(4, 15, 4, 15, "Fordicidia", "Offering of a pregnant cow to Tellus, Earth"),
        listOf(4, 21, 4, 21, "Parilia (the birthday of Rome)", "Rustic festival of Pales and the dies natalis of Rome (Dies Romana, 753 BC)"),
        listOf(4, 23, 4, 23, "Vinalia Priora", "The first of two wine festivals, for last year's wine; Jupiter, later Venus"),
        listOf(4, 25, 4, 25, "Robigalia", "Agricultural festival to protect the grain from rust, with a dog sacrificed"),
        listOf(4, 28, 5, 3, "Floralia", "The Ludi Florales, games of Flora (27 April to 3 May)"),
        listOf(5, 9, 5, 9, "Lemuria", "Festival of the restless dead, household rites to drive out the lemures (first of three nights)"),
        listOf(5, 11, 5, 11, "Lemuria", "Second night of the Lemuria (Mania)"),
        listOf(5, 13, 5, 13, "Lemuria", "Third night of the Lemuria"),
        listOf(5, 15, 5, 15, "Mercuralia", "In honour of Mercury, on the Ides"),
        listOf(5, 21, 5, 21, "Agonalia (Vediovis)", "One of the four Agonalia, probably a third festival of Vediovis"),
        listOf(5, 23, 5, 23, "Tubilustrium", "The second purification of the trumpets"),
        listOf(6, 7, 6, 15, "Vestalia", "Festival of Vesta, the temple of the Vestals open to women; the rubbish swept out on the last day"),
        listOf(6, 11, 6, 11, "Matralia", "In honour of Mater Matuta"),
        listOf(6, 13, 6, 15, "Quinquatrus Minusculae", "The lesser Quinquatrus of the flute-players"),
        listOf(6, 24, 6, 24, "Fors Fortuna", "A rowdy festival of Fors Fortuna"),
        listOf(7, 6, 7, 13, "Ludi Apollinares", "Games for Apollo, first held in 212 BC"),
        listOf(7, 7, 7, 7, "Nonae Caprotinae", "The Serving Women's festival (Ancillarum Feriae)"),
        listOf(7, 19, 7, 19, "Lucaria", "Festival in the groves"),
        listOf(7, 21, 7, 21, "Lucaria", "Second day of the Lucaria"),
        listOf(7, 23, 7, 23, "Neptunalia", "In honour of Neptune, huts of leaves in the summer drought"),
        listOf(7, 25, 7, 25, "Furrinalia", "Public festival of Furrina"),
        listOf(8, 13, 8, 13, "Nemoralia (Diana, Ides of Sextilis)", "Diana's festival on the Aventine, slaves given the day off; Vortumnus, Fortuna, Hercules, Castor and Pollux, the Camenae and Flora honoured at their temples"),
        listOf(8, 17, 8, 17, "Portunalia", "In honour of Portunus"),
        listOf(8, 19, 8, 19, "Vinalia Rustica", "The second wine festival"),
        listOf(8, 21, 8, 21, "Consualia", "In honour of Consus, with a sacrifice on the Aventine"),
        listOf(8, 23, 8, 23, "Vulcanalia", "In honour of Vulcan, with sacrifices to Maia, the Nymphs and Ops Opifera"),
        listOf(8, 24, 8, 24, "Mundus patet (24 August)", "The first of three days when the mundus, the pit to the underworld, was opened"),
        listOf(8, 25, 8, 25, "Opiconsivia", "In honour of Ops Consivia at the Regia"),
        listOf(8, 27, 8, 27, "Volturnalia", "The Flamen Volturnalis sacrifices to Volturnus"),
        listOf(9, 5, 9, 19, "Ludi Romani", "The Roman Games, the oldest and most famous, in honour of Jupiter (5-19 September)"),
        listOf(9, 13, 9, 13, "Epulum Iovis (Ides of September)", "The banquet of Jupiter and the Capitoline Triad, the anniversary of the Temple of Jupiter Optimus Maximus"),
        listOf(10, 5, 10, 5, "Mundus patet (5 October)", "The second of the three days of the mundus opened"),
        listOf(10, 11, 10, 11, "Meditrinalia", "Tasting of the new wine, a rite of healing"),
        listOf(10, 12, 10, 12, "Augustalia", "In honour of the divinized Augustus (from 14 AD)"),
        listOf(10, 13, 10, 13, "Fontinalia", "In honour of Fons, god of springs"),
        listOf(10, 15, 10, 15, "October Horse", "Sacrifice of a horse to Mars on the Campus Martius"),
        listOf(10, 19, 10, 19, "Armilustrium", "Purification of the weapons, in honour of Mars"),
        listOf(11, 4, 11, 17, "Ludi Plebeii", "The Plebeian Games"),
        listOf(11, 8, 11, 8, "Mundus patet (8 November)", "The third of the three days of the mundus opened"),
        listOf(11, 13, 11, 13, "Epulum Iovis (Ides of November)", "A second banquet of Jupiter, with Feronia and Fortuna Primigenia"),
        listOf(11, 24, 12, 17, "Brumalia", "The winter solstice season's festival (from 24 November to 17 December in the list)"),
        listOf(12, 3, 12, 3, "Bona Dea", "The rites of the Good Goddess, for women only"),
        listOf(12, 5, 12, 5, "Faunalia (country festival)", "A country festival of Faunus held by the pagi"),
        listOf(12, 11, 12, 11, "Agonalia (Indiges) and the Septimontium", "The last Agonalia of the year, for Sol Indiges; also the Septimontium"),
        listOf(12, 15, 12, 15, "Consualia (December)", "The second Consualia of the year, in honour of Consus"),
        listOf(12, 17, 12, 23, "Saturnalia", "In honour of Saturn, with the public rite on the 17th; gift-giving, the masters serving the slaves (17-23 December)"),
        listOf(12, 18, 12, 18, "Eponalia", "In honour of Epona, goddess of horses"),
        listOf(12, 19, 12, 19, "Opalia", "In honour of Ops"),
        listOf(12, 21, 12, 21, "Divalia (Angeronalia)", "In honour of Angerona; Hercules and Ceres also received a sacrifice"),
        listOf(12, 23, 12, 23, "Larentalia", "Rites for Acca Larentia, the last day of the Saturnalia in gift-giving"),
        listOf(12, 25, 12, 25, "Dies Natalis Solis Invicti", "The Birthday of the Unconquered Sun (the Calendar of 354)"),
    )
}
