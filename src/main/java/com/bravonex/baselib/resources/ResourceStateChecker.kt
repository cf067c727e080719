/*
 * Classifies a resource by numeric lock state and value type. The paid and payable checks read
 * valueType and delegate to the Int versions, so each set of numbers is defined in one place.
 */
package com.bravonex.baselib.resources

object ResourceStateChecker {

    fun isLockedState(info: BaseResourcesInfo): Boolean {
        val lockState = info.lockState
        // Lock states 2, 3 and 6 count as locked; any other value, including the base default,
        // does not.
        return lockState == 2
                || lockState == 3
                || lockState == 6
    }

    fun isSpecialValueType(info: BaseResourcesInfo): Boolean {
        return info.valueType == 5
    }

    fun isPaidType(info: BaseResourcesInfo): Boolean {
        return isPaidValueType(info.valueType)
    }

    fun isPayableType(info: BaseResourcesInfo): Boolean {
        return isPayableValueType(info.valueType)
    }

    /**
     * Value 2 is payable but not paid; 1 and 5 are both, and 5 alone is also the special type.
     */
    fun isPaidValueType(valueType: Int): Boolean {
        return valueType == 1 || valueType == 5
    }

    fun isPayableValueType(valueType: Int): Boolean {
        return valueType == 1 || valueType == 2 || valueType == 5
    }

}
