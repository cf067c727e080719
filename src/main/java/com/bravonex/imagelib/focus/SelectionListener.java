/*
 * Callback that receives a selected integer index from its caller.
 */
package com.bravonex.imagelib.focus;

interface SelectionListener {
    public void onIndexSelected(int index);
}
