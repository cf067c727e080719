package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.bravonex.baselib.R

class DialogTemplateLoading : DialogFragment() {

    private var cachedViews: HashMap<Int, View>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.apply {
                // Colour 0 is fully transparent, so the window draws no background of its own.
                setBackgroundDrawable(ColorDrawable(0))
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // Fills the whole screen without dimming, so the layout covers it.
                setLayout(MATCH_PARENT, MATCH_PARENT)
            }
            setCanceledOnTouchOutside(false)
            // This is set on the fragment, not the dialog, because DialogFragment applies its own
            // cancelable flag to the dialog later. Together with setCanceledOnTouchOutside(false),
            // neither back nor outside taps close it; the owner must dismiss.
            this@DialogTemplateLoading.setCancelable(false)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.common_dialog_loading, container, false)
    }

    fun clearCache() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object
}
