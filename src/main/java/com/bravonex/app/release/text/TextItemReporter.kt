/*
 * Turns a list of items into at most two text save events, one for plain TextItem entries and one
 * for TextItems delegated from image-text items, the second marked with a cut flag of 1. Each
 * event carries 0/1 bytes, each set to 1 when any item in its group passes that option or mode
 * check. The flag helpers keep no state.
 */
package com.bravonex.app.release.text

import com.bravonex.app.infoc.gridplus.TextSaveEvent
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.TextItem

object TextItemReporter {
    fun reportTextItems(baseItems: List<BaseItem>?) {
        if (baseItems != null) {
            // Items of any other type are dropped before the casts, so the casts cannot fail.
            val textItems = baseItems.filter { it is TextItem }.map { it as TextItem }
            // An empty group sends no event, so a list with no text items reports nothing here.
            if (textItems.isNotEmpty()) {
                reportTextFlags(textItems)
            }
        }
        // Text items held inside image-text items are reported separately
        val cuttedTextItems = baseItems?.filter { it is ImageTextItem && it.getDelegateItem() is TextItem }
            ?.map { (it as ImageTextItem).getDelegateItem() as TextItem }
        // A null baseItems makes this chain null, and isNullOrEmpty skips the cut event.
        if (!cuttedTextItems.isNullOrEmpty()) {
            reportTextFlags(cuttedTextItems, true)
        }
    }

    private fun reportTextFlags(textItems: List<TextItem>, cutItem: Boolean = false) {
        // Arguments are positional, with the mode check placed between the eighth and ninth
        // options, so reordering them would put values into the wrong event fields.
        val textReport = TextSaveEvent(
            anyItemHasFirstOption(textItems), anyItemHasSecondOption(textItems),
            anyItemHasThirdOption(textItems), anyItemHasFourthOption(textItems),
            anyItemHasFifthOption(textItems), anyItemHasSixthOption(textItems),
            anyItemHasSeventhOption(textItems), anyItemHasEighthOption(textItems),
            anyItemInMode4(textItems), anyItemHasNinthOption(textItems),
            if (cutItem) 1 else 0
        )
        textReport.report()
    }

    /**
     * For three items where only the second has the option, any returns true and this yields 1.
     */
    private fun anyItemHasFirstOption(textItems: List<TextItem>): Byte {
        return if (textItems.any { it.hasFirstOption() }) 1 else 0
    }

    private fun anyItemHasEighthOption(textItems: List<TextItem>): Byte {
        return if (textItems.any { it.hasEighthOption() }) 1 else 0
    }

    private fun anyItemHasSecondOption(textItems: List<TextItem>): Byte {
        return if (textItems.any { it.hasSecondOption() }) 1 else 0
    }

    /**
     * Returns 1 as soon as any single item's mode equals getMode4(), not only when every item
     * matches.
     */
    private fun anyItemInMode4(textItems: List<TextItem>): Byte {
        // Compares against TextModeConstants.mode4.
        return if (textItems.any { it.getMode() == TextModeConstants.mode4 }) {
            1
        } else {
            0
        }
    }

    private fun anyItemHasNinthOption(textItems: List<TextItem>): Byte {
        return if (textItems.any { it.hasNinthOption() }) 1 else 0
    }

    private fun anyItemHasThirdOption(textItems: List<TextItem>): Byte {
        return if (textItems.any { it.hasThirdOption() }) 1 else 0
    }

    private fun anyItemHasFourthOption(textItems: List<TextItem>): Byte {
        return if (textItems.any { it.hasFourthOption() }) 1 else 0
    }

    private fun anyItemHasFifthOption(textItems: List<TextItem>): Byte {
        return if (textItems.any { it.hasFifthOption() }) 1 else 0
    }

    private fun anyItemHasSixthOption(textItems: List<TextItem>): Byte {
        return if (textItems.any { it.hasSixthOption() }) 1 else 0
    }

    private fun anyItemHasSeventhOption(textItems: List<TextItem>): Byte {
        return if (textItems.any { it.hasSeventhOption() }) 1 else 0
    }

    fun isOutOfRange(i: Int): Boolean {
        // Both bounds are inclusive: -10 and 10 give false, while 11 and -11 give true.
        return i < -10 || i > 10
    }
}
