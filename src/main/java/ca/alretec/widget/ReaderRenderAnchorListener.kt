package ca.alretec.widget

import android.view.View
import android.widget.AdapterView
import ca.alretec.widget.core.BibleRef

// Moves the anchor to the picked verse of the shown segment, unless it is already there.
class ReaderRenderAnchorListener internal constructor(private val seg0: BibleRef.Seg?, private val anc: BibleRef.Pos?, private val reader: ReaderActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) {
        // With no segment shown there is nothing to move.
        val s = seg0 ?: return
        // An index past the segment's verse list is ignored.
        val verse = s.verses.getOrNull(i)?.first ?: return
        // The starting selection reports the verse already anchored. Returning here stops render
        // from calling itself again.
        if (anc != null && anc.v == verse && anc.c == s.c) return
        reader.anchor = BibleRef.Anchor(reader.refLang(s.lang), s.b, s.c, verse)
        reader.render()
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
