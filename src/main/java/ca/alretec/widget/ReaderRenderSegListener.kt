/*
 * Moves the reader's anchor to the start of a segment picked from a list, then redraws.
 */
package ca.alretec.widget

import android.view.View
import android.widget.AdapterView
import ca.alretec.widget.core.BibleRef

// Moves the anchor to the first verse of the picked segment.
class ReaderRenderSegListener internal constructor(private val ci: Int, private val segs: ArrayList<BibleRef.Seg>, private val reader: ReaderActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) {
        // Picking the segment at index ci changes nothing.
        if (i == ci) return
        val s = segs[i]
        // A segment with no verses anchors at verse 1.
        reader.anchor = BibleRef.Anchor(reader.refLang(s.lang), s.b, s.c, s.verses.firstOrNull()?.first ?: 1)
        reader.render()
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
