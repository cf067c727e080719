/*
 * Gives home cards default HomeSnsCallback behaviour: a stored position, no unique tag, and empty
 * activation and visibility hooks that subclasses may override.
 */
package com.bravonex.app.newhome.cards

import android.view.View

abstract class HomeCardBase : HomeSnsCallback {

    // position of this card in the home list
    private var position = 0

    fun setPosition(position: Int) {
        this.position = position
    }

    override fun getPosition(): Int {
        return position
    }

    override fun getUniqueTag(): String? {
        return null
    }

    override fun setActive(newActiveView: View, position: Int) {

    }

    override fun deactivate(currentView: View, position: Int) {

    }

    override fun onVisible(alreadyVisible: Boolean, position: Int) {

    }

    override fun onInvisible() {

    }
}
