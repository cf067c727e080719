package com.bravonex.app.release.text

/**
 * Exposes mode values 1 to 5 through getters; MODE_0 has no getter.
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
    }
}
