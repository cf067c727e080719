/*
 * Shows a dialog with a share card image and a grid of sharing targets, then saves the card view
 * as an image file and hands it to the chosen app. onCreate restores the background variant and
 * the context, and onCreateView picks a background by locale and variant and calls setupContent.
 * setupContent fills shareItems from the installed-app checks and wires the grid adapter to
 * requestShare. requestShare puts shareToApp behind the storage permission, and shareToApp sends
 * the image on a path chosen by package name. A tap on the root view, and each onStop, dismisses
 * the dialog with state loss allowed.
 */
package com.bravonex.app.share

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.app.cloud.share.newshare.ShareFileRequest
import com.bravonex.app.common.FileUtils
import com.bravonex.app.common.ImageUtils
import com.bravonex.baselib.common.AppUtils
import com.bravonex.baselib.common.LocaleUtils
import com.bravonex.baselib.permission.PermissionRequester
import com.bravonex.baselib.permission.PermissionUtils
import com.bravonex.cloudlib.wechat.WeChatShare

/**
 * Dialog that renders a share card (locale-specific background plus a QR code) and offers one grid
 * cell per installed sharing app; build it through create(), which sets hostContext and keeps
 * backgroundVariant in the arguments, since the constructor parameters are not stored.
 */
class ShareCardDialogFragment() :
    DialogFragment(), View.OnClickListener {
    constructor(context: Context, backgroundVariant: Int) : this()
    private lateinit var qrImageView: ImageView
    private lateinit var textviewCancelle: TextView
    private lateinit var layoutContent: View
    private lateinit var recyclerView: RecyclerView
    private var adapter: ShareAdapter? = null
    private val shareItems = mutableListOf<ShareTarget>()
    private var backgroundRes: Int = 0
    private var backgroundVariant: Int = 0

    // Context handed to create(), or the host's once the system rebuilds the fragment; used for
    // the adapter, app labels and sharing.
    private var hostContext: Context? = null
    /**
     * Maps each package in SHARE_PACKAGES to its grid icon. The map is built on first access, so
     * momentsPackage() is evaluated then, and lookups here go only by key.
     */
    private val channelIcons: Map<String, Int> by lazy {
        val map = LinkedHashMap<String, Int>()
        map[WECHAT_PACKAGE] = R.drawable.ic_wechat_new
        map[ShareHelper.Factory.momentsPackage()] = R.drawable.ic_wechat_moment_new
        map[QQ_PACKAGE] = R.drawable.ic_qq_new
        map[WEIBO_PACKAGE] = R.drawable.ic_weibo_new
        map
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        // The argument written by create() takes precedence; without arguments the field keeps its
        // default of 0, which selects the first background.
        backgroundVariant = arguments?.getInt(KEY_BACKGROUND_VARIANT) ?: backgroundVariant
        // An instance from create() keeps the context it was given; one rebuilt by the system
        // takes the attached host's context here.
        hostContext = hostContext ?: context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_share_card, container, false)
        recyclerView = view.findViewById(R.id.recyclerView2)
        textviewCancelle = view.findViewById(R.id.textview_cancle)
        qrImageView = view.findViewById(R.id.qrImageView)
        layoutContent = view.findViewById(R.id.layout_content)
        val key = LocaleUtils.getLanguageCode()
        // The CN, TW and default locale keys get the cn artwork and every other key gets the en
        // artwork; for example, key "TW_zh" with variant 1 gives bg_share_card_content_cn_1. A
        // variant outside 0..2 leaves backgroundRes at its previous value.
        backgroundRes = if (key == CN_LOCALE_KEY || key == TW_LOCALE_KEY || key == DEFAULT_LOCALE_KEY) {
            when (backgroundVariant) {
                0 -> R.drawable.bg_share_card_content_cn_0
                1 -> R.drawable.bg_share_card_content_cn_1
                2 -> R.drawable.bg_share_card_content_cn_2
                else -> backgroundRes
            }
        } else {
            when (backgroundVariant) {
                0 -> R.drawable.bg_share_card_content_en_0
                1 -> R.drawable.bg_share_card_content_en_1
                2 -> R.drawable.bg_share_card_content_en_2
                else -> backgroundRes
            }
        }
        // The background goes on layoutContent, which is also the view saved as the shared image,
        // so the chosen artwork becomes part of what is shared.
        layoutContent.background = resources.getDrawable(backgroundRes)
        setupContent()
        view.setOnClickListener { dismissDialog() }
        return view
    }

    private fun setupContent() {
        // Without hostContext the grid, adapter and QR code are left empty.
        if (hostContext == null) {
            return
        }
        loadInstalledShareItems()
        // Four columns, with vertical scrolling turned off so the grid lays out all items without
        // scrolling inside the dialog.
        val layoutManager = object : GridLayoutManager(context, 4, RecyclerView.VERTICAL, false) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        recyclerView.layoutManager = layoutManager
        // The adapter gets the same shareItems list, so the positions passed to the click listener
        // index straight into it.
        adapter = ShareAdapter(hostContext!!, shareItems)
        adapter?.setOnItemClickListener(object : ShareAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                val packageName = shareItems[position].packageName
                requestShare(layoutContent, packageName)
            }
        })
        recyclerView.adapter = adapter
        // The QR code is square, with its side set to the cloudlib_dp42 dimension in pixels; if
        // createQrCode returns null the image view is left as it is.
        val size = resources.getDimension(R.dimen.cloudlib_dp42).toInt()
        val qrCode = ImageUtils.createQrCode(SHARE_URL, size, size)
        if (qrCode != null) {
            qrImageView.setImageBitmap(qrCode)
        }
    }

    /**
     * Targets are checked in SHARE_PACKAGES order, so installed ones show as WeChat, Moments,
     * Weibo, QQ with the gaps closed up. Each call appends to shareItems rather than replacing its
     * contents.
     */
    private fun loadInstalledShareItems() {
        val items = mutableListOf<ShareTarget>()
        for (packageName in SHARE_PACKAGES) {
            // Moments is shared through the WeChat app, so it is offered whenever WeChat is installed.
            val isInstalled =
                AppUtils.isAppInstalled(context, packageName) ||
                    (
                        packageName == ShareHelper.Factory.momentsPackage() &&
                            AppUtils.isAppInstalled(context, WECHAT_PACKAGE)
                        )
            if (isInstalled) {
                // A package with no entry in channelIcons gets icon 0.
                val icon = channelIcons[packageName] ?: 0
                items.add(createShareItem(packageName, icon))
            }
        }
        shareItems.addAll(items)
    }

    private fun createShareItem(packageName: String, @DrawableRes iconRes: Int): ShareTarget {
        // WeChat, Moments and Weibo use fixed labels; any other package, which here means QQ,
        // takes the installed app's name.
        val label = when (packageName) {
            WECHAT_PACKAGE -> "微信好友"
            ShareHelper.Factory.momentsPackage() -> "朋友圈"
            WEIBO_PACKAGE -> "新浪微博"
            else -> AppUtils.getAppName(hostContext, packageName)
        }
        return ShareTarget(packageName, label, iconRes)
    }

    private fun requestShare(view: View, packageName: String) {
        // If storage permission is already held, the image is shared at once. Otherwise the share
        // runs only from the grant callback, a permanent denial opens the app settings, and a
        // rationale request does nothing.
        if (PermissionUtils.hasStoragePermission(activity)) {
            shareToApp(layoutContent, packageName)
        } else {
            PermissionRequester(
                activity,
                R.string.permission_store_dialog_hint,
                1.toByte()
            ).requestPermissions(object : PermissionRequester.PermissionCallback {
                override fun onPermissionGranted() {
                    shareToApp(layoutContent, packageName)
                }

                override fun onDeniedNeverAsk() {
                    PermissionUtils.openAppSettings(activity)
                }

                override fun onShowRequestPermissionRationale() {}
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun shareToApp(view: View, packageName: String) {
        // The view is rendered to a JPG under the name "shareFriends"; if the result is null,
        // nothing is shared.
        val shareImage = FileUtils.saveViewAsImage(view, context, "shareFriends", "JPG")
        if (shareImage != null) {
            val shareHelper = ShareHelper.Factory.create(hostContext!!)
            // The Moments, Weibo and QQ branches all use this request; WeChat friends go through
            // WeChatShare with the file itself. A package that matches no branch is ignored.
            val shareFileRequest = ShareFileRequest(shareImage, 2)
            when (packageName) {
                WECHAT_PACKAGE -> {
                    val wechatShare = WeChatShare()
                    wechatShare.shareImage(hostContext!!, shareImage, WECHAT_PACKAGE)
                }
                ShareHelper.Factory.momentsPackage() ->
                    shareHelper.shareToMoments(shareFileRequest, ShareHelper.Factory.momentsPackage())
                WEIBO_PACKAGE -> shareHelper.shareWithPackage(shareFileRequest, WEIBO_PACKAGE)
                QQ_PACKAGE -> shareHelper.shareWithPackage(shareFileRequest, QQ_PACKAGE)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Dismissing on every stop means the dialog does not outlive leaving the screen; allowing
        // state loss keeps the dismissal from throwing once state has been saved.
        dismissDialog()
    }

    private fun dismissDialog() {
        dismissAllowingStateLoss()
    }

    override fun onClick(view: View?) {
        // Only the cancel text view's id leads to a dismissal; any other view passed here is
        // ignored.
        if (view != null && view.id == R.id.textview_cancle) {
            onCancelClicked()
        }
    }

    private fun onCancelClicked() {
        dismissDialog()
    }

    companion object {
        private const val WECHAT_PACKAGE = "com.tencent.mm"
        private const val WEIBO_PACKAGE = "com.sina.weibo"
        private const val QQ_PACKAGE = "com.tencent.mobileqq"

        private const val CN_LOCALE_KEY = "CN_zh"
        private const val TW_LOCALE_KEY = "TW_zh"
        private const val DEFAULT_LOCALE_KEY = "default"

        private const val SHARE_URL = "http://sharecard.example/share.html"

        private const val KEY_BACKGROUND_VARIANT = "background_variant"

        private val SHARE_PACKAGES = arrayOf(
            WECHAT_PACKAGE,
            ShareHelper.Factory.momentsPackage(),
            WEIBO_PACKAGE,
            QQ_PACKAGE
        )

        /**
         * Sets hostContext directly and stores the variant in the arguments, which survive
         * recreation, unlike the field.
         */
        fun create(context: Context, backgroundVariant: Int): ShareCardDialogFragment {
            return ShareCardDialogFragment(context, backgroundVariant).also {
                it.hostContext = context
                it.arguments = Bundle().apply { putInt(KEY_BACKGROUND_VARIANT, backgroundVariant) }
            }
        }
    }
}
