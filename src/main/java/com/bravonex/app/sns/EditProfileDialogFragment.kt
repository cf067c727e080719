package com.bravonex.app.sns

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.bravonex.app.R
import com.bravonex.app.sns.models.SnsModel
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.sns.data.ProfileInfo
import com.bravonex.cloudlib.sns.data.ProfileManager

/** Edits the signed-in user's nickname on the account server. */
class EditProfileDialogFragment : DialogFragment() {
    interface AvatarUpdateCallback {
        fun onSuccess(profile: ProfileInfo)
        fun onFailure(code: Int, e: Exception)
    }

    private var dismissListener: DialogInterface.OnDismissListener? = null

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) {
        dismissListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cloudlib_edit_profile, container, false)
        val nickname = view.findViewById<EditText>(R.id.edit_nickname)
        val profile = ProfileManager.getInstance(requireContext()).currentProfile()
        nickname.setText(profile?.nickname)
        view.findViewById<View>(R.id.edit_profile_save).setOnClickListener {
            SnsModel.updateUserProfile(requireContext(), nickname.text.toString(), profile?.gender ?: -1,
                object : SimpleSnsCallback<ProfileInfo>() {
                    override fun onResult(result: ProfileInfo) {
                        dismissAllowingStateLoss()
                    }

                    override fun onFailure(code: Int, e: Exception?) {
                        context?.let { ToastUtils.show(it, R.string.sns_error_update_profile) }
                    }
                })
        }
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss(dialog)
    }
}
