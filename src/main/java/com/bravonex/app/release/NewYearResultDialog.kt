/*
 * Shows a full-screen dialog that builds a postcard image from a remote border picture and a local
 * photo, then lets the user save or share it. onActivityCreated wires the buttons, picks the
 * message text from stored counters and launches createPostCard on the main-scope coroutine.
 * createPostCard runs drawBorder and drawPhoto on Dispatchers.Default and paints the photo onto
 * the border. The finished bitmap goes into postCard, which the save and share handlers read;
 * until it is set those buttons do nothing. memoryTier scales every size, and onDestroyView
 * cancels the coroutine scope.
 */
package com.bravonex.app.release

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bravonex.app.R
import com.bravonex.app.cloud.share.newshare.NewShareInfoItem
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.newhome.ResultPage
import com.bravonex.app.newhome.model.HomeConfig
import com.bravonex.app.newhome.model.HomeFeedRepository
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.dialogs.AbsFullScreenDialog
import com.bravonex.baselib.gridlog.PolaroidEvent
import com.bravonex.baselib.permission.PermissionUtils
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.baselib.FragmentArgumentDelegate
import com.bravonex.imagelib.filter.BlurFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.CoroutineContext
import kotlin.math.min

class NewYearResultDialog : AbsFullScreenDialog(), CoroutineScope {

    /**
     * Stays null until createPostCard completes; then it holds the border bitmap with the photo
     * drawn onto it.
     */
    private var postCard: Bitmap? = null
    private var imagePath: String by FragmentArgumentDelegate()
    private val scope = MainScope()
    /**
     * Computed once, on first use. Takes the first home config whose configType equals RESULT_PAGE
     * and falls back to an empty HomeConfig when none matches. It is read for the message text on
     * the main thread and for the border URL in drawBorder.
     */
    private val resultPageModel: HomeConfig by lazy {
        HomeFeedRepository.getHomeConfigs().find {
            it.configType.toInt() == ResultPage.RESULT_PAGE.value
        } ?: HomeConfig()
    }

    // Scale factor for the card size, smaller on devices with little heap
    private val memoryTier: Int by lazy {
        // With tier 5 the card is 1600x2000 and the photo square is 1400, placed at offset 100.
        // With tier 2 these become 640x800, 560 and 40.
        if (Runtime.getRuntime().maxMemory() >= 48000000L) 5 else 2
    }

    /**
     * Called from the share button with the path of the JPEG just written and the type value 2.
     */
    interface ShareCallback {
        fun onShare(item: NewShareInfoItem)
    }

    private var shareCallback: ShareCallback? = null

    /**
     * Delegating to scope means the bare launch calls in this class run on the main dispatcher,
     * and cancel() in onDestroyView stops them.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object {

        fun newInstance(imagePath: String): NewYearResultDialog {
            val newYearResultDialog = NewYearResultDialog()
            // imagePath goes through FragmentArgumentDelegate and must be set before
            // onActivityCreated reads it.
            newYearResultDialog.imagePath = imagePath
            return newYearResultDialog
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_year_result_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reports event 4. Dismissing with state loss allowed avoids a failure if state was
        // already saved.
        requireView().findViewById<IconFontTextView>(R.id.close).setOnClickListener {
            dismissAllowingStateLoss()
            PolaroidEvent(4).report()
        }

        requireView().findViewById<IconFontTextView>(R.id.download_btn).setOnClickListener {
            val filename =
                PathUtil.getSavePath(context) + "/PhotoGrid_Plus_" + System.currentTimeMillis() + ".jpg"

            // The local copy keeps the bitmap stable across the check and the compress.
            // `poc?.isRecycled == false` is false for null, so taps before the card is ready are
            // ignored.
            val poc = postCard
            if (poc?.isRecycled == false) {
                try {
                    poc.compress(
                        Bitmap.CompressFormat.JPEG,
                        80,
                        FileOutputStream(File(filename))
                    )
                    // Asks the media scanner to index the new file so it appears in gallery apps.
                    context?.sendBroadcast(
                        Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(File(filename))
                        )
                    )
                    ToastUtils.show2(context, R.string.cloud_template_downloaded)
                    PolaroidEvent(3).report()
                } catch (e: Exception) {
                    CrashlyticsUtils.log(
                        "NewYearResultDialog, download_btn_click, hasStoragePermission = ${PermissionUtils.hasStoragePermission(
                            activity
                        )}"
                    )
                    CrashlyticsUtils.logException(e)
                } catch (e: Error) {
                    CrashlyticsUtils.log(
                        "NewYearResultDialog, download_btn_click, hasStoragePermission = ${PermissionUtils.hasStoragePermission(
                            activity
                        )}"
                    )
                    CrashlyticsUtils.logException(e)
                }
            }
        }

        requireView().findViewById<Button>(R.id.share_btn).setOnClickListener {
            val poc = postCard
            if (poc?.isRecycled == false) {
                try {
                    // Each share tap writes a new timestamped file, separate from any file saved
                    // by the download button.
                    val filePath =
                        PathUtil.getSavePath(context) + "/PhotoGrid_Plus_" + System.currentTimeMillis() + ".jpg"
                    poc.compress(Bitmap.CompressFormat.JPEG, 80, FileOutputStream(File(filePath)))

                    // Without a callback registered the file is still written and event 2 is still
                    // reported.
                    shareCallback?.let {
                        it.onShare(NewShareInfoItem(filePath, 2))
                    }
                    PolaroidEvent(2).report()
                } catch (e: Exception) {
                    CrashlyticsUtils.log(
                        "NewYearResultDialog, share_btn_click, hasStoragePermission = ${PermissionUtils.hasStoragePermission(
                            activity
                        )}"
                    )
                    CrashlyticsUtils.logException(e)
                } catch (e: Error) {
                    CrashlyticsUtils.log(
                        "NewYearResultDialog, share_btn_click, hasStoragePermission = ${PermissionUtils.hasStoragePermission(
                            activity
                        )}"
                    )
                    CrashlyticsUtils.logException(e)
                }
            }
        }

        requireView().findViewById<LinearLayout>(R.id.dont_show_layout).setOnClickListener {
            // Toggles the check box and swaps its icon to match the new state.
            requireView().findViewById<IconFontTextView>(R.id.dont_show_check_box).isSelected =
                !requireView().findViewById<IconFontTextView>(R.id.dont_show_check_box).isSelected
            requireView().findViewById<IconFontTextView>(R.id.dont_show_check_box).setText(
                if (requireView().findViewById<IconFontTextView>(R.id.dont_show_check_box).isSelected) R.string.iconfont_checkbox_checked
                else R.string.iconfont_checkbox_unchecked
            )
            // Stores the negation of the check box's new selected state.
            AppPreferences.getInstance()
                .setV737NewYearResultPageDontShow(!requireView().findViewById<IconFontTextView>(R.id.dont_show_check_box).isSelected)
        }

        // Runs asynchronously; the rest of this method completes first and reports event 1 right
        // away.
        launch(Dispatchers.Main) {
            createPostCard(imagePath)
        }
        PolaroidEvent(1).report()

        // Text choice, for example: with no nonPremiumUpgradeUrl, content_1 is always shown.
        // Otherwise showCount 0 or 1 gives content_1. showCount of at least 2 gives content_2
        // while clickCount is 0 to 2, and content_3 from 3 on.
        val isTextReplace = TextUtils.isEmpty(resultPageModel.nonPremiumUpgradeUrl)
        val showCount = AppPreferences.getInstance().v742ResultPageSpecialDialogCount
        val clickCount = AppPreferences.getInstance().v742ResultPageSpecialDialogClickCount
        val content = requireView().findViewById<TextView>(R.id.content)
        if (isTextReplace) {
            content.setText(R.string.result_page_special_dialog_content_1)
        } else {
            if (showCount < 2) {
                content.setText(R.string.result_page_special_dialog_content_1)
            } else {
                if (clickCount < 3) {
                    content.setText(R.string.result_page_special_dialog_content_2)
                } else {
                    content.setText(R.string.result_page_special_dialog_content_3)
                }
            }
        }
        // The count is read above before this increment, so the first two showings see 0 and 1.
        AppPreferences.getInstance().setV742ResultPageSpecialDialogCount(showCount + 1)
    }

    /**
     * Returns this so the callback can be chained onto newInstance.
     */
    fun setShareCallback(cb: ShareCallback): NewYearResultDialog {
        this.shareCallback = cb
        return this
    }

    /**
     * Any exception or Error dismisses the dialog instead of leaving an empty image view.
     */
    private suspend fun createPostCard(path: String) {
        try {
            // The fragment can detach while work runs in the background, so isAdded is checked
            // again after each suspending step before using views or continuing.
            if (!this.isAdded) return
            val result = drawBorder() ?: return
            if (!this.isAdded) return

            val photo = drawPhoto(path) ?: return
            val out = withContext(Dispatchers.Default) {
                val canvas = Canvas(result)
                // The photo is drawn straight onto the border bitmap at 20 * memoryTier on both
                // axes; result becomes the card itself.
                canvas.drawBitmap(
                    photo,
                    (20 * memoryTier).toFloat(),
                    (20 * memoryTier).toFloat(),
                    null
                )
                result
            }
            postCard = out
            if (!this.isAdded) return
            view?.findViewById<ImageView>(R.id.imageView)?.setImageBitmap(postCard)
        } catch (e: Exception) {
            CrashlyticsUtils.logException(e)
            if (this.isAdded) {
                dismissAllowingStateLoss()
            }
        } catch (e: Error) {
            CrashlyticsUtils.logException(e)
            if (this.isAdded) {
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Loads the border at 320x400 times memoryTier, with both Glide caches skipped. Returns null
     * when the activity is gone or the fragment has been removed.
     */
    private suspend fun drawBorder(): Bitmap? = withContext(Dispatchers.Default) {
        val borderWidth = 320 * memoryTier
        val borderHeight = 400 * memoryTier

        val isPremium = IabUtils.isPremiumUser()
        val clickCount = AppPreferences.getInstance().v742ResultPageSpecialDialogClickCount

        // The clickCount > 2 threshold matches the clickCount < 3 test for the message text. A
        // premium user with 3 clicks gets premiumUpgradeUrl if it is non-empty, otherwise
        // premiumUrl; a non-premium user follows the same pattern with the non-premium URLs.
        val imageUrl = resultPageModel.let {
            when {
                isPremium && clickCount > 2 -> {
                    if (!TextUtils.isEmpty(it.premiumUpgradeUrl)) it.premiumUpgradeUrl else it.premiumUrl
                }
                isPremium -> it.premiumUrl
                !isPremium && clickCount > 2 -> {
                    if (!TextUtils.isEmpty(it.nonPremiumUpgradeUrl)) it.nonPremiumUpgradeUrl else it.nonPremiumUrl
                }
                else -> it.nonPremiumUrl
            }
        }

        activity ?: return@withContext null
        // submit().get() blocks this Default-dispatcher thread until the download and decode
        // finish or throw.
        val border = Glide.with(this@NewYearResultDialog).asBitmap().load(imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).submit(borderWidth, borderHeight).get()
        if (!this@NewYearResultDialog.isAdded) return@withContext null
        border
    }

    /**
     * Builds a square of side 280 * memoryTier. The background is a blurred, centre-cropped copy
     * of the photo, and the whole photo is fitted inside it on top.
     */
    private suspend fun drawPhoto(path: String): Bitmap? = withContext(Dispatchers.Default) {
        val photoSize = 280 * memoryTier

        val options = BitmapFactory.Options()
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; these
        // full-size dimensions later set the aspect ratio of the overlay.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        val width = options.outWidth
        val height = options.outHeight
        options.inJustDecodeBounds = false
        // The fixed 1/4 subsample keeps the bitmap for the blurred background small; it is
        // upscaled below if needed.
        options.inSampleSize = 4

        var sampleBitmap = BitmapFactory.decodeFile(path, options) ?: return@withContext null
        val blurBitmap = blurBitmap(sampleBitmap)
        // The sampled bitmap is recycled right after blurring, so only the blurred copy is used
        // from here on.
        sampleBitmap.recycle()
        sampleBitmap = blurBitmap

        val newImage = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888)
        val resizeCanvas = Canvas(newImage)

        // Scales up until the shorter side equals photoSize. A 4000x3000 photo at tier 5 decodes
        // to 1000x750; scale is 1400/750, giving roughly 1866x1400.
        if (min(sampleBitmap.width, sampleBitmap.height) < photoSize) {
            val scale = photoSize.toFloat() / min(sampleBitmap.width, sampleBitmap.height)
            val updateBitmap = Bitmap.createScaledBitmap(
                sampleBitmap,
                (sampleBitmap.width * scale).toInt(),
                (sampleBitmap.height * scale).toInt(),
                false
            )
            sampleBitmap.recycle()
            sampleBitmap = updateBitmap
        }
        // Centre-crop offsets: for that 1866x1400 bitmap srcX is 233 and srcY is 0.
        val srcX = (sampleBitmap.width - photoSize) / 2
        val srcY = (sampleBitmap.height - photoSize) / 2
        resizeCanvas.drawBitmap(
            sampleBitmap,
            Rect(srcX, srcY, srcX + photoSize - 1, srcY + photoSize - 1),
            Rect(0, 0, photoSize - 1, photoSize - 1),
            null
        )
        sampleBitmap.recycle()

        if (width > height) {
            // 寬圖貼上
            val destWidth = photoSize.toFloat()
            // For the 4000x3000 example destHeight is 3000 * 1400/4000 = 1050. It is drawn at y =
            // (1400 - 1050) / 2 = 175, leaving blurred bands above and below.
            val destHeight = height * (destWidth / width)
            activity ?: return@withContext null
            val bit = Glide.with(this@NewYearResultDialog).asBitmap().load(path)
                .apply(RequestOptions.overrideOf(destWidth.toInt(), destHeight.toInt()).skipMemoryCache(true)).submit().get()

            resizeCanvas.drawBitmap(bit, 0f, (photoSize - destHeight) / 2, null)
            bit.recycle()
        } else {
            // 長圖貼上
            val destHeight = photoSize.toFloat()
            // Width is scaled by the same ratio as the height, and the image is centred
            // horizontally.
            val destWidth = width * (destHeight / height)
            activity ?: return@withContext null
            val bit = Glide.with(this@NewYearResultDialog).asBitmap().load(path)
                .apply(RequestOptions.overrideOf(destWidth.toInt(), destHeight.toInt()).skipMemoryCache(true)).submit().get()

            resizeCanvas.drawBitmap(bit, (photoSize - destWidth) / 2, 0f, null)
            bit.recycle()
        }
        newImage
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the scope so a pending createPostCard stops at its next suspension point.
        cancel()
    }

    /**
     * Blurs with radius 20 and returns the bitmap that the filter produces.
     */
    private fun blurBitmap(bitmap: Bitmap): Bitmap {
        val blurFilter = BlurFilter()
        blurFilter.setFilterName(null)
        blurFilter.setRadius(20)
        return blurFilter.process(bitmap)
    }
}
