/*
 * Click handler for the solid-color tab: it puts the cached solid-color fragment back into
 * color_content and colors the solid tab aqua and the customized tab white, the reverse of what
 * updatePremiumUi does when it opens the full picker.
 */
package com.bravonex.app.release

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravonex.app.R

internal class TitleColorClickListener(private val parent:ViewGroup,private val colorMainFragment: ColorMainFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        colorMainFragment.childFragmentManager.beginTransaction()
            .replace(
                R.id.color_content,
                colorMainFragment.getColorFragment()
            ).commitAllowingStateLoss()
        parent.let {
            val titleColor = it.findViewById<TextView>(R.id.titleColor)
            titleColor.setTextColor(parent.context.resources.getColor(R.color.pg_aqua_300))
            val titleColorCustom1 =
                it.findViewById<TextView>(R.id.titleCustomized)
            titleColorCustom1.setTextColor(parent.context.resources.getColor(R.color.pg_white))
        }

    }
}
