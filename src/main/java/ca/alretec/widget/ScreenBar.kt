/*
 * Builds the navigation bar at the top of the app's screens and, where calendars apply, the
 * settings panel under it. view assembles a row holding a burger menu and four chips, then adds
 * tabs, a summary line and a hidden panel when calendars is true. Every screen button routes
 * through go, which looks up an activity class by string id and starts it. Opening a tab fills the
 * shared panel by running that tab's builder lambda, hides the views after the bar, and registers
 * a closer so that the window callback installed by hookBack turns Back into closing the panel.
 * Each choice is written to WidgetPrefs at once, and closing a panel after a change recreates the
 * activity.
 */
package ca.alretec.widget

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.TextView
import ca.alretec.widget.core.Anglican
import ca.alretec.widget.core.Cal
import ca.alretec.widget.core.EventNames
import ca.alretec.widget.core.HolSet
import ca.alretec.widget.core.Parsha
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Navigation between the app's screens: one row of four - Events, Calendar (the month), Clock (the sky) and Help - and everything
 * else in a drop-down behind the burger at its left.
 *
 * On screens where calendars apply, tabs under the row open a settings panel in place, under the buttons; tapping the tab again,
 * Done, or Back closes it.
 */
object ScreenBar {
    /**
     * Each entry is an id, a label and the activity class to start; go matches on the id and
     * starts the class, so any id used by MENU or ROW must appear here or its button does nothing.
     */
    private val SCREENS = listOf(
        Triple("events", "Events", MainActivity::class.java),
        Triple("month", "Month", MonthActivity::class.java),
        Triple("sky", "Sky", SkyActivity::class.java),

        Triple("settings", "Settings", SettingsActivity::class.java),
        Triple("help", "Help", HelpActivity::class.java),
        Triple("feedback", "Feedback", FeedbackActivity::class.java),

        Triple("premium", "Premium", PremiumActivity::class.java),
        Triple("support", "Support", SupportActivity::class.java),
        Triple("about", "About", AboutActivity::class.java),
    )

    private val GROUP: Set<String> = setOf("feedback")

    /**
     * The drop-down entries in adapter order; the clicked position indexes straight back into this
     * list to find the id, so labels and ids must stay paired.
     */
    private val MENU = listOf(
        "settings" to "Settings", "feedback" to "Feedback",
        "premium" to "Get premium", "support" to "Support", "about" to "About",
    )

    /** The chips always shown; the drop-down beside them holds the rest. */
    private val ROW = listOf("events" to "Events", "month" to "Calendar", "sky" to "Clock", "help" to "Help")

    /**
     * Sets the text colour and replaces the button's default background with a solid rounded
     * GradientDrawable; the 6 dp radius is scaled by density, e.g. 12 px at density 2.
     */
    fun compactDark(b: Button, a: Activity) {
        val d = a.resources.displayMetrics.density
        b.setTextColor(0xFFDDE3EA.toInt())
        b.background = GradientDrawable().apply { setColor(0xFF1E252E.toInt()); cornerRadius = 6 * d }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance of the target forward and clears the
     * activities above it, rather than stacking a new copy; an unknown id returns false without
     * launching anything.
     */
    fun go(a: Activity, id: String): Boolean {
        val t = SCREENS.firstOrNull { it.first == id }?.third ?: return false
        a.startActivity(Intent(a, t).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        // Other screens finish after launching so they do not pile up behind the new one; a
        // MainActivity caller is never finished here, and neither is any caller when MainActivity
        // is the target.
        if (a !is MainActivity && t != MainActivity::class.java) a.finish()
        return true
    }

    /**
     * The row of screen chips, the drop-down for the rest, and (on screens where calendars apply) the calendar selector panel under them.
     */
    fun view(a: Activity, active: String, calendars: Boolean = true): View {
        val d = a.resources.displayMetrics.density
        val rowView = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            // Sets the height of every button in the row: 40 dp, e.g. 80 px at density 2.
            val h = (40 * d).toInt()
            val burger = Button(a).apply {
                text = "\u2630"; contentDescription = "Menu"
                plain(d, calendars, a, this)
                setTextSize(18f)
                // The burger is dimmed when a menu screen is showing, but it stays enabled so the
                // menu can still be opened from there.
                if (MENU.any { it.first == active }) alpha = 0.45f
                setOnClickListener { v ->
                    ListPopupWindow(a).apply {
                        anchorView = v; width = (170 * d).toInt(); isModal = true
                        setAdapter(ArrayAdapter(a, android.R.layout.simple_list_item_1, MENU.map { it.second }))
                        // The popup is dismissed first; choosing the screen already shown only
                        // closes it.
                        setOnItemClickListener { _, _, pos, _ -> dismiss(); if (MENU[pos].first != active) go(a, MENU[pos].first) }
                        show()
                    }
                }
            }
            // Weights give the burger 0.7 against 1 for each of the four chips, so it takes 0.7 /
            // 4.7, about 15% of the width.
            addView(burger, LinearLayout.LayoutParams(0, h, 0.7f).apply { rightMargin = (2 * d).toInt() })
            for ((id, label) in ROW) {
                val b = Button(a).apply {
                    text = label
                    plain(d, calendars, a, this)
                    // The chip for the current screen is dimmed and disabled so it cannot relaunch
                    // its own screen.
                    alpha = if (id == active) 0.45f else 1f
                    isEnabled = id != active
                    setOnClickListener { go(a, id) }
                }
                addView(b, LinearLayout.LayoutParams(0, h, 1f).apply { leftMargin = (1f * d).toInt(); rightMargin = (1f * d).toInt() })
            }
        }
        // root is lateinit because calendarSelector gets a lambda that reads it only later, when a
        // tab is tapped; calling it while the layout is still being built would throw.
        lateinit var root: LinearLayout
        root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            addView(rowView)
            if (calendars) addView(calendarSelector(a) { root })
        }
        // Called on every build, but the hooked map makes the window callback get wrapped only
        // once per activity.
        hookBack(a)
        return root
    }

    /** Plain compact styling for the bar's buttons; dark when the screen has no calendar panel. */
    private fun plain(d: Float, calendars: Boolean, a: Activity, b: Button) {
        // Zero minimum sizes, small side padding and a single line let five buttons share one row
        // without being pushed wider.
        b.isAllCaps = false; b.minWidth = 0; b.minimumWidth = 0; b.minHeight = 0; b.minimumHeight = 0
        b.setPadding((4 * d).toInt(), 0, (4 * d).toInt(), 0); b.maxLines = 1; b.setTextSize(14f)
        if (!calendars) compactDark(b, a)
    }

    /** While the panel is open, Back closes it instead of leaving the screen. The closer holds its
     *  activity, so it is held here weakly (else the weak key never clears) and by the decor view. */
    private val closers = WeakHashMap<Activity, WeakReference<() -> Unit>>()
    /**
     * Records the activities whose window callback is already wrapped; put returns the previous
     * value, so non-null means this activity was hooked before.
     */
    private val hooked = WeakHashMap<Activity, Boolean>()
    private fun hookBack(a: Activity) {
        if (hooked.put(a, true) != null) return
        val cb = a.window.callback
        // Delegating to the callback captured at hook time forwards every event except key
        // dispatch unchanged.
        a.window.callback = object : Window.Callback by cb {
            override fun dispatchKeyEvent(e: KeyEvent): Boolean {
                val close = closers[a]?.get()
                // Both the down and the up of Back are consumed while a closer exists, but closing
                // happens on up only; closing on down would remove the closer, and the matching up
                // would then reach the activity and leave the screen.
                if (e.keyCode == KeyEvent.KEYCODE_BACK && close != null) {
                    if (e.action == KeyEvent.ACTION_UP) close()
                    return true
                }
                return cb.dispatchKeyEvent(e)
            }
        }
    }

    /** A holiday set's display name. */
    fun setLabel(hs: HolSet?): String = when (hs) {
        null -> "None"
        HolSet.BIBLICAL -> "Hebrew"
        HolSet.RABBINIC -> "Jewish"
        HolSet.ORTHODOX -> "Byzantine"
        HolSet.HINDU -> "Indian"
        HolSet.PAGAN -> "Roman (pagan)"
        else -> hs.short
    }

    /** Tabs for the calendar, the holiday sets, the readings and the language, a summary line, and the panel the open tab fills.
     *  A change is saved at once; closing a panel in which something changed recreates the screen. */
    private fun calendarSelector(a: Activity, root: () -> View): View {
        val dp = a.resources.displayMetrics.density
        // The panel starts hidden and empty; a tab's builder fills it only when that tab opens.
        val panel = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        // These locals are shared by the nested functions and click listeners below: the dimmed
        // tab, the open tab's id, whether anything changed, and the open tab's builder, which
        // refresh reruns.
        var openBox: View? = null
        var openId: String? = null
        var dirty = false
        lateinit var status: TextView
        var rebuild: () -> Unit = {}
        val hidden = ArrayList<View>()
        // Clears dirty before it can recreate, shows the hidden views again and drops the closer
        // so Back behaves normally again.
        fun panelClose() {
            val wasDirty = dirty; dirty = false
            panel.visibility = View.GONE; panel.removeAllViews(); openId = null
            openBox?.alpha = 1f; openBox = null
            for (v in hidden) v.visibility = View.VISIBLE; hidden.clear()
            closers.remove(a)
            // Rebuild the screen if something was changed while the panel was open.
            if (wasDirty) a.recreate()
        }
        // Redraws the open tab in place after a change so its ticks update without closing the
        // panel.
        fun refresh() {
            panel.removeAllViews()
            rebuild()
        }
        fun help(t: String) = panel.addView(TextView(a).apply {
            text = t; setTextSize(13f); alpha = 0.7f
            setPadding((10 * dp).toInt(), (6 * dp).toInt(), (10 * dp).toInt(), (8 * dp).toInt())
        })
        fun heading(t: String) = panel.addView(TextView(a).apply {
            text = t.uppercase(); setTextSize(11f); alpha = 0.6f
            setPadding((10 * dp).toInt(), (14 * dp).toInt(), 0, (2 * dp).toInt())
        })
        fun row(t: String, on: Boolean, f: () -> Unit) = panel.addView(TextView(a).apply {
            // Unticked rows start with two figure spaces so their labels line up with the ticked
            // row's text.
            text = (if (on) "✓ " else "\u2007\u2007") + t
            setTextSize(16f)
            setPadding((14 * dp).toInt(), (12 * dp).toInt(), (14 * dp).toInt(), (12 * dp).toInt())
            if (on) setTypeface(typeface, android.graphics.Typeface.BOLD)
            setOnClickListener { f() }
        })
        fun done() = panel.addView(Button(a).apply {
            text = "Done"; isAllCaps = false; setOnClickListener { panelClose() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL; topMargin = (10 * dp).toInt(); bottomMargin = (10 * dp).toInt()
        })

        val prefs = WidgetPrefs(a)
        val cals = Cal.values()
        // The stored face is an ordinal; any value outside the enum's range, such as -1, falls
        // back to LUNAR.
        val cur = prefs.face(0).let { if (it in cals.indices) cals[it] else Cal.LUNAR }
        // The calendars offered: those turned on, and always the current one.
        val calChoices = Cal.listing.filter { prefs.calOn(it.id) || it == cur }
        // A reading or language source that is the calendar's own is stored as "own".
        fun tidy(c: Cal) {
            // A reading source equal to the calendar's own is stored as "own", and likewise for
            // language, so it follows the calendar when that changes.
            if (prefs.parshaFrom != "own" && prefs.parshaFrom == Parsha.ownOf(c)) prefs.parshaFrom = "own"
            if (prefs.langFrom != "own" && prefs.langFrom == Lang.ownOf(c, prefs)) prefs.langFrom = "own"
        }
        // Saves the new calendar, tidies the sources against it, refreshes the widgets and
        // recreates the screen to apply it.
        fun setCal(c: Cal) {
            prefs.setFace(0, c.ordinal)
            tidy(c)
            LunarWidgetProvider.updateAll(a)
            a.recreate()
        }
        // Reading schemes: the ids and their display names, index for index.
        val ids = listOf("none") + Parsha.SCHEMES.map { it.id } + "mass" + "orthodox" + "anglican"
        val names = listOf("None") + Parsha.SCHEMES.map { it.label } +
            (if (TridentineData.readingsOld(a))
                "Roman Mass (1570: the Epistle and Gospel of the Roman Missal)"
            else "Roman Mass (the readings of the day)") +
            "Byzantine Liturgy (Epistle and Gospel, OCA 2026-2040)" +
            ("Anglican (" + Anglican.bookName(prefs.ver("anglicanReadings")) +
                ": the Epistle, Gospel and lessons)")
        // forms and formNames are parallel lists: a row's index picks the mode stored.
        val forms = listOf(EventNames.ORIGINAL, EventNames.LATIN, EventNames.ENGLISH)
        val formNames = listOf("Its own alphabet (native)", "Latin letters (transliteration)", "English (translation)")
        // Each scope pairs a preference key with its row label; tapping a row flips that key.
        val scopes = listOf("ui" to "Buttons", "help" to "Help text", "refs" to "Bible book names and numbers")

        val tabs = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        fun addTab(label: String, id: String, f: () -> Unit) {
            val b = Button(a).apply { text = label; isAllCaps = false; minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
                setTextSize(14f); maxLines = 1
                setPadding((2 * dp).toInt(), 0, (2 * dp).toInt(), 0)
                // Tapping the open tab closes it; tapping another tab closes the current panel
                // first (recreating if it was dirty) and then opens the new one.
                setOnClickListener { if (openId == id) panelClose() else { panelClose(); openId = id; openBox = this; alpha = 0.6f; rebuild = f; rebuild(); panel.visibility = View.VISIBLE
                        // Hide the views after the bar while the panel is open; closing shows them again.
                        val r = root()
                        val parent = r.parent as? ViewGroup
                        // Only views visible at that moment are hidden and recorded, so closing
                        // does not reveal views that were already gone.
                        if (parent != null) for (i in parent.indexOfChild(r) + 1 until parent.childCount) { val v = parent.getChildAt(i); if (v.visibility == View.VISIBLE) { v.visibility = View.GONE; hidden.add(v) } }
                        // The closer is stored weakly in closers; keeping it as the decor view's
                        // tag holds it strongly for as long as the window lives.
                        closers[a] = WeakReference({ panelClose() }.also { a.window.decorView.tag = it }) } }
            }
            tabs.addView(b, LinearLayout.LayoutParams(0, (36 * dp).toInt(), 1f).apply { leftMargin = (1f * dp).toInt(); rightMargin = (1f * dp).toInt() })
        }
        addTab("Culture", "cal") {
            help("The calendar the days are counted by.  Every screen and the widget follow it.")
            // dirty is cleared before panelClose so closing does not recreate; setCal then
            // recreates once.
            calChoices.forEachIndexed { i, c -> row(c.label.substringBefore(" ("), c == cur) { dirty = false; panelClose(); setCal(calChoices[i]) } }
            done()
        }
        addTab("Holidays", "events") {
            help("Whose religious events and holidays are listed.  Tick as many as you like: the sets combine (the Indian holidays can be seen on the Persian calendar, beside the Persian ones).")
            fun checkBox(t: String, on: Boolean, f: (Boolean) -> Unit) = panel.addView(CheckBox(a).apply {
                text = t; setTextSize(16f); isChecked = on
                setPadding((14 * dp).toInt(), (8 * dp).toInt(), 0, (8 * dp).toInt())
                setOnCheckedChangeListener { _, v ->
                    f(v); dirty = true; LunarWidgetProvider.updateAll(a)
                    // The summary line is rewritten on every tick, without waiting for the panel
                    // to close.
                    status.text = statusText(prefs, cur, names, ids)
                }
            })
            val own = cur.ownSet
            val src = if (own == null) "it has no events of its own" else setLabel(own)
            // The current calendar's own set is offered through this checkbox, so the loop below
            // skips it.
            checkBox("Current calendar (" + src + ")", prefs.ownDays) { prefs.ownDays = it }
            for (hs in HolSet.listing) if (hs != cur.ownSet) checkBox(setLabel(hs), prefs.setOn(hs.id)) { prefs.setSetOn(hs.id, it) }
            done()
        }
        // An unknown scheme id gives -1, which becomes 0, so the "None" row is ticked.
        val pi = ids.indexOf(prefs.parshaScheme(cur)).coerceAtLeast(0)
        addTab("Readings", "parsha") {
            help("Which weekly Bible reading schedule is shown: the portions of the week.")
            // Picking a reading closes the panel, saves the choice, tidies it against the current
            // calendar and recreates the screen at once.
            names.forEachIndexed { i, label -> row(label, i == pi) { panelClose(); prefs.parshaFrom = ids[i]; tidy(cur); LunarWidgetProvider.updateAll(a); a.recreate() } }
            // The New Testament option appears only when prefs.ntShown allows it for this
            // calendar.
            if (prefs.ntShown(cur)) panel.addView(CheckBox(a).apply {
                text = "with the New Testament"; setTextSize(14f); isChecked = prefs.parshaNT
                setPadding((14 * dp).toInt(), 0, 0, 0)
                setOnCheckedChangeListener { _, on -> prefs.parshaNT = on; dirty = true }
            })
            done()
        }
        addTab("Language", "lang") {
            help("The language of the names and the texts, and how they are written: in the language's own alphabet, in Latin letters (a transliteration), or translated into English.  Below, choose what the language applies to; everything else stays in English.")
            heading("Language")
            // With no match this is -1 and no language row is ticked.
            val li = Lang.LIST.indexOfFirst { it.first == Lang.of(cur, prefs) }
            Lang.LIST.forEachIndexed { i, (_, label) -> row(label, i == li) {
                // A language pick marks the panel dirty and refreshes it in place; the screen is
                // recreated only when the panel closes.
                prefs.langFrom = Lang.LIST[i].first; tidy(cur); dirty = true; LunarWidgetProvider.updateAll(a)
                refresh()
            }}
            heading("Written in")
            val fi = forms.indexOf(prefs.nameModeFull).coerceAtLeast(0)
            formNames.forEachIndexed { i, label -> row(label, i == fi) { prefs.nameModeFull = forms[i]; dirty = true; LunarWidgetProvider.updateAll(a); refresh() } }
            heading("Applies to")
            for ((k, t) in scopes) row(t, prefs.langScope(k)) { prefs.setLangScope(k, !prefs.langScope(k)); dirty = true; refresh() }
            done()
        }
        // status is assigned only here, after the tab builders are defined; their listeners read
        // it, and they run only on taps, which come later.
        status = TextView(a).apply {
            text = statusText(prefs, cur, names, ids)
            setTextSize(12f); alpha = 0.75f
            setPadding((4 * dp).toInt(), (4 * dp).toInt(), 0, (6 * dp).toInt()); maxLines = 2
        }
        // The order is tabs, then the summary, then the panel, so the open panel appears under the
        // summary line.
        return LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            addView(tabs); addView(status); addView(panel)
        }
    }

    /** One summary line: the calendar, the holiday sets, the reading scheme and the language. */
    private fun statusText(prefs: WidgetPrefs, cur: Cal, names: List<String>, ids: List<String>): String {
        // Unlike the Language tab, an unmatched language falls back to the first entry so the
        // summary always names one.
        val li = Lang.LIST.indexOfFirst { it.first == Lang.of(cur, prefs) }.coerceAtLeast(0)
        // Any name mode other than English or original is reported as Latin letters.
        val fs = when (prefs.nameModeFull) { EventNames.ENGLISH -> "English"; EventNames.ORIGINAL -> "own alphabet"; else -> "Latin letters" }
        val cal = cur.label.substringBefore(" (")
        val rel = eventsSummary(prefs, cur)
        // Maps the scheme id to its display name and keeps the text before " (", so "Roman Mass
        // (the readings of the day)" becomes "Roman Mass"; an unknown id gives "None".
        val bib = prefs.parshaScheme(cur).let { names[ids.indexOf(it).coerceAtLeast(0)].substringBefore(" (") }
        // For example: "Cal: … Rel: Jewish + Indian Bib: None Lan: …, own alphabet".
        return "Cal: $cal   Rel: $rel   Bib: $bib   Lan: ${Lang.LIST[li].second}, $fs"
    }

    /**
     * Joins the active sets' display names with " + ", e.g. RABBINIC and HINDU give "Jewish +
     * Indian"; no sets gives "None".
     */
    private fun eventsSummary(prefs: WidgetPrefs, cur: Cal): String {
        val t = prefs.eventSets(cur).joinToString(" + ") { setLabel(it) }
        return t.ifEmpty { "None" }
    }
}
