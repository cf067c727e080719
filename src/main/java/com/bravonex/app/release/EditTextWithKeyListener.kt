/*
 * An EditText that sends every non-null key event to the registered KeyImeListener before the
 * input method sees it, and returns whatever the listener returns. With no listener registered it
 * returns false, and only a null event reaches the superclass.
 */
package com.bravonex.app.release

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class EditTextWithKeyListener : AppCompatEditText {
    private var keyImeListener: KeyImeListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setKeyImeChangeListener(listener: KeyImeListener) {
        keyImeListener = listener
    }

    override fun dispatchKeyEventPreIme(event: KeyEvent?): Boolean {
        return if (event != null) {
            keyImeListener?.onKeyPreIme(event.keyCode, event) ?: false
        } else {
            super.dispatchKeyEventPreIme(event)
        }

    }

    interface KeyImeListener {
        fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean
    }
}
