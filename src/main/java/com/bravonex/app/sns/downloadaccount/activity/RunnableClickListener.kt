/*
 * Adapts a Runnable to a dialog click listener and runs it on any button, whichever one is
 * clicked.
 */
package com.bravonex.app.sns.downloadaccount.activity

import android.content.DialogInterface

internal class RunnableClickListener(private val runnable: Runnable) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        runnable.run()
    }
}
