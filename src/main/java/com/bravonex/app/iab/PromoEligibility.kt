/*
 * Decides promotion eligibility from two signals. The first is the device's mobile country code,
 * matched against fixed sets. The second is today's date, checked against fixed day ranges. The
 * window checks reduce the current moment to a day-only value and pass it, with both range ends,
 * to isWithinRange, which counts both end days as inside.
 */
package com.bravonex.app.iab

import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.util.MccUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object PromoEligibility {
    fun isInRegionOne(): Boolean {
        // The match is exact on the string MccUtils returns, so any other form of the same code
        // matches neither set.
        val mcc = MccUtils.getMcc(TheApplication.getAppContext())
        return setOf("454", "466").contains(mcc)
    }

    fun isInRegionTwo(): Boolean {
        val mcc = MccUtils.getMcc(TheApplication.getAppContext())
        return setOf("460", "461").contains(mcc)
    }

    fun isInFirstPromoWindow(): Boolean {
        // Formatting now and parsing it back drops the time of day, leaving midnight in the
        // default zone. That lets today compare equal to a range end on the same day, so the first
        // and last days hit the equality branch below.
        val current = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        return isWithinRange(
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(current),
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("2021-02-01"),
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("2021-02-12")
        )
    }

    fun isInSecondPromoWindow(): Boolean {
        val current = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        return isWithinRange(
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(current),
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("2021-02-13"),
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("2021-02-15")
        )
    }

    // Both ends of the range count as inside it.
    private fun isWithinRange(date: Date?, begin: Date?, end: Date?): Boolean {
        // The ends are compared by millisecond value, which only matches because all three dates
        // are midnights parsed with the same pattern and zone.
        return if (date?.time == begin?.time || date?.time == end?.time) {
            true
        } else {
            val aCal = Calendar.getInstance()
            // A null argument leaves its Calendar at the current time rather than failing.
            if (date != null) {
                aCal.time = date
            }

            val bCal = Calendar.getInstance()
            if (begin != null) {
                bCal.time = begin
            }

            val cCal = Calendar.getInstance()
            if (end != null) {
                cCal.time = end
            }

            // Strict after and before, so a day just past the end falls to false here.
            aCal.after(bCal) && aCal.before(cCal)
        }
    }
}
