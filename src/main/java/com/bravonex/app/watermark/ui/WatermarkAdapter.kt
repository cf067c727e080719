/*
 * Binds a list of watermark choices to a RecyclerView, choosing a holder and layout for each view
 * type and filling each row according to the item's class. Taps are reported as (position, item)
 * pairs through clickFlow, and delete requests go through longClickFlow. Both are sent with
 * trySend, so binding and click handlers never suspend. A shared selectionMode flag switches the
 * list between picking and deleting: while it is on, ordinary clicks are suppressed and removable
 * entries show a delete mark. Text and social entries read their stored text and style from the
 * view model passed as repository, and fall back to the item's own name.
 */
package com.bravonex.app.watermark.ui

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.release.gridtemplate.config.DefaultTemplateItem
import com.bravonex.app.watermark.config.CustomItem
import com.bravonex.app.watermark.config.HeaderItem
import com.bravonex.app.watermark.config.ImageItem
import com.bravonex.app.watermark.config.ItemBase
import com.bravonex.app.watermark.config.ItemType
import com.bravonex.app.watermark.config.ResourceItem
import com.bravonex.app.watermark.config.ShapeItem
import com.bravonex.app.watermark.config.TemplateItem
import com.bravonex.app.watermark.config.WatermarkNames
import com.bravonex.app.watermark.repo.WatermarkRepository
import com.bravonex.app.watermark.viewmodel.WaterMarkViewModel
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.isNull
import kotlinx.coroutines.channels.SendChannel

/**
 * items is read directly by position, so it must change only together with the matching notify
 * call on this adapter. Either channel may be null, in which case its events are dropped; a null
 * view model means no stored text or style is found.
 */
class WatermarkAdapter(var items: ArrayList<ItemBase>,
                       private val clickFlow : SendChannel<Pair<Int, ItemBase>>?,
                       private val longClickFlow : SendChannel<Pair<Int, ItemBase>>?,
                       private val repository: WaterMarkViewModel?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every bind reads this flag for badge and delete-mark visibility, and click handlers read it
     * again at tap time. Toggling it does not rebind, so visible rows keep their old marks until
     * the caller refreshes them.
     */
    private var selectionMode : Boolean = false
    fun setSelectionMode(mode : Boolean) {
        selectionMode = mode
    }

    fun isSelectionMode() : Boolean {
        return selectionMode
    }

    /**
     * Duplicates are skipped by equals, and no notify call is made here, so the caller must tell
     * the adapter about the insertion.
     */
    fun addItem(item: ItemBase) {
        if (!items.contains(item))
            items.add(item)
    }

    /**
     * As with addItem, the caller must notify the adapter of the removal.
     */
    fun removeItem(item: ItemBase) {
        if (items.contains(item))
            items.remove(item)
    }

    /**
     * Returns null instead of throwing when position is outside 0 until items.size.
     */
    fun getItem(position: Int) : ItemBase? {
        return items.getOrNull(position)
    }

    /**
     * Maps view type codes from getItemViewType to holder classes and layouts. Overlay and Text
     * share FinalOnClickViewHolder with different layouts, and any unmatched code falls back to
     * the Resource image layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {

        return when {

            type == ItemType.Resource.value-> {
                WatermarkImageOnlyHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.water_mark_original_item_layout, parent, false)
                )
            }
            type == ItemType.Image2.value-> {
                WatermarkImageHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.water_mark_logo_item_layout, parent, false)
                )
            }
            type == ItemType.Frame.value-> {
                WatermarkTextHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.water_mark_name_item_layout, parent, false)
                )
            }
            type == ItemType.Unknown.value-> {
                WatermarkTextItemHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.water_mark_text_name_item_layout, parent, false)
                )
            }
            type == ItemType.Animation2.value-> {
                WatermarkSocialHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.water_mark_social_item_layout, parent, false)
                )
            }
            type == ItemType.Overlay.value-> {
                FinalOnClickViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.water_mark_premium_item_layout, parent, false))
            }
            type == ItemType.Text.value-> {
                    FinalOnClickViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.water_mark_foot_item_layout, parent, false))
            }
            else -> {
                WatermarkImageOnlyHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.water_mark_original_item_layout, parent, false)
                )
            }
        }
    }

    /**
     * The item's own type picks the holder, so it must agree with the class checks in
     * onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].getType().value
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Dispatches on the item's class and casts the holder. The cast holds only when that
        // class's getType value led onCreateViewHolder to the matching holder; otherwise a
        // ClassCastException is thrown. Items of any other class are left unbound.
        when(item) {
            is ResourceItem -> bindOriginalItem(
                item,
                holder as WatermarkImageOnlyHolder,
                position
            )
            is ImageItem -> bindLogoItem(
                item,
                holder as WatermarkImageHolder,
                position
            )
            is CustomItem -> bindNameItem(
                item,
                holder as WatermarkTextItemHolder,
                position
            )
            is ShapeItem -> bindTextNameItem(
                item,
                holder as WatermarkTextHolder,
                position
            )
            is TemplateItem -> bindSocialItem(
                item,
                holder as WatermarkSocialHolder,
                position
            )
            is HeaderItem -> bindPremiumItem(
                item,
                holder as FinalOnClickViewHolder,
                position
            )
        }
    }

    /**
     * The position captured here is the one at bind time, so clicks report the index as of the
     * last bind.
     */
    private fun bindOriginalItem(c: ResourceItem, holder: WatermarkImageOnlyHolder, position: Int) {
        holder.image.setImageResource(c.getThumbResId())
        holder.bindClick {
            if (!selectionMode)
                clickFlow?.trySend(position to c)
        }
    }

    private fun bindLogoItem(c: ImageItem, e: WatermarkImageHolder, position: Int) {

        // A nonzero local resource id takes priority over the image path; with id 0 the path is
        // loaded even when it is empty.
        if (c.getLocalResId() != 0)
            loadImageResource(e.image, c.getLocalResId())
        else
            loadImage(e.image, c.getImagePath())

        // Only items with a non-empty image path count as removable; a bundled resource with an
        // empty path never gets a delete mark.
        val isDefault = c.getImagePath().isNotEmpty()
        val isPro = IabUtils.isPremiumUser()
        if (isDefault && selectionMode) {
            e.wmPremium.setVisibility(View.GONE)
            e.wmDeleteMark.setVisibility(View.VISIBLE)
            e.wmSpaceMark.setVisibility(View.VISIBLE)
            e.wmDeleteMark.setOnClickListener { longClickFlow?.trySend(position to c) }
        } else {
            e.wmDeleteMark.setVisibility(View.INVISIBLE)
            // INVISIBLE keeps the spacer's room in selection mode, while GONE collapses it
            // otherwise.
            e.wmSpaceMark.setVisibility(if (selectionMode) View.INVISIBLE else View.GONE)

            if ((isPro || selectionMode))
                e.wmPremium.setVisibility(View.GONE)
            else {
                // Non-premium users outside selection mode see the badge, except on item id 5000
                // while alpha is enabled in WatermarkRepository.
                if (WatermarkRepository.isAlphaEnabled() && c.getId() == 5000)
                    e.wmPremium.setVisibility(View.GONE)
                else
                    e.wmPremium.setVisibility(View.VISIBLE)
            }
        }

        e.wmPremium.setVisibility(View.GONE)
        // isDefault is fixed at bind time, but selectionMode is read at tap time. In selection
        // mode, a tap on a removable item goes to longClickFlow, and a tap on any other item does
        // nothing.
        e.setOnClickAction {
            if (!selectionMode)
                clickFlow?.trySend(position to c)
            else {
                if (isDefault && selectionMode)
                    longClickFlow?.trySend(position to c)
            }
        }
    }

    private fun bindNameItem(c: CustomItem, e: WatermarkTextItemHolder, position: Int) {
        // Stored text wins, and empty or missing text falls back to the name. For example, attrib
        // text "" with item name "Logo" gives "Logo".
        val textAttrib = repository?.getTextAttrib(c.getId())
        var custom = textAttrib?.getText() ?: ""
        if (custom.length <= 0)
            custom = c.getName()

        val isPro = IabUtils.isPremiumUser()
        // For a non-premium user, items that are neither premium nor locked show no text; a
        // premium user always keeps the text.
        val isDefaultLocked = !IabUtils.isPremiumUser() && !c.isPremium()  && !c.isLocked()
        if (isDefaultLocked)
            custom = ""

        if (custom.isEmpty())
            custom = ""

        e.setMarkVisible(custom)
        if ( !isDefaultLocked && custom.isNotEmpty()) {
            repository?.getTextAttrib(c.getId()).isNull()
        }

        // An item is removable only when it is not premium, shows text and is unlocked. For
        // example, a premium user with stored text "Hi" on an unlocked non-premium item gets
        // isDefault true, so selection mode shows the delete mark.
        val isDefault = !c.isPremium() && custom.isNotEmpty() && c.isUnlocked()
        if (isDefault && selectionMode) {
            e.wmPremium.setVisibility(View.GONE)
            e.wmDeleteMark.setVisibility(View.VISIBLE)
            e.wmSpaceMark.setVisibility(View.VISIBLE)
            e.wmDeleteMark.setOnClickListener { longClickFlow?.trySend(position to c) }
        } else {

            e.wmDeleteMark.setVisibility(View.INVISIBLE)
            e.wmSpaceMark.setVisibility(if (selectionMode) View.INVISIBLE else View.GONE)

            if (isPro || selectionMode)
                e.wmPremium.setVisibility(View.GONE)
            else {
                if (c.isPremium())
                    e.wmPremium.setVisibility(View.GONE)
                else
                    e.wmPremium.setVisibility(View.VISIBLE)
            }
        }

        e.wmPremium.setVisibility(View.GONE)

        // The styled preview is filled only when a stored attrib exists. The template gets id 0,
        // no thumbnail and the result of attrib.deepCopy rather than attrib itself.
        repository?.getTextAttrib(c.getId())?.let { attrib ->
            val item = DefaultTemplateItem()
            item.templateId = 0
            item.text = custom
            item.thumbnail = ""
            item.attrib = attrib.deepCopy(TextAttrib::class.java)
            e.textItemView.visibility = View.VISIBLE
            e.textItemView.enableOneLineShow = true
            e.textItemView.noWidthLimit = true
            e.textItemView.setTextItem(item)
        }

        // Same tap routing as the logo item.
        e.setOnClickAction {
            if (!selectionMode)
                clickFlow?.trySend(position to c)
            else {
                if (isDefault && selectionMode)
                    longClickFlow?.trySend(position to c)
            }
        }
    }

    private fun bindTextNameItem(c: ShapeItem, f: WatermarkTextHolder, position: Int) {
        val textAttrib = repository?.getTextAttrib(c.getId())
        var custom = textAttrib?.getText() ?: ""
        if (custom.length <= 0)
            custom = c.getName()

        val isPro = IabUtils.isPremiumUser()
        // Unlike the custom item, this lock ignores isLocked, so any non-premium item is blanked
        // for a non-premium user.
        val isDefaultLocked = !IabUtils.isPremiumUser() && !c.isPremium()
        if (isDefaultLocked)
            custom = ""

        f.text.setGravity(Gravity.CENTER)
        // Displayed text; custom keeps the stored name for the checks below
        var text: String? = custom
        // Empty text gets a placeholder. Legacy items use the your-name string passed through
        // buildWaterMarkName; special items wrap it in dashes and fill the second line with
        // WatermarkNames.multilineName. Other kinds keep the empty string.
        if (custom.isEmpty()) {
            if (c.isLegacyDefault()) {
                text =
                    f.itemView.context.resources.getString(R.string.watermark_yourname)
                text = repository?.buildWaterMarkName(text, f.itemView.context)
            } else if (c.isSpecial()) {
                val body =
                    "-" +
                            f.itemView.context.resources.getString(R.string.watermark_yourname) + "-"
                f.text2.setGravity(Gravity.CENTER)
                f.bizText2.setText(WatermarkNames.multilineName)
                text = body
            }
        } else {
            // Non-empty text is reformatted only for legacy items; special items display custom
            // unchanged.
            if (c.isLegacyDefault()) {
                text = repository?.buildWaterMarkName(custom, f.itemView.context)
            } else if (c.isSpecial()) {
                f.text2.setGravity(Gravity.CENTER)
                f.bizText2.setText(WatermarkNames.multilineName)
            }
        }

        // All four text views are hidden first, so a recycled holder never keeps a previous item's
        // visibility. Then exactly one group is shown: text alone for legacy and plain items, or
        // text2 with bizText2 for special ones.
        f.text.setVisibility(View.GONE)
        f.bizText.setVisibility(View.GONE)
        f.text2.setVisibility(View.GONE)
        f.bizText2.setVisibility(View.GONE)
        if (c.isLegacyDefault()) {
            f.text.setVisibility(View.VISIBLE)
            f.text2.setVisibility(View.GONE)
            f.bizText2.setVisibility(View.GONE)
        } else if (c.isSpecial()) {
            f.text.setVisibility(View.GONE)
            f.bizText.setVisibility(View.GONE)
            f.text2.setVisibility(View.VISIBLE)
            f.bizText2.setVisibility(View.VISIBLE)
        } else {
            f.text.setVisibility(View.VISIBLE)
            f.bizText.setVisibility(View.GONE)
            f.text2.setVisibility(View.GONE)
            f.bizText2.setVisibility(View.GONE)
        }

        f.bindText(text)

        // The stored colour is applied only to unlocked, non-empty, styled entries; all others
        // fall back to white on all four views.
        if (!isDefaultLocked && custom.isNotEmpty() && !repository?.getTextAttrib(c.getId()).isNull()) {
            val attrib = repository?.getTextAttrib(c.getId())!!
            f.text.setTextColor(attrib.getTextColor())
            f.bizText.setTextColor(attrib.getTextColor())
            f.text2.setTextColor(attrib.getTextColor())
            f.bizText2.setTextColor(attrib.getTextColor())
        } else {
            f.text.setTextColor(Color.WHITE)
            f.bizText.setTextColor(Color.WHITE)
            f.text2.setTextColor(Color.WHITE)
            f.bizText2.setTextColor(Color.WHITE)
        }

        // There is no unlocked check here, unlike the custom item.
        val isDefault = !c.isPremium() && custom.isNotEmpty()
        if (isDefault && selectionMode) {
            f.wmPremium.setVisibility(View.GONE)
            f.wmDeleteMark.setVisibility(View.VISIBLE)
            f.wmSpaceMark.setVisibility(View.VISIBLE)
            f.wmDeleteMark.setOnClickListener { longClickFlow?.trySend(position to c) }
        } else {

            f.wmDeleteMark.setVisibility(View.INVISIBLE)
            f.wmSpaceMark.setVisibility(if (selectionMode) View.INVISIBLE else View.GONE)

            if (isPro || selectionMode)
                f.wmPremium.setVisibility(View.GONE)
            else {
                if (c.isPremium())
                    f.wmPremium.setVisibility(View.GONE)
                else
                    f.wmPremium.setVisibility(View.VISIBLE)
            }
        }

        f.setOnClickAction {
            if (!selectionMode)
                clickFlow?.trySend(position to c)
            else {
                if (isDefault && selectionMode)
                    longClickFlow?.trySend(position to c)
            }
        }
    }

    private fun bindSocialItem(c: TemplateItem, h: WatermarkSocialHolder, position: Int) {
        // Social entries use their own attrib store, with the same text-or-name fallback.
        val textAttrib = repository?.getSocialAttrib(c.getId())
        var custom = textAttrib?.getText() ?: ""
        if (custom.length <= 0)
            custom = (c).getName()

        // Checked before the placeholder text replaces an empty name
        val isEmptyText = custom.isEmpty()
        if (isEmptyText) {
            custom = TheApplication.getAppContext().resources.getString(R.string.watermark_insert)
            // With a null attrib and empty text, nothing is reset.
            textAttrib?.setFloatValue(0f)
        }

        val isPro = IabUtils.isPremiumUser()
        // Non-premium users see the badge on ids that WatermarkRepository does not allow; premium
        // users never see it.
        if (!isPro
            && !WatermarkRepository.isSocialIdAllowed(c.getId()))
            h.wmPremium.setVisibility(View.VISIBLE)
        else
            h.wmPremium.setVisibility(View.GONE)

        // This is set even when no attrib exists, so the view always carries this item's id.
        h.waterMarkSocialView.socialId = (c).getRedId()
        textAttrib?.let { attrib ->
            val item = DefaultTemplateItem()
            item.templateId = 0
            item.text = custom
            item.thumbnail = ""
            item.attrib = attrib.deepCopy(TextAttrib::class.java)
            h.waterMarkSocialView.visibility = View.VISIBLE
            h.waterMarkSocialView.setTextItem(item)
        }

        // Taps in selection mode are dropped, so deletion goes only through the delete mark.
        h.setOnClickAction {
            if (!selectionMode)
                clickFlow?.trySend(position to c)
        }

        // The insert prompt is never removable, because isEmptyText was taken before the prompt
        // filled the text.
        if (!isEmptyText && selectionMode) {
            h.wmDeleteMark.setVisibility(View.VISIBLE)
            h.wmSpaceMark.setVisibility(View.VISIBLE)
            h.wmDeleteMark.setOnClickListener { longClickFlow?.trySend(position to c) }
        } else {
            h.wmDeleteMark.setVisibility(View.INVISIBLE)
            h.wmSpaceMark.setVisibility(if (selectionMode) View.INVISIBLE else View.GONE)
        }
    }

    /**
     * Sends every tap regardless of selectionMode.
     */
    private fun bindPremiumItem(c: HeaderItem, premium: FinalOnClickViewHolder, position: Int) {
        premium.bindClick { clickFlow?.trySend(position to c) }
    }
}
