/*
 * Builds the settings screen as one scrolling column of views. Each control writes straight to
 * WidgetPrefs and then calls changed(), which repaints every widget and this screen's fold
 * summaries. When started with a widget id it also configures that widget. A first placement is
 * accepted and the activity finishes at once; on a later visit the result starts as cancelled, and
 * only Done turns it into OK. fold() moves whatever a block has just added into a collapsible body
 * under a clickable line, and the open folds live in a companion set. The Hebrew calendar's kind,
 * authority and per-holiday boxes share the building flag with refreshBoxes(), so repainting them
 * from prefs is never taken as a choice.
 */
package ca.alretec.widget

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import ca.alretec.widget.core.Anglican
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.CivicHolidays
import ca.alretec.widget.core.HolSet
import ca.alretec.widget.core.LunarCalendar
import java.util.Locale

/**
 * GLOBAL settings: everything that governs the whole app and the widget.  Opened
 * with a widget id, it also sets that widget's own calendar and returns its result.
 */
class SettingsActivity : Activity() {

    /**
     * The set lives in the companion, not in the instance, so it outlives recreate() and rotation
     * for as long as the process does. Its keys are the fold keys passed to fold(), such as
     * "parsha", "sets", "versions", "each" and "selector".
     */
    companion object {
        // Which folds are open; kept across recreations of the screen.
        private val openFolds = HashSet<String>()
    }
    /**
     * Assigned first thing in onCreate. Every listener and helper reads it, so nothing may touch
     * it before that assignment.
     */
    private lateinit var prefs: WidgetPrefs
    /**
     * Stays INVALID_APPWIDGET_ID when the screen is opened without a widget. That value switches
     * off the result handling and the per-widget calendar section.
     */
    private var widgetId = 0
    /**
     * Setting isChecked from code fires a CheckBox's OnCheckedChangeListener whenever the state
     * changes. The kind, authority and holiday listeners test this flag so that a repaint never
     * writes back to prefs.
     */
    private var building = false   // refreshBoxes is laying out: its checks are NOT choices
    /**
     * Keyed by holiday id and filled inside the "Each holiday" fold. refreshBoxes() looks every id
     * up with getValue, which throws for a missing key, so every id from checkboxHolidays() needs
     * a box here before refreshBoxes() first runs. The fold's summary also counts the ticked boxes
     * here.
     */
    private val holidayBoxes = linkedMapOf<String, CheckBox>()
    /**
     * Keyed by the ids of typeLabels. refreshBoxes() ticks each box from prefs.typeOn(id).
     */
    private val typeBoxes = linkedMapOf<String, CheckBox>()
    /**
     * Keyed by the ids of authLabels. refreshBoxes() ticks each box from prefs.authOn(id).
     */
    private val authBoxes = linkedMapOf<String, CheckBox>()
    // The two axes of the Hebrew calendar's events, in the order they are listed:
    // the kind on top, the authority below.
    private val typeLabels = linkedMapOf(
        "sabbath" to "Sabbaths", "newmoon" to "New moons",
        "feast" to "Feasts", "fast" to "Fasts", "notable" to "Notable days")
    /**
     * These ids go unchanged to prefs.setAuth and prefs.authOn. They are the same strings a
     * holiday carries in d.auth.id, which refreshBoxes() compares and each holiday's label shows.
     */
    private val authLabels = linkedMapOf(
        "cb" to "Commanded in the Bible", "b" to "Biblical",
        "t" to "Tradition (minhag)")
    // Repaints the summary lines of this screen's folds; run by changed().
    private val foldRefresh = ArrayList<() -> Unit>()

    /**
     * Runs in a strict order: read the widget id, accept a first placement and leave, set the
     * cancelled result, build the column section by section, then call refreshBoxes() once every
     * box exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before anything else, because both the widget checks and every control below
        // read or write it.
        prefs = WidgetPrefs(this)

        // From the launcher this is called with no widget id: the settings stand alone
        // and apply to every screen instead of configuring one.
        widgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Only a real widget id reaches the configuration logic. The launcher path falls straight
        // through to building the screen.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The first call for an id marks it configured, so every later call for that same id
            // skips this branch and opens the full settings.
            if (!prefs.widgetConfigured(widgetId)) {
                // A newly placed widget is accepted at once; its settings open on a
                // later visit.
                prefs.setWidgetConfigured(widgetId)
                // The home screen's host expects the widget id back in the result intent; without
                // it the placement would not be confirmed.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_APPWIDGET_ID, widgetId))
                // Repaints every widget so the new one shows its face at once, before any setting
                // is touched.
                LunarWidgetProvider.updateAll(this)
                // The return after finish() keeps the rest of onCreate from building a screen that
                // is never shown.
                finish()
                return
            }
        }
        // Cancel until there is a reason not to, so backing out of a widget's settings
        // never leaves the half-configured widget on the home screen.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_APPWIDGET_ID, widgetId))
        }

        // Twelve density-independent pixels turned into pixels. At a density of 2.0 this gives 24
        // px, so pad / 2 is 12 px, pad / 4 is 6 px and the banner margin pad * 2 is 48 px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        // The single column that every section is added to. fold() works on child indices of this
        // column, so views must be appended to it in order.
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The top padding is zero here; the system-bar padding is applied to the ScrollView
            // below instead.
            setPadding(sideMargin(this@SettingsActivity), 0,
                       sideMargin(this@SettingsActivity), pad)
        }
        // With clipToPadding off, the content can scroll under the padding that padForSystemBars
        // adds, instead of being cut off at its edge.
        val scroll = ScrollView(this).apply {
            addView(col)
            clipToPadding = false
        }
        // Scroll from edge to edge; keep the content off the status and gesture bars.
        padForSystemBars(scroll, 0)
        setContentView(scroll)

        // Added first so that the bar stays at the top of the column, above the intro text.
        col.addView(ScreenBar.view(this, "settings"))

        col.addView(TextView(this).apply { text = getString(R.string.settings_intro) })
        // Binds col and pad so the blocks below can write heading("..."). Every fold block must
        // open with such a heading, because fold() deletes the first view its block adds.
        fun heading(text: String) = this.heading(col, pad, text)

        // --- Global settings: one banner over the whole section. ---
        banner(col, pad, "Global settings",
            "These apply to every screen and to the widget.")

        // --- Weekly readings: the order of the land of Israel, or of the Diaspora. ---
        fold(col, pad, "parsha", "Weekly readings",
            summary = { if (prefs.israel) "Israel" else "Diaspora" }) {
            // This is the heading fold() drops; the fold line shows the same title instead.
            heading("Weekly readings")
            CheckBox(this).apply {
                text = "The reading order of the land of Israel (the Jewish annual and " +
                    "modern triennial cycles; one day of each festival)"
                // Starts from the stored value. The listener is attached after this line, so
                // setting the initial state does not write it back.
                isChecked = prefs.israel
                // The stored flag is the only state; the fold summary reads it again as "Israel"
                // or "Diaspora" when changed() repaints it.
                setOnCheckedChangeListener { _, on -> prefs.israel = on; changed() }
            }.also { col.addView(it) }
            // A note only: the readings scheme itself is stored elsewhere, so nothing on this
            // screen writes it.
            col.addView(TextView(this).apply {
                text = "The scheme itself is chosen in the Readings box on the Events and " +
                    "Month screens, beside the calendar and the events; the readings follow " +
                    "the weeks of the year of the calendar in use."
                textSize = 12f
            })
        }

        // --- Which sets of holy days and holidays are listed ---
        fold(col, pad, "sets", "Holy days and holidays to list",
            summary = {
                val on = HolSet.values().filter { prefs.setOn(it.id) }
                "${on.size} of ${HolSet.values().size}" +
                    (if (on.isEmpty()) "" else ": ${on.take(3).joinToString(", ") {
                        it.label.substringBefore(" (") }}${if (on.size > 3) ", ..." else ""}")
            }) {
        // This heading is removed by fold(). The summary shows the ticked sets: with five ticked
        // out of N it reads "5 of N: A, B, C, ...", each label cut at " (", and with none it reads
        // just "0 of N".
        heading("Holy days and holidays to list")

        // The calendar's own list: every calendar marks its own days, plus whatever
        // sets are ticked below.
        CheckBox(this).apply {
            // Turns the calendar's own list on or off independently of the sets ticked below, as
            // the note under it explains.
            text = "Show the current calendar's events (each calendar lists its own days)"
            isChecked = prefs.ownDays
            setOnCheckedChangeListener { _, on -> prefs.ownDays = on; changed() }
        }.also { col.addView(it) }
        col.addView(TextView(this).apply {
            text = "On: every calendar lists its own holy days (the Samaritan calendar the " +
                "Samaritan ones, and so on) plus whatever else is ticked below. Off: " +
                "nothing is listed by default, but whatever is ticked below still is. " +
                "The ticked sets show each on its day in the calendar chosen for the widget."
            textSize = 12f
        })
        // One switch per listed set; as many as you like may be on.
        for (hs in HolSet.listing) {
            // One box per set in HolSet.listing. Each reads and writes its own id. These boxes are
            // not gated by building, because refreshBoxes() never touches them.
            CheckBox(this).apply {
                text = hs.label
                isChecked = prefs.setOn(hs.id)
                setOnCheckedChangeListener { _, on -> prefs.setSetOn(hs.id, on); changed() }
            }.also { col.addView(it) }
        }

        col.addView(TextView(this).apply {
            text = "Vancouver days (tick the ones you keep; the Vancouver set is chosen " +
                "in Holidays)"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, pad, 0, 0)
        })
        // Prefs keep the days switched off, so a name missing from vancouverOff starts ticked.
        // Ticking removes the name from that set and unticking adds it; the new set is assigned
        // back through the property so the change is stored.
        for (n in CivicHolidays.names(CivicHolidays.Set.VANCOUVER)) {
            CheckBox(this).apply {
                text = n
                // A day is ticked exactly when its name is absent from the stored off-set.
                isChecked = n !in prefs.vancouverOff
                setOnCheckedChangeListener { _, on ->
                    prefs.vancouverOff =
                        if (on) prefs.vancouverOff - n else prefs.vancouverOff + n
                    changed()
                }
            }.also { col.addView(it) }
        }

        col.addView(TextView(this).apply {
            text = "English days (tick the ones you keep; the English set is chosen " +
                "in Holidays)"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, pad, 0, 0)
        })
        // The same off-set scheme as above, applied to the list that names() returns with no set
        // argument. That list sits under the English days heading and is stored in civicOff.
        for (n in CivicHolidays.names()) {
            CheckBox(this).apply {
                text = n
                isChecked = n !in prefs.civicOff
                setOnCheckedChangeListener { _, on ->
                    prefs.civicOff = if (on) prefs.civicOff - n else prefs.civicOff + n
                    changed()
                }
            }.also { col.addView(it) }
        }

        // Premium calendar sources: a tick stays off and hands over to PaidVersion.
        listOf(
            "Google Calendar", "Microsoft Office 365 / Outlook", "Apple Calendar (iCal)"
        ).forEach { src ->
            CheckBox(this).apply {
                // These boxes read and write no pref. Their only job is to open the premium
                // hand-over.
                text = "$src (premium)"
                // The listener unticks the box at once, which fires it again with on set to false,
                // and that second call does nothing. The box therefore never stays ticked, and
                // PaidVersion.calendar receives the source's name.
                setOnCheckedChangeListener { cb, on ->
                    if (on) { cb.isChecked = false; PaidVersion.calendar(this@SettingsActivity, src) }
                }
            }.also { col.addView(it) }
        }
        } // end "Holy days and holidays to list"

        // --- The versions of the books: the readings and the singings of each tradition ---
        // The same three edition keys serve both the Anglican readings and singings. Each is
        // paired with the label Anglican.bookName gives it.
        val anOpts = listOf("1662", "1549", "1928").map { it to Anglican.bookName(it) }
        // Maps a stored Roman readings edition to its short name for the left column and the
        // summary. A value not in the map shows as empty text through orEmpty().
        val rnr = mapOf("1969" to "Ordo Lectionum Missae (1969)",
                        "1570" to "Missale Romanum (1570)")
        // Maps a stored Roman singings edition to its short name in the same way: an unknown key
        // shows nothing.
        val rns = mapOf("1971" to "Liturgia Horarum (1971)",
                        "1911" to "Divino Afflatu (1911)",
                        "1570" to "Breviarium Romanum (1570)")
        // Maps the stored Byzantine readings edition to its short name. calName() is appended to
        // it in the Kind built below.
        val byr = mapOf("present" to "Present (OCA)",
                        "1917" to "1917 (Russian books)")
        // Each tradition with its readings and its singings, each a menu of editions.
        val trads = listOf(
            Trad("anglican", "Anglican",
                Kind("anglicanReadings", anOpts, { Anglican.bookName(prefs.ver("anglicanReadings")) }, "Anglican readings: the Epistle and Gospel of the Sunday or holy day and the lessons of Morning and Evening Prayer. Cranmer's first Prayer Book of 1549 has its own Kalendar of lessons and its own Epistles and Gospels; the 1928 book has its own Table of Lessons for the Christian Year and its own Proper Lessons for the holy days."),
                Kind("anglicanSingings", anOpts, { Anglican.bookName(prefs.ver("anglicanSingings")) }, "Anglican singings: the Psalms of Morning and Evening Prayer, the Psalter by the days of the month and the Proper Psalms (1549: its own psalter days; 1928: its own division of the 27th, 29th and 30th days).")),
            Trad("roman", "Roman",
                Kind("romanReadings", listOf(
                    "1969" to "Ordo Lectionum Missae (1969): the Lectionary for Mass of Paul VI",
                    "1570" to "Missale Romanum (1570): the Roman Missal of Pius V"),
                    { rnr[prefs.ver("romanReadings")].orEmpty() }, "Roman readings: the Lectionary for Mass of 1969 (the three-year cycle of Sundays and the two-year cycle of weekdays), or the Roman Missal of Pius V as it stood before the reform of 1911 (Divinum Officium, Tridentine 1906): the Epistle and Gospel of the Sundays and of the days of the Time, a one-year cycle."),
                Kind("romanSingings", listOf(
                    "1971" to "Liturgia Horarum (1971): the Liturgy of the Hours of Paul VI",
                    "1911" to "Divino Afflatu (1911): the Roman Breviary of Pius X",
                    "1570" to "Breviarium Romanum (1570): the Roman Breviary of Pius V"),
                    { rns[prefs.ver("romanSingings")].orEmpty() }, "Roman singings: the psalms and canticles of the Hours: the four-week psalter of the Liturgy of the Hours (1971), or the psalter of the Breviary as Pius X reformed it in 1911 (Divino Afflatu: the whole Psalter in a week, short hours; the Roman feasts beyond the Prayer Book's table: details tbd), or the old psalter of the Breviary of Pius V (1570, before the reform of 1911).")),
            Trad("byzantine", "Byzantine",
                // The OCA's tables, or the 1917 books before the Revolution.  One
                // edition of the singings (the kathismata of the Psalter); both also
                // show the Byzantine calendar, chosen below their options.
                Kind("byzantineReadings", listOf(
                    "present" to "Present: the OCA's tables",
                    "1917" to "1917: the Russian books before the Revolution"),
                    { byr[prefs.ver("byzantineReadings")].orEmpty() + ", " + calName() },
                    "Byzantine readings: the Epistle and Gospel of the Divine Liturgy as the OCA's tables have them (present), or the Russian books before the Revolution of 1917: the same cycle, without the saints glorified since (Herman, Innocent and the Saints of Alaska, Tikhon of Moscow, Raphael of Brooklyn, John Kochurov, Alexander Hotovitzky).  The singings (the kathismata of the Psalter) have one edition.", cal = true),
                Kind(null, emptyList<Pair<String, String>>(), { "kathismata, ${calName()}" },
                    "Byzantine singings: the kathismata of the Psalter, which have one edition; the calendar below sets their dates.", cal = true))
        )
        // The fold's summary line: every tradition's current editions in one sentence.
        val trSummary: () -> String = {
            trads.joinToString("; ") { t ->
                t.name + ": " +
                    if (t.id == "byzantine")
                        (if (prefs.ver("byzantineReadings") == "1917")
                            "readings 1917, " else "") + calName()
                    else "readings ${t.readings.now()}, singings ${t.singings.now()}"
            }
        }
        // The summary strings every tradition together with "; ". With Anglican 1662, Roman
        // 1969/1971 and Byzantine 1917 on the Old calendar it reads "Anglican: readings …,
        // singings …; Roman: readings …, singings …; Byzantine: readings 1917, Old Calendar". For
        // the present Byzantine readings only the calendar's name is shown.
        fold(col, pad, "versions", "Versions of the books", summary = trSummary) {
        // Dropped by fold(), like every fold's first view.
        heading("Versions of the books")
        // Which tradition each menu shows; both start on Anglican.
        val sel = mutableMapOf("readings" to "anglican", "singings" to "anglican")
        // Radio ids run from 9900 for the editions and from 9950 for the Byzantine calendar
        // (idBase + 50). Which tradition is shown lives only in sel, which is rebuilt on every
        // onCreate, so after recreate() both menus open on Anglican again.
        menu(col, pad, trads, sel, "readings", "Readings", 9900)
        // The base 9960 keeps the singings menu's ids (9960 and up, and 10010–10011 for the
        // calendar) apart from those of the readings menu.
        menu(col, pad, trads, sel, "singings", "Singings", 9960)
        } // end "Versions of the books"

        // --- What the Hebrew calendar shows: presets, then the kinds and authorities of
        // its events.  refreshBoxes() repaints every box from the prefs. ---
        heading("Biblical set: show")
        // A horizontal row holding the two preset buttons. It lies outside any fold, so it is
        // always visible.
        val presets = LinearLayout(this)
        presets.orientation = LinearLayout.HORIZONTAL
        // The button is made with empty text by Fit.button and then given its label on the next
        // line.
        presets.addView(Fit.button(this, "").apply {
            text = "Torah only"
            setOnClickListener {
                // applyPreset only changes prefs. refreshBoxes() then repaints the kind, authority
                // and holiday boxes under the building gate and calls changed().
                prefs.applyPreset(LunarCalendar.Show.TORAH_ONLY); refreshBoxes() }
        })
        presets.addView(Fit.button(this, "").apply {
            text = "All traditional holidays"
            setOnClickListener {
                // Same path as the Torah-only preset: write the preset into prefs, then repaint
                // every box from them.
                prefs.applyPreset(LunarCalendar.Show.ALL_TRADITIONAL); refreshBoxes() }
        })
        col.addView(presets)

        // The kind and authority boxes lie outside any fold, so this heading stays on screen.
        heading("The Hebrew calendar's events: kind")
        for ((id, label) in typeLabels) {
            // Created unticked. The final refreshBoxes() in onCreate gives it its stored state.
            CheckBox(this).apply {
                text = label
                setOnCheckedChangeListener { _, on ->
                    if (!building) {   // the gate: a preset's replay repaints, it does not choose
                        // A kind toggle repaints every holiday box. A holiday without an override
                        // follows its kind and authority at once.
                        prefs.setType(id, on); refreshBoxes()
                    }
                }
            }.also { typeBoxes[id] = it; col.addView(it) }
        }
        heading("The Hebrew calendar's events: authority")
        for ((id, label) in authLabels) {
            // Created unticked like the kind boxes, and ticked from prefs by refreshBoxes().
            CheckBox(this).apply {
                text = label
                setOnCheckedChangeListener { _, on ->
                    if (!building) { prefs.setAuth(id, on); refreshBoxes() }
                }
            }.also { authBoxes[id] = it; col.addView(it) }
        }

        // The summary counts the holiday boxes that are ticked now.
        fold(col, pad, "each", "Each holiday", summary = {
            val all = LunarCalendar.checkboxHolidays()
            "${all.count { holidayBoxes[it.id]?.isChecked == true }} of ${all.size} shown"
        }) {
        // Dropped by fold(). The fold's summary counts ticked boxes, and all of them are still
        // unticked when fold() first paints. It reads "0 of N shown" until the changed() inside
        // the final refreshBoxes() repaints it.
        heading("Each holiday")
        // One checkbox per day: a tick by hand is stored as an override for that day
        // (see WidgetPrefs.holidayOverride).
        for (d in LunarCalendar.checkboxHolidays()) {
            // Created unticked; refreshBoxes() gives it the override, or else the
            // kind-and-authority result.
            CheckBox(this).apply {
                // Each label shows the holiday's name with its authority id in brackets, for
                // example "Name  (t)".
                text = "${d.name}  (${d.auth.id})"
                setOnCheckedChangeListener { _, on ->
                    if (!building) {
                        // Only changed() follows, not refreshBoxes(): an override affects just
                        // this day, so the other boxes need no repaint.
                        prefs.setHolidayOverride(d.id, on); changed() } }
            }.also { holidayBoxes[d.id] = it; col.addView(it) }
        }
        } // end "Each holiday"

        heading("Time")
        col.addView(TextView(this).apply {
            text = "How the Gregorian time on the dateline is written. A calendar " +
                "with a clock of its own (Hebrew hours and watches, Jewish hours of " +
                "the day and of the night, Samaritan, Chinese double-hours) shows it " +
                "beside the Gregorian time."
            textSize = 12f
        })
        // Radio ids are 9300 plus the position, so a stored timeMode of 0 means the 12-hour clock
        // and 1 means the 24-hour clock.
        col.addView(RadioGroup(this).apply {
            for ((v, label) in arrayOf("12-hour, with am/pm (2:05 pm)",
                                       "24-hour (14:05)").withIndex()) {
                addView(RadioButton(this@SettingsActivity).apply {
                    id = 9300 + v; text = label
                })
            }
            check(9300 + prefs.timeMode)
            // The stored mode is recovered by subtracting the base again: the id 9301 gives 1.
            setOnCheckedChangeListener { _, id -> prefs.timeMode = id - 9300; changed() }
        })

        // --- The premium version: on a debuggable build a switch, for testing (off
        // shows exactly what the free version shows). ---
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Shown only when the application's flags include FLAG_DEBUGGABLE.
            heading("Version")
            CheckBox(this).apply {
                text = "Premium version (for testing: off shows what the free version shows)"
                isChecked = prefs.premium
                // Writes the premium flag directly. Unlike most switches here, it does not call
                // changed().
                setOnCheckedChangeListener { _, on -> prefs.premium = on }
            }.also { col.addView(it) }
        }

        // --- How things are NAMED (the widget and the full-screen mode). ---
        heading("Names")
        col.addView(TextView(this).apply {
            text = "How the months and the events are named. English: translated names " +
                "where there are any (Passover, Tabernacles, the 7th month). Latin " +
                "letters: the original language's own names written in Latin letters " +
                "(Pesach, Sukkot, Ethanim). Original language: its own alphabet " +
                "(Hebrew, ancient Hebrew, Samaritan, Arabic, Chinese, Devanagari)."
            textSize = 12f
        })
        // Ids 9600–9602, and the stored value is the position: 0 English names, 1 Latin letters, 2
        // original alphabet.
        nameGroup(col, pad, "In the widget", 9600, { prefs.nameModeWidget },
                  { prefs.nameModeWidget = it })
        // The same three choices for full screen, with ids 9700–9702.
        nameGroup(col, pad, "In the full-screen mode", 9700, { prefs.nameModeFull },
                  { prefs.nameModeFull = it })

        // --- The language of the app's words: follow the calendar, or one of Lang's. ---
        heading("Language of the app's words")
        col.addView(TextView(this).apply {
            text = ("The help, the notes on the holy days and the names of the readings. "
                + "Follows the calendar (or the events set) unless one is chosen here; "
                + "the Language box on the Events and Month screens does the same. "
                + "The form (original alphabet, Latin letters or English) is the "
                + "setting above, in the full-screen mode. Other than English, these "
                + "are machine translations not yet checked by a native reader.")
            textSize = 12f
        })
        // "own" lets the calendar choose (the default); the rest are Lang's list.
        val langs = listOf("own" to "Follow the calendar") + Lang.LIST
        // Ids are 9800 plus the position in langs, and "own" sits at position 0.
        col.addView(RadioGroup(this).apply {
            for ((i, l) in langs.withIndex()) addView(RadioButton(this@SettingsActivity).apply {
                id = 9800 + i; text = l.second })
            // A stored code missing from langs gives indexOfFirst −1, which is raised to 0.
            // "Follow the calendar" is then shown checked, but nothing is written until the user
            // picks.
            check(9800 + langs.indexOfFirst { it.first == prefs.langFrom }.coerceAtLeast(0))
            setOnCheckedChangeListener { _, id ->
                prefs.langFrom = langs[id - 9800].first; changed() }
        })

        // --- Place: the device's location, or a latitude and longitude typed in. ---
        heading("Place")
        col.addView(TextView(this).apply {
            text = "The Jewish, Roman, Muslim and Indian hours depend on the latitude: " +
                "it is held between the northern and southern ends of each calendar's " +
                "own lands (a phone in Vancouver gets the Jewish hours of Metula), " +
                "and where it is not known the middle of those lands is used."
            textSize = 12f
        })
        // Accepts signed decimal numbers only. It is hidden while the location is used.
        val latManual = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            // NaN stands for no typed latitude, so the field is left empty and shows its hint.
            val lat = prefs.latitudeManual.takeUnless { it.isNaN() }
            if (lat != null) setText(lat.toString())
            hint = "latitude, degrees north (south is negative)"
            visibility = if (prefs.latitudeAuto) View.GONE else View.VISIBLE
        }
        col.addView(CheckBox(this).apply {
            text = "Use my location to calculate the time accurately"
            isChecked = prefs.latitudeAuto
            // Flipping the switch shows or hides the typed field at once. changed() runs before
            // any permission answer; the answer arrives later in onRequestPermissionsResult.
            setOnCheckedChangeListener { _, on ->
                prefs.latitudeAuto = on
                latManual.visibility = if (on) View.GONE else View.VISIBLE
                if (on && !prefs.hasLocationPermission()) {
                    // Asks for both fine and coarse location with request code 77, and only when
                    // the switch turns on without the permission already granted.
                    requestPermissions(arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                    ), 77)
                }
                changed()
            }
        })
        // Added after the switch so the typed field sits under it.
        col.addView(latManual)
        col.addView(Fit.button(this, "").apply {
            text = "Apply latitude"
            setOnClickListener {
                // Text that does not parse as a float is ignored and nothing is written. A value
                // like 95 is clamped to 90, and −120 to −90.
                latManual.text.toString().toFloatOrNull()?.let {
                    prefs.latitudeManual = it.coerceIn(-90f, 90f); changed() }
            }
        })

        heading("Names and place")
        col.addView(CheckBox(this).apply {
            // A single on/off flag in prefs, written by the listener below.
            text = "English names (Trumpets, Passover, ...)"
            isChecked = prefs.english
            setOnCheckedChangeListener { _, on -> prefs.english = on; changed() }
        })

        // Unlike the latitude field, this one is always filled from the stored value, so it never
        // shows its hint on opening.
        val manual = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
            setText(prefs.longitudeManual.toString())
            hint = "longitude, degrees east (west is negative)"
            // Hidden while the longitude comes from the time zone; the switch below shows and
            // hides it.
            visibility = if (prefs.longitudeAuto) View.GONE else View.VISIBLE
        }
        col.addView(CheckBox(this).apply {
            text = "Longitude from the time zone"
            isChecked = prefs.longitudeAuto
            setOnCheckedChangeListener { _, on ->
                prefs.longitudeAuto = on
                // Shows the typed field only when the time zone is not used, then repaints.
                manual.visibility = if (on) View.GONE else View.VISIBLE
                changed()
            }
        })
        col.addView(manual)
        col.addView(Fit.button(this, "").apply {
            text = "Apply longitude"
            setOnClickListener {
                // Unparsable text is ignored. A value is clamped to −180..180, so 200 becomes 180
                // and −200 becomes −180.
                manual.text.toString().toFloatOrNull()?.let {
                    prefs.longitudeManual = it.coerceIn(-180f, 180f); changed() }
            }
        })
        col.addView(Fit.button(this, "").apply {
            text = "Run the first-time setup again"
            setOnClickListener {
                // Opens the setup screen on top of this one; this screen stays underneath.
                startActivity(Intent(this@SettingsActivity, SetupActivity::class.java))
            }
        })

        // --- The widget: its calendar, the calendar selector and its background. ---
        banner(col, pad, "The widget",
            "Everything on the widget settings page is here too: the calendar the " +
            "widget counts in, its background, the calendar selector.")

        // --- The calendar the widget's FACE reads: one per instance, so a home screen
        // can show the Jewish month and the Islamic month side by side. ---
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Only a widget instance has a face of its own, so this choice appears only when the
            // screen was opened for one.
            heading("Calendar days of this widget")
            col.addView(RadioGroup(this).apply {
                for ((_, c) in Cal.listing.withIndex()) {
                    addView(RadioButton(this@SettingsActivity).apply {
                        // The id is 9100 plus the calendar's ordinal, not its position in
                        // Cal.listing. The stored face is therefore an ordinal: a calendar with
                        // ordinal 3 has id 9103 wherever it is listed.
                        id = 9100 + c.ordinal; text = c.label
                    })
                }
                // Checks the button for this widget's stored face, read with prefs.face(widgetId).
                check(9100 + prefs.face(widgetId))
                setOnCheckedChangeListener { _, id ->
                    prefs.setFace(widgetId, id - 9100); changed()
                }
            })
        }

        // --- The calendars offered in the selector under the row of buttons. ---
        fold(col, pad, "selector", "Calendars in the selector under the row of buttons",
            summary = {
                val on = Cal.values().filter { prefs.calOn(it.id) }
                "${on.size} of ${Cal.values().size}: ${on.take(3).joinToString(", ") {
                    it.label.substringBefore(" (") }}${if (on.size > 3) ", ..." else ""}"
            }) {
        // Dropped by fold(). The summary counts every Cal value that prefs.calOn reports as on.
        heading("Calendars in the selector under the row of buttons")
        for (c in Cal.listing) {
            // One box per listed calendar, each reading and writing its own id.
            CheckBox(this).apply {
                text = c.label
                isChecked = prefs.calOn(c.id)
                setOnCheckedChangeListener { _, on -> prefs.setCalOn(c.id, on); changed() }
            }.also { col.addView(it) }
        }
        } // end "Calendars in the selector under the row of buttons"

        // --- Background ---
        heading(getString(R.string.widget_bg_title))
        // Ids 9000–9002 in resource order, so the stored background is 0 dark, 1 glass or 2 clear.
        col.addView(RadioGroup(this).apply {
            for ((v, label) in intArrayOf(R.string.widget_bg_dark, R.string.widget_bg_glass, R.string.widget_bg_clear).withIndex()) {
                addView(RadioButton(this@SettingsActivity).apply {
                    id = 9000 + v; text = getString(label)
                })
            }
            check(9000 + prefs.background)
            setOnCheckedChangeListener { _, id -> prefs.background = id - 9000; changed() }
        })
        col.addView(TextView(this).apply {
            text = getString(R.string.widget_bg_note); textSize = 12f
        })

        // --- The Sky screen: its own section. ---
        banner(col, pad, "The Sky screen",
            "How the sky clock is drawn: the hours, the numerals, the watches of " +
            "the night, the turning of the numbers.")

        // --- The Sky screen: the hour numbering ---
        heading("Sky: the hours")
        col.addView(TextView(this).apply {
            text = "The sky clock is equinoctial, as a mechanical clock is: 24 equal " +
                "hours of 15 degrees. Its numbers, and the local time under it, are " +
                "either Hebrew: the twelve hours of the day from 6 am to 6 pm and the " +
                "twelve of the night from 6 pm to 6 am, each counted 1 to 12 (so 6 at " +
                "noon and at midnight, 12 at 6 am and 6 pm); or the modern clock " +
                "from midnight to midnight, AM/PM on 12 hours (12 at midnight and at " +
                "noon) or Military on 24 (0 to 23). Jewish: the dial keeps the Hebrew " +
                "numbers, but the local time is counted in the Jewish stretchy hours: " +
                "the day of 24 hours (Maimonides, Laws of the Sanctification of the " +
                "Month 6:2), twelve of the night from sunset to sunrise and twelve of " +
                "the day from sunrise to sunset, each stretching and shrinking with " +
                "the season, counted 0 to 23 from sunset (the sunrise and sunset of " +
                "your latitude, held no farther north or south than 56 degrees). " +
                "Midnight is on the line between the two poles."
        })
        // The stored value is the second half of each pair, not its position: Hebrew 0, Jewish 3,
        // AM/PM 1, Military 2. The radio ids are 9700 plus the position.
        col.addView(RadioGroup(this).apply {
            val opts = arrayOf(
                "Hebrew hours (equinoctial, numbered 1 to 12 from 6 am to 6 pm and from 6 pm to 6 am)" to 0,
                "Jewish hours (the stretchy hours: twelve of the night from sunset to sunrise and twelve of the day from sunrise to sunset, counted 0 to 23 from sunset)" to 3,
                "AM/PM hours (the 12-hour clock from midnight: the numbers 1 to 12 from midnight and from noon)" to 1,
                "Military hours (the 24-hour clock from midnight, 0 to 23)" to 2)
            for ((v, o) in opts.withIndex()) addView(RadioButton(this@SettingsActivity).apply {
                id = 9700 + v; text = o.first })
            // A stored 3 is found at position 1 and checks id 9701 (Jewish). A value not in the
            // list falls back to position 0, Hebrew.
            check(9700 + opts.indexOfFirst { it.second == prefs.skyHours }.coerceAtLeast(0))
            setOnCheckedChangeListener { _, id ->
                prefs.skyHours = opts[id - 9700].second
            }
        })
        heading("Sky: the numerals")
        col.addView(TextView(this).apply {
            text = "The numbers on the Sky clock in Arabic numerals (1 2 3), or in " +
                "Roman numerals (I II III; the Romans had no zero, so midnight on " +
                "the 24-hour clock is XXIV)."
        })
        col.addView(RadioGroup(this).apply {
            for ((v, label) in arrayOf(
                "Arabic numerals (1 2 3 ...)",
                "Roman numerals (I II III ...)").withIndex()) {
                addView(RadioButton(this@SettingsActivity).apply {
                    id = 9750 + v; text = label })
            }
            // Any stored value outside 0..1 is clamped for display, so the group always shows one
            // of the two choices checked.
            check(9750 + prefs.skyNumerals.coerceIn(0, 1))
            setOnCheckedChangeListener { _, id -> prefs.skyNumerals = id - 9750 }
        })
        heading("Sky: the watches of the night")
        col.addView(TextView(this).apply {
            text = "The night is divided into watches: three of four hours in the " +
                "Hebrew Bible (the beginning of the watches, Lamentations 2:19; the " +
                "middle watch, Judges 7:19; the morning watch, Exodus 14:24), four " +
                "of three hours in the Roman reckoning of the New Testament " +
                "(evening, midnight, cockcrow, morning; Mark 13:35). By default as " +
                "the hours."
        })
        col.addView(RadioGroup(this).apply {
            for ((v, o) in arrayOf(
                "As the hours (three with Hebrew hours, four with AM/PM or Military)" to 0,
                "Three watches of four hours (the Hebrew Bible)" to 3,
                "Four watches of three hours (Roman, the New Testament)" to 4)
                .withIndex()) {
                addView(RadioButton(this@SettingsActivity).apply {
                    id = 9800 + v; text = o.first })
            }
            // Watches are stored as 0, 3 or 4. A stored 4 has index 2 and checks id 9802; an
            // unknown value shows "As the hours".
            check(9800 + listOf(0, 3, 4).indexOf(prefs.skyWatches).coerceAtLeast(0))
            setOnCheckedChangeListener { _, id ->
                prefs.skyWatches = listOf(0, 3, 4)[id - 9800]
            }
        })
        heading("Sky: the hour numbers")
        col.addView(TextView(this).apply {
            text = "How the hour numbers round the poles on the Sky screen are " +
                "turned: always upright, like the seats of a Ferris wheel (the " +
                "default); facing inward, the pole being down; or facing outward, " +
                "the pole being up."
        })
        // Ids 9400–9402, and the stored value is the position: 0 upright, 1 inward, 2 outward.
        col.addView(RadioGroup(this).apply {
            for ((v, label) in arrayOf(
                "Upright, like the seats of a Ferris wheel",
                "Facing inward (the pole is down)",
                "Facing outward (the pole is up)").withIndex()) {
                addView(RadioButton(this@SettingsActivity).apply {
                    id = 9400 + v; text = label })
            }
            check(9400 + prefs.skyNumbers)
            setOnCheckedChangeListener { _, id -> prefs.skyNumbers = id - 9400 }
        })

        // --- The way back ---
        col.addView(Fit.button(this, "").apply {
            text = "Reset all settings to the defaults"
            setOnClickListener {
                // The reset happens only on the dialog's positive button; Cancel leaves everything
                // as it was.
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle("Reset all settings?")
                    .setMessage("Every setting goes back to what the app started with " +
                        "(the holiday sets, the versions of the books, the language, " +
                        "the Sky screen, the widget's look). Your notes stay.")
                    .setPositiveButton("Reset") { _, _ ->
                        prefs.resetAll(); changed()
                        // The widgets are repainted again after the reset prefs have been written.
                        LunarWidgetProvider.updateAll(this@SettingsActivity)
                        // Rebuilds every view from the reset prefs. openFolds lives in the
                        // companion, so the open folds stay open.
                        recreate()   // rebuild the page from the reset prefs
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        })
        // The credit line, above the donate link and Done.
        col.addView(TextView(this).apply {
            // Grey text at 12 sp, spaced pad above, to set it apart from the controls.
            text = "Moonday is made by one person."
            textSize = 12f
            setTextColor(0xFF666666.toInt())
            setPadding(0, pad, 0, 0)
        })
        // The donate link comes from PaidVersion and is placed above Done.
        col.addView(PaidVersion.donateLink(this, "Donate if it helps you"))

        col.addView(Fit.button(this, "").apply {
            text = "Done"
            setOnClickListener {
                // Repaints once more, so the widgets match the prefs before the screen closes.
                changed()
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // Replaces the cancelled result set in onCreate. Only Done confirms a widget's
                    // settings; backing out leaves it cancelled.
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_APPWIDGET_ID, widgetId))
                }
                finish()
            }
        })

        // Must come last. Every holiday box has to exist for its getValue lookup, and every fold
        // must already be registered so that its summary gets repainted.
        refreshBoxes()
    }

    /** The page is built from the prefs: the views' saved checks are not put back, since they
     *  would replay the old choices after Reset and cross the groups that share radio ids. */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {}

    /** A section heading. */
    private fun heading(col: LinearLayout, pad: Int, text: String) {
        // Spacing is pad above and a quarter of pad below, e.g. 24 px and 6 px at density 2.0.
        col.addView(TextView(this).apply {
            this.text = text; textSize = 16f; setPadding(0, pad, 0, pad / 4)
        })
    }

    /** [block] adds a group to [col]; its views are moved under a fold line built from
     *  [title] and [summary], which says what the group holds now.  The group shows
     *  only while the fold is open. */
    private fun fold(col: LinearLayout, pad: Int, key: String, title: String,
                     summary: () -> String, block: () -> Unit) {
        // The column's size before the block runs marks where the block's views begin.
        val start = col.childCount
        block()
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Collects exactly the views the block appended. Suppose the column held 5 children and
        // the block adds 4: children 5–8 are moved into the body.
        val added = (start until col.childCount).map { col.getChildAt(it) }
        added.forEach { col.removeView(it); body.addView(it) }
        if (body.childCount > 0) body.removeViewAt(0)   // the old flat heading; the fold line names it now
        val hd = TextView(this).apply {
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundColor(0xFFEEF2F6.toInt())
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
            // Made clickable so the listener set below takes taps on the header.
            isClickable = true
        }
        // Repaints the header and shows or hides the body. It is called on a tap and from
        // changed(), so a fold's state and summary are always read fresh.
        fun paint() {
            val open = key in openFolds
            val s = summary()
            // A closed fold reads like "▸ Weekly readings · Diaspora", an open one "▾ Weekly
            // readings · Diaspora". An empty summary drops the " · " part.
            hd.text = (if (open) "▾ " else "▸ ") + title +
                (if (s.isEmpty()) "" else " · $s")
            body.visibility = if (open) View.VISIBLE else View.GONE
        }
        hd.setOnClickListener {
            // Toggles the key's membership in the shared set, so the state outlives this activity.
            val open = key !in openFolds; if (open) openFolds.add(key) else openFolds.remove(key)
            paint()
        }
        // The list grows by one entry per fold on each onCreate. Every entry repaints its own
        // header and body.
        foldRefresh.add(::paint)   // summaries follow the holiday toggles and the presets
        paint()
        // The header goes in at the block's old starting index and the body right after it. The
        // fold therefore sits exactly where the block's content was, at indices 5 and 6 in the
        // example above.
        col.addView(hd, start, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = pad / 2 })
        col.addView(body, start + 1)
    }

    /** A section banner: the title in capitals on a dark band, with a short [note]
     *  under it on what the section is about. */
    private fun banner(col: LinearLayout, pad: Int, title: String, note: String) {
        col.addView(TextView(this).apply {
            // Locale.ROOT keeps the capitals independent of the device's language, since some
            // locales map letters such as i differently.
            text = title.uppercase(Locale.ROOT)
            textSize = 15f
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.08f
            setBackgroundColor(0xFF33495C.toInt())
            setPadding(pad / 2, pad / 3, pad / 2, pad / 3)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                     ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // The double pad above sets each section apart from the one before it.
            topMargin = pad * 2
        })
        // The note sits directly under the band, in small grey text.
        col.addView(TextView(this).apply { text = note; textSize = 12f; setTextColor(0xFF888888.toInt()) })
    }

    /** The Byzantine calendar in use: the Old (Julian) or the New (Revised Julian). */
    private fun calName(): String =
        if (prefs.version("byzantine", "new") == "old") "Old Calendar" else "New Calendar"

    /** The Readings or Singings menu: the traditions on the left, and on the right the
     *  chosen one's note and its editions. */
    private fun menu(col: LinearLayout, pad: Int, trads: List<Trad>, sel: MutableMap<String, String>,
                     kind: String, title: String, idBase: Int) {
        // The menu's title, bold and spaced pad above, over the two-column row.
        col.addView(TextView(this).apply {
            text = title; textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, pad, 0, 0)
        })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val right = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Width 0 with weight 1 for each column splits the row into two equal halves.
        row.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Fills both columns now; each click later refills them through menuFill itself.
        menuFill(left, right, trads, idBase, sel, kind, pad)
        col.addView(row)
    }

    /** The readings or the singings of a tradition, by [kind]. */
    private fun menuKindOf(kind: String, t: Trad): Kind = if (kind == "readings") t.readings else t.singings

    /** Redraws one menu: every tradition on the left, then the chosen one's note, its
     *  editions and, where it has one, the Byzantine calendar on the right. */
    private fun menuFill(left: LinearLayout, right: LinearLayout, trads: List<Trad>, idBase: Int,
                         sel: MutableMap<String, String>, kind: String, pad: Int) {
        // Both columns are cleared and rebuilt on every call. A click anywhere in the menu calls
        // this function again with the same arguments.
        left.removeAllViews(); right.removeAllViews()
        // sel only ever holds ids taken from trads, so first() always finds a tradition.
        val cur = trads.first { it.id == sel[kind] }
        val c = menuKindOf(kind, cur)
        // The chosen tradition gets a check mark and a tinted background.
        for (t in trads) left.addView(TextView(this).apply {
            // Rows not chosen start with two figure spaces to line up with the check mark. The
            // second line shows the current edition from now().
            text = (if (t === cur) "✓ " else "\u2007\u2007") + t.name + "\n" + menuKindOf(kind, t).now()
            textSize = 14f; setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
            if (t === cur) setBackgroundColor(0xFFEAF0F8.toInt())
            // Picking a tradition only changes which one the menu shows: sel is not stored in
            // prefs.
            setOnClickListener { sel[kind] = t.id; menuFill(left, right, trads, idBase, sel, kind, pad) }
        })
        // This source's NOTE, above however many choices it offers.
        right.addView(TextView(this).apply { setPadding(pad / 2, 0, 0, 0); text = c.note; textSize = 12f })
        // Without a pref key (the Byzantine singings) no editions are offered; only the note and
        // the calendar are shown.
        c.key?.let { key ->
            right.addView(RadioGroup(this).apply {
                // Ids are idBase plus the position, 9900, 9901 and so on in the readings menu.
                c.opts.forEachIndexed { v, o -> addView(RadioButton(this@SettingsActivity).apply { id = idBase + v; text = o.second }) }
                // An unknown stored edition falls back to the first option for display.
                check(idBase + c.opts.indexOfFirst { it.first == prefs.ver(key) }.coerceAtLeast(0))
                setOnCheckedChangeListener { _, id ->
                    prefs.setVersion(key, c.opts[id - idBase].first); changed()
                    menuFill(left, right, trads, idBase, sel, kind, pad)
                }
            })
        }
        // Only kinds marked cal get the Byzantine calendar choice under their editions.
        if (c.cal) {
            right.addView(TextView(this).apply {
                text = "Byzantine calendar (it governs the readings and the singings): the New Calendar (the Revised Julian, the civil dates: Nativity on 25 December, the OCA's tables) or the Old (the Julian: every fixed day 13 days later, Nativity on 7 January).  It sets the fixed feasts and fasts, the Epistle and Gospel of the saints and of the days between the fixed feasts, and the dates of the kathismata tables."
                textSize = 12f; setPadding(pad / 2, pad / 2, 0, 0)
            })
            right.addView(RadioGroup(this).apply {
                // Ids idBase + 50 for "new" and idBase + 51 for "old": 9950 and 9951 in the
                // readings menu, 10010 and 10011 in the singings.
                listOf("new", "old").forEachIndexed { v, k -> addView(RadioButton(this@SettingsActivity).apply { id = idBase + 50 + v; text = if (k == "old") "Old Calendar (Julian)" else "New Calendar (Revised Julian)" }) }
                // A missing stored value counts as "new", the same default calName() uses.
                check(idBase + 50 + listOf("new", "old").indexOf(prefs.version("byzantine", "new")).coerceAtLeast(0))
                setOnCheckedChangeListener { _, id ->
                    prefs.setVersion("byzantine", listOf("new", "old")[id - idBase - 50])
                    changed(); menuFill(left, right, trads, idBase, sel, kind, pad)
                }
            })
        }
    }

    /** A titled three-way choice of how names are written. */
    private fun nameGroup(col: LinearLayout, pad: Int, title: String, base: Int,
                          get: () -> Int, set: (Int) -> Unit) {
        col.addView(TextView(this).apply {
            // The title gets half of pad above it, less than a full heading.
            text = title; setPadding(0, pad / 2, 0, 0)
        })
        col.addView(RadioGroup(this).apply {
            for ((v, label) in arrayOf("English names", "Latin letters (transliteration)",
                "Original language and alphabet").withIndex())
                // Ids are base plus the position; get() must return 0, 1 or 2 for a button to be
                // checked.
                addView(RadioButton(this@SettingsActivity).apply { id = base + v; text = label })
            check(get() + base)
            // Subtracting the base gives the stored mode back.
            setOnCheckedChangeListener { _, id -> set(id - base); changed() }
        })
    }

    /** The location permission has been answered: refresh the location and paint. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Runs for any request code. The location is refreshed, and its callback repaints once the
        // refresh calls back.
        prefs.refreshLocation(this) { changed() }
        // "Don't ask again" (or a kept no) surfaces as NO rationale and no grant:
        // a permission already denied forever never shows its dialog, so without
        // this the tick did nothing at all.  Send the user where the switch lives.
        if (!prefs.hasLocationPermission() && !shouldShowRequestPermissionRationale(
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            Toast.makeText(this,
                "Turn on Location under Permissions", Toast.LENGTH_LONG).show()
            // The app details settings action with this package's URI opens the page where the
            // user can grant the location permission.
            startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:$packageName")))
        }
        // Repaints even when no location came, so the widgets follow the current prefs.
        changed()
    }

    private fun skyMapChanged(group: RadioGroup, checked: Int) {
        // The radio id minus its base of 9500 is the stored map value.
        prefs.skyMap = checked - 9500
    }

    private fun skyGlobeChanged(group: RadioGroup, checked: Int) {
        // The radio id minus its base of 9600 is the stored globe value.
        prefs.skyGlobe = checked - 9600
    }

    /** Repaint every box from the prefs. Called after a preset and after every kind or
     *  authority toggle, so the kind/authority boxes and each holiday box never drift
     *  out of step with what is actually shown. */
    private fun refreshBoxes() {
        // Raised for the whole repaint, so the listeners of the boxes below do nothing while they
        // are set.
        building = true   // these checks are the layout, not choices: no write back
        // Ticks each kind box from its stored state.
        typeBoxes.forEach { (id, b) -> b.isChecked = prefs.typeOn(id) }
        // Ticks each authority box from its stored state.
        authBoxes.forEach { (id, b) -> b.isChecked = prefs.authOn(id) }
        for (d in LunarCalendar.checkboxHolidays()) {
            // A stored override wins. Otherwise a holiday is ticked only when both its kind and
            // its authority are on: with feasts on and tradition off, a tradition feast without an
            // override shows unticked.
            holidayBoxes.getValue(d.id).isChecked =
                prefs.holidayOverride(d.id) ?: (prefs.typeOn(d.type.id) && prefs.authOn(d.auth.id))
        }
        // Lowered before changed(), so later ticks by the user are stored again.
        building = false
        // Repaints the widgets and the fold summaries, such as the count in "Each holiday".
        changed()
    }

    /** After any change: repaint the widgets and this screen's fold summaries. */
    private fun changed() {
        // Every widget is repainted, not only the one this screen may have been opened for.
        LunarWidgetProvider.updateAll(this)
        // Runs paint() for every fold registered on this screen, so each header shows its current
        // summary.
        for (f in foldRefresh) f()   // this screen's own folds, which this page redraws
    }

    /** A tradition with its readings and its singings. */
    private class Trad(val id: String, val name: String, val readings: Kind, val singings: Kind)

    /** One menu of a tradition: the pref [key] of its edition (null when it has only
     *  one), the editions [opts], the current edition's text [now], the [note], and
     *  whether the Byzantine calendar is chosen with it ([cal]). */
    private class Kind(val key: String?, val opts: List<Pair<String, String>>,
                       val now: () -> String, val note: String, val cal: Boolean = false)
}
