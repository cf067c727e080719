/*
 * Lets the user set the alignment, letter spacing and line spacing of the text item selected in
 * the host editor's photo view. onAttach takes the host activity and its package-named
 * preferences, and onCreateView wires three align buttons and two tagged seek bars, seeding them
 * from the selected item. One shared listener tells the bars apart by tag: dragging changes the
 * item and redraws, and releasing stores the value and reports a one-time event. onClick recolours
 * the buttons and sets a new alignment only when it differs.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.bravonex.app.R
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.gridlog.TextEvent
import com.bravonex.baselib.view.IconFontTextView

class FragmentTextAlign : CommonBaseFragment(), View.OnClickListener {
    private var leftAlignButton: IconFontTextView? = null
    private var centerAlignButton: IconFontTextView? = null
    private var rightAlignButton: IconFontTextView? = null
    private var letterSeekBar: SeekBar? = null
    private var lineSeekBar: SeekBar? = null
    private var editorActivity: EditorActivity? = null
    private var preferences: SharedPreferences? = null
    /**
     * Set after the first release of the letter bar, so its event is reported at most once per
     * fragment instance; lineTipShown does the same for the line bar.
     */
    private var letterTipShown = false
    private var lineTipShown = false

    /**
     * Both bars share this listener and are told apart by the tag set in onCreateView; a bar with
     * any other tag is ignored.
     */
    private val seekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (seekBar.getTag() == "letter") {
                // Below 50, progress maps linearly down to -0.2 at 0, and from 50 up it maps to
                // (progress - 50) / 50, so 25 gives -0.1 and 75 gives 0.5.
                val scale = if (progress < 50) {
                    (50 - progress) * -0.2f / 50
                } else {
                    (progress - 50) * 1.0f / 50
                }
                // Only an EditableTextItem selection is changed; with no selection or another item
                // type the drag has no effect.
                var selectedItem = editorActivity?.getPhotoView()?.selectedItem
                if (selectedItem is EditableTextItem) {
                    selectedItem.setLetterSpacing(scale, true)
                    editorActivity?.getPhotoView()?.invalidate()
                }
            } else if (seekBar.getTag() == "line") {
                // Line spacing is progress / 50, so 50 gives 1.0; a result of exactly 0 is raised
                // to 0.02 before it reaches the item.
                var scale = progress * 2.0f / 100
                if (scale == 0f) {
                    scale = 0.02f
                }

                var selectedItem = editorActivity?.getPhotoView()?.selectedItem
                if (selectedItem is EditableTextItem) {
                    selectedItem.setLineSpacing(scale, true)
                    editorActivity?.getPhotoView()?.invalidate()
                }

            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        // Preferences are written only when the finger is lifted, not on every step, and apply()
        // writes them asynchronously.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (seekBar.tag == "letter") {
                val scale = if (seekBar.progress < 50) {
                    (50 - seekBar.progress) * -0.2f / 50
                } else {
                    (seekBar.progress - 50) * 1.0f / 50
                }

                val sharedPreferences = preferences?.edit()
                sharedPreferences?.putFloat("REE_TEXT_LETTER_SPACE", scale)
                sharedPreferences?.apply()
                if (!letterTipShown) {
                    TextEvent(5, 20).report()
                    letterTipShown = true
                }
            } else if (seekBar.tag == "line") {
                val scale = seekBar.progress * 2.0f / 100
                val sharedPreferences = preferences?.edit()
                sharedPreferences?.putFloat("REE_TEXT_LINE_SPACE", scale)
                sharedPreferences?.apply()
                if (!lineTipShown) {
                    TextEvent(5, 21).report()
                    lineTipShown = true
                }
            }
        }


    }

    companion object {
    }

    override fun onAttach(activity: Activity) {
        // The host must be an EditorActivity; any other activity makes this cast throw.
        editorActivity = activity as EditorActivity
        // The preferences file is named after the package, the same name FragmentTextCurve uses.
        preferences = context?.getSharedPreferences(context?.packageName, Context.MODE_PRIVATE)
        super.onAttach(activity)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root: View = inflater.inflate(R.layout.fragment_align_list, null)

        // Clicks on the background reach onClick, which matches none of its ids and does nothing.
        root.findViewById<View>(R.id.root_view)?.setOnClickListener(this)

        leftAlignButton = root.findViewById(R.id.btn_left_align)
        leftAlignButton?.setOnClickListener(this)
        centerAlignButton = root.findViewById(R.id.btn_center_align)
        centerAlignButton?.setOnClickListener(this)
        rightAlignButton = root.findViewById(R.id.btn_right_align)
        rightAlignButton?.setOnClickListener(this)
        letterSeekBar = root.findViewById(R.id.letter_seek_bar)
        letterSeekBar?.setTag("letter")
        letterSeekBar?.setOnSeekBarChangeListener(seekBarListener)
        lineSeekBar = root.findViewById(R.id.line_seek_bar)
        lineSeekBar?.setTag("line")
        lineSeekBar?.setOnSeekBarChangeListener(seekBarListener)

        // Controls are seeded only when an EditableTextItem is selected; otherwise the buttons and
        // bars keep their layout defaults.
        val editableItem = editorActivity?.getPhotoView()?.selectedItem
        if (editableItem is EditableTextItem) {
            val align = editableItem.getAlignment()
            // Only the button for the current alignment is highlighted; the other two keep their
            // layout colour.
            when (align) {
                Layout.Alignment.ALIGN_NORMAL -> {
                    leftAlignButton?.setTextColor(Color.parseColor("#00dcec"))
                }
                Layout.Alignment.ALIGN_CENTER -> {
                    centerAlignButton?.setTextColor(Color.parseColor("#00dcec"))
                }
                Layout.Alignment.ALIGN_OPPOSITE -> {
                    rightAlignButton?.setTextColor(Color.parseColor("#00dcec"))
                }
                else -> {}
            }
            // Inverts the letter mapping: -0.1 gives 50 - 25 = 25 and 0.5 gives 50 + 25 = 75;
            // toInt() truncates toward zero, so in-between values land nearer 50.
            letterSeekBar?.progress = if (editableItem.getLetterSpacing() < 0) (50 - (editableItem.getLetterSpacing() / -0.2f * 50).toInt()) else 50 + (editableItem.getLetterSpacing() * 50).toInt()
            // Inverts the line mapping, so a spacing of 1.0 gives 50, truncated to an int.
            lineSeekBar?.progress = (editableItem.getLineSpacing() / 2.0f * 100).toInt()
        }

        // Below API 21 the letter-spacing icon and bar are hidden, leaving only alignment and line
        // spacing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            root.findViewById<View>(R.id.letter_space_icon)?.visibility = View.GONE
            letterSeekBar?.visibility = View.GONE
        }

        return root
    }

    override fun onClick(v: View?) {
        // Nothing is done once the host is gone or finishing.
        if (editorActivity == null || editorActivity?.isFinishing == true) {
            return
        }
        val i = v?.id
        // Each branch highlights its own button and resets the other two to pg_white, and it
        // changes the item only if the alignment differs, so a repeated tap does not redraw.
        if (i == R.id.btn_left_align) {
            leftAlignButton?.setTextColor(Color.parseColor("#00dcec"))
            centerAlignButton?.setTextColor(resources.getColor(R.color.pg_white))
            rightAlignButton?.setTextColor(resources.getColor(R.color.pg_white))

            val editableItem = editorActivity?.getPhotoView()?.selectedItem
            if (editableItem is EditableTextItem && editableItem.getAlignment() != Layout.Alignment.ALIGN_NORMAL) {
                editableItem.setAlignment(Layout.Alignment.ALIGN_NORMAL)
                editorActivity?.getPhotoView()?.invalidate()
            }
        } else if (i == R.id.btn_center_align) {
            leftAlignButton?.setTextColor(resources.getColor(R.color.pg_white))
            centerAlignButton?.setTextColor(Color.parseColor("#00dcec"))
            rightAlignButton?.setTextColor(resources.getColor(R.color.pg_white))

            val editableItem = editorActivity?.getPhotoView()?.selectedItem
            if (editableItem is EditableTextItem && editableItem.getAlignment() != Layout.Alignment.ALIGN_CENTER) {
                editableItem.setAlignment(Layout.Alignment.ALIGN_CENTER)
                editorActivity?.getPhotoView()?.invalidate()
            }
        } else if (i == R.id.btn_right_align) {
            leftAlignButton?.setTextColor(resources.getColor(R.color.pg_white))
            centerAlignButton?.setTextColor(resources.getColor(R.color.pg_white))
            rightAlignButton?.setTextColor(Color.parseColor("#00dcec"))

            val editableItem = editorActivity?.getPhotoView()?.selectedItem
            if (editableItem is EditableTextItem && editableItem.getAlignment() != Layout.Alignment.ALIGN_OPPOSITE) {
                editableItem.setAlignment(Layout.Alignment.ALIGN_OPPOSITE)
                editorActivity?.getPhotoView()?.invalidate()
            }
        }
    }
}
