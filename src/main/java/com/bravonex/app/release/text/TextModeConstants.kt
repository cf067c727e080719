package com.bravonex.app.release.text

/**
 * Mode values 0 to 5 (TextItem.getMode()): 0 a plain text, 2 a text from the attribute tab, 4 a
 * text from the style tab (the template panel's tab ids), 5 an image text (the save report counts
 * modes 4 and 5).
 */
class TextModeConstants {

    companion object {
        private const val MODE_0 = 0
        private const val MODE_1 = 1
        private const val MODE_2 = 2
        private const val MODE_3 = 3
        private const val MODE_4 = 4
        private const val MODE_5 = 5

        val mode1: Int
            get() = MODE_1

        val mode2: Int
            get() = MODE_2

        val mode3: Int
            get() = MODE_3

        val mode4: Int
            get() = MODE_4

        val mode5: Int
            get() = MODE_5

        val defaultMode: Int
            get() = MODE_0

        val attribTemplateMode: Int
            get() = MODE_2

        val styleTemplateMode: Int
            get() = MODE_4

        val imageTextMode: Int
            get() = MODE_5
    }
}
