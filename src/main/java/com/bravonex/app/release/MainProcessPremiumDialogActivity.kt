/*
 * Shows the premium dialog inside its own activity so that a caller can get the outcome back as an
 * activity result. start packs the source, catalog, material id and watermark flag into extras.
 * onCreate reads these back, sets the result to canceled by default and passes them to
 * PremiumDialogManager with a listener. A subscription success sets RESULT_OK and then finishes,
 * while a dismiss finishes with the canceled result.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import com.bravonex.app.R
import com.bravonex.app.databinding.AbstractLoadingStubBinding

/**
 * 主进程Activity，用于显示会员弹窗
 */
class MainProcessPremiumDialogActivity : ParentActivity() {

    private lateinit var binding: AbstractLoadingStubBinding

    /**
     * Zero matches the default that onCreate passes to getByteExtra, so a missing extra leaves the
     * value unchanged.
     */
    private var source: Byte = 0
    private var materialCatalog: Byte = 0
    private var materialId: String = ""
    private var disableWatermark: Boolean = false

    companion object Launcher {
        /**
         * 启动 MainProcessPremiumDialogActivity
         *
         * @param activity             发起 startActivityForResult 的 Activity
         * @param requestCode          startActivityForResult 的请求码
         * @param source               触发来源
         * @param materialCatalog      素材类型
         * @param _materialId          素材 ID
         * @param disableWatermark     是否去水印
         */
        fun start(
            activity: Activity?, requestCode: Int,
            source: Byte, materialCatalog: Byte, _materialId: String,
            disableWatermark: Boolean
        ) {
            // When activity is null, nothing is started and the caller gets no result.
            activity?.let {
                val intent = Intent(activity, MainProcessPremiumDialogActivity::class.java)
                intent.putExtra("key_premium_dialog_source", source)
                intent.putExtra(
                    "key_premium_dialog_material_catalog",
                    materialCatalog
                )
                intent.putExtra("key_premium_dialog_material_id", _materialId)
                intent.putExtra("key_premium_dialog_disable_watermark", disableWatermark)
                // The result comes back to the caller's onActivityResult under requestCode.
                activity.startActivityForResult(intent, requestCode)
            }
        }
    }

    @Override
    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main_process_dialog)

        intent?.let {
            source = it.getByteExtra("key_premium_dialog_source", 0)
            materialCatalog = it.getByteExtra("key_premium_dialog_material_catalog", 0)
            // The !! throws if this extra is absent. start always supplies it, so this activity
            // has to be launched through start.
            materialId = it.getStringExtra("key_premium_dialog_material_id")!!
            disableWatermark = it.getBooleanExtra("key_premium_dialog_disable_watermark", false)
        }

        // Setting the result before the dialog appears means every finish, except one after a
        // subscription success, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED)

        PremiumDialogManager.showPremiumDialog(
            source,
            materialCatalog,
            materialId,
            object : PremiumDialogManager.PremiumDialogListener {
                override fun OnSubScribeSuccess() {
                    // The result must be set before finish so that the caller receives RESULT_OK.
                    setResult(RESULT_OK)
                    finish()
                }

                override fun onDialogDismiss() {
                    finish()
                }

                // onSubscribeSuccessDialogDismiss 使用接口默认实现
            },
            disableWatermark,
            supportFragmentManager
        )
    }
}
