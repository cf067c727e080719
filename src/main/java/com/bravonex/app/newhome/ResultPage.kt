/*
 * Declares a single result page kind whose integer value is 0.
 */
package com.bravonex.app.newhome

enum class ResultPage(val value: Int) {
    RESULT_PAGE(0)
}
