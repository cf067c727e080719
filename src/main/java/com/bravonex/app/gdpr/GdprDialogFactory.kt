/*
 * Chooses the dialog variant: GdprTermsUpdateDialog when GdprCheckUtils reports the context as
 * restricted, otherwise FooterGdprTermsUpdateDialog.
 */
package com.bravonex.app.gdpr

import com.bravonex.baselib.release.GdprCheckUtils

class GdprDialogFactory {

    companion object {

        fun create(context:android.content.Context):AbstractGdprTermsUpdateDialog {
            return if(GdprCheckUtils.isRestricted(context)) {
                GdprTermsUpdateDialog()
            } else {
                FooterGdprTermsUpdateDialog()
            }
        }
    }

}
