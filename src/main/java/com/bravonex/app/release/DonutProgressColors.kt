/*
 * Splits one progress value evenly across one to four named sections of a DonutProgressView, and
 * for each section chooses between a fixed color and the addAmount overload that takes no color.
 * When a section is colored, it always gets the same color: section1 green, section2 blue,
 * section3 red and section4 yellow. The colorSetup argument counts how many leading sections use
 * the colorless overload, so a higher value leaves fewer sections with fixed colors. The helpers
 * only add amounts and never clear the view.
 */
package com.bravonex.app.release

import android.graphics.Color
import com.bravonex.app.donut.DonutProgressView

class DonutProgressColors {

    companion object {
        /**
         * Parsed once when the companion is initialized and shared by every call.
         */
        private val GREEN = Color.parseColor("#14c15e")
        private val BLUE = Color.parseColor("#3372f4")
        private val RED = Color.parseColor("#ff354f")
        private val YELLOW = Color.parseColor("#ffb500")

        /**
         * Adds nothing when progress is zero or negative. Any colorSetup other than 0 uses the
         * colorless overload, so colorSetup 5 with progress 40 adds one uncolored section of 40.
         */
        fun setOneSection(donut_progress: DonutProgressView, progress: Int, colorSetup: Int) {
            if (progress > 0) {
                when (colorSetup) {
                    0 -> donut_progress.addAmount("section1", progress.toFloat(), GREEN)
                    else -> donut_progress.addAmount("section1", progress.toFloat())
                }
            }
        }

        /**
         * Each section gets half the progress, so progress 7 gives 3.5 twice. Unlike
         * setOneSection, there is no progress check, and a colorSetup outside 0 to 2 adds no
         * sections at all.
         */
        fun setTwoSections(donut_progress: DonutProgressView, progress: Int, colorSetup: Int) {
            val sectionProgress = 0.5f * progress
            when (colorSetup) {
                0 -> {
                    donut_progress.addAmount("section1", sectionProgress, GREEN)
                    donut_progress.addAmount("section2", sectionProgress, BLUE)
                }
                1 -> {
                    donut_progress.addAmount("section1", sectionProgress)
                    donut_progress.addAmount("section2", sectionProgress, BLUE)
                }
                2 -> {
                    donut_progress.addAmount("section1", sectionProgress)
                    donut_progress.addAmount("section2", sectionProgress)
                }
            }
        }

        /**
         * Each section gets 0.33 of the progress, so progress 90 gives 29.7 per section and 89.1
         * in total. A colorSetup outside 0 to 3 adds nothing.
         */
        fun setThreeSections(donut_progress: DonutProgressView, progress: Int, colorSetup: Int) {
            val sectionProgress = 0.33f * progress
            when (colorSetup) {
                0 -> {
                    donut_progress.addAmount("section1", sectionProgress, GREEN)
                    donut_progress.addAmount("section2", sectionProgress, BLUE)
                    donut_progress.addAmount("section3", sectionProgress, RED)
                }
                1 -> {
                    donut_progress.addAmount("section1", sectionProgress)
                    donut_progress.addAmount("section2", sectionProgress, BLUE)
                    donut_progress.addAmount("section3", sectionProgress, RED)
                }
                2 -> {
                    donut_progress.addAmount("section1", sectionProgress)
                    donut_progress.addAmount("section2", sectionProgress)
                    donut_progress.addAmount("section3", sectionProgress, RED)
                }
                3 -> {
                    donut_progress.addAmount("section1", sectionProgress)
                    donut_progress.addAmount("section2", sectionProgress)
                    donut_progress.addAmount("section3", sectionProgress)
                }
            }
        }

        /**
         * Each section gets a quarter, so progress 100 gives 25 each. For example, colorSetup 2
         * leaves section1 and section2 on the colorless overload and colors section3 red and
         * section4 yellow. Values outside 0 to 4 add nothing.
         */
        fun setFourSections(donut_progress: DonutProgressView, progress: Int, colorSetup: Int) {
            val sectionProgress = 0.25f * progress
            when (colorSetup) {
                0 -> {
                    donut_progress.addAmount("section1", sectionProgress, GREEN)
                    donut_progress.addAmount("section2", sectionProgress, BLUE)
                    donut_progress.addAmount("section3", sectionProgress, RED)
                    donut_progress.addAmount("section4", sectionProgress, YELLOW)
                }
                1 -> {
                    donut_progress.addAmount("section1", sectionProgress)
                    donut_progress.addAmount("section2", sectionProgress, BLUE)
                    donut_progress.addAmount("section3", sectionProgress, RED)
                    donut_progress.addAmount("section4", sectionProgress, YELLOW)
                }
                2 -> {
                    donut_progress.addAmount("section1", sectionProgress)
                    donut_progress.addAmount("section2", sectionProgress)
                    donut_progress.addAmount("section3", sectionProgress, RED)
                    donut_progress.addAmount("section4", sectionProgress, YELLOW)
                }
                3 -> {
                    donut_progress.addAmount("section1", sectionProgress)
                    donut_progress.addAmount("section2", sectionProgress)
                    donut_progress.addAmount("section3", sectionProgress)
                    donut_progress.addAmount("section4", sectionProgress, YELLOW)
                }
                4 -> {
                    donut_progress.addAmount("section1", sectionProgress)
                    donut_progress.addAmount("section2", sectionProgress)
                    donut_progress.addAmount("section3", sectionProgress)
                    donut_progress.addAmount("section4", sectionProgress)
                }
            }
        }
    }


}
