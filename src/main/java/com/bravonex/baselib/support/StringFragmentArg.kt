package com.bravonex.baselib.support

/**
 * Only the default is held here; this class defines no getValue or setValue.
 */
class StringFragmentArg(def: String = "") : FragmentArgsBase() {
    private val mDefaultValue: String = def

}
