/*
 * A bottom panel that offers two ways to add a photo: into the grid, or on top of the current
 * image as a sticker, plus a cancel button. onCreate reads the mode label, the add permission and
 * the image limit from the fragment arguments, and bindViews wires the three buttons. Each add
 * button reports the click, dismisses through EditorActivity and calls onAddImageClicked. That
 * method asks the activity to add the image when adding is allowed, and otherwise shows a limit
 * toast chosen by AppConfig.mode.
 */
package com.bravonex.app.release

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.common.BannerTracker
import com.bravonex.app.infoc.gridplus.GridEditClickReport
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.ToastUtils
import java.lang.ref.WeakReference

class FragmentAddImage : CommonBaseFragment() {
    /**
     * All three fields are filled only from the arguments, so they keep these defaults when no
     * arguments are passed.
     */
    private var canAddImg = false
    private var imageCount = 0
    private var modeStr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            modeStr = it.getString("modeStr", "")
            canAddImg = it.getBoolean("canAddImg", false)
            imageCount = it.getInt("imageCount", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_image, container, false)
        bindViews(view)
        return view
    }

    fun bindViews(view: View) {
        // consume clicks so they don't reach the views underneath
        view.setOnClickListener { }

        // The container is looked up only in mode 0, so in every other mode images stays null and
        // the grid button is always shown.
        val container = if (AppConfig.mode == 0) ImageContainer.getInstance() else null
        val images = container?.getImages()
        // Only exactly 16 images hides the grid option; any other count keeps it clickable.
        if (images != null && images.size == 16) {
            view.findViewById<View>(R.id.add_photo_to_grid).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.add_photo_to_grid).setOnClickListener {
                GridEditClickReport.reportImageAction(824)
                (activity as? EditorActivity)?.dismiss()
                // false asks for a grid add, while the other button passes true for a sticker.
                onAddImageClicked(false)
            }
        }

        view.findViewById<View>(R.id.add_photo_on_it).setOnClickListener {
            GridEditClickReport.reportImageAction(825)
            (activity as? EditorActivity)?.dismiss()
            onAddImageClicked(true)
        }

        view.findViewById<View>(com.bravonex.cloudlib.R.id.cancel_btn).setOnClickListener {
            (activity as? EditorActivity)?.dismiss()
        }
    }

    private fun onAddImageClicked(sticker: Boolean) {
        // The event is logged on every click, before the code checks whether adding is allowed.
        BannerTracker.log("$modeStr/banner/AddImg")
        // The sticker flag reaches the activity only on this branch; the refusal paths below
        // ignore it.
        if (canAddImg) {
            (activity as? EditorActivity)?.addImage(sticker)
        } else {
            // Mode 4 without layout support returns after this toast, so the mode 4 case below is
            // reached only when layouts are supported.
            val needExtraToast =
                (AppConfig.mode == 4 && !ImageContainer.getInstance().isSupportLayout)
            if (needExtraToast) {
                ToastUtils.showToast(
                    WeakReference<Context>(
                        activity
                    ), getString(R.string.cannot_add_img_template)
                )
                return
            }
            if (AppConfig.mode == 0
                || AppConfig.mode == 1
                || AppConfig.mode == 4
                || AppConfig.mode == EditorActivity.MODE_VIDEO_GRID
            ) {
                // imageCount fills the format placeholder. For example, with 9 passed in the
                // arguments, the toast states a limit of 9.
                ToastUtils.showToast(
                    WeakReference<Context>(activity),
                    String.format(getString(R.string.no_more_than_x), imageCount)
                )
            } else if (AppConfig.mode == 9) {
                // Mode 9 always reports a limit of 1. Modes not listed here show no toast, so the
                // click only logs and dismisses.
                ToastUtils.showToast(
                    WeakReference<Context>(activity),
                    String.format(getString(R.string.no_more_than_x), 1)
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
