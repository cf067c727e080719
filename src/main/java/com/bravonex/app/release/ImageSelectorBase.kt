package com.bravonex.app.release

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import com.bravonex.ad.banner.BannerAdController
import com.bravonex.app.R
import com.bravonex.baselib.common.ToastUtils

/**
 * Base class for image selection activities
 * 图片选择基类 - 用于图片多选页面的通用功能
 */
abstract class ImageSelectorBase : SmallCardAdActivity() {

    /**
     * Selection modes for the selector
     * 选择模式枚举
     */
    enum class SelectionMode {
        /** 仅选择图片 (Select for image items) */
        SELECT_FOR_IMAGE_ITEMS,
        /** 仅选择视频 (Select for video items) */
        SELECT_FOR_VIDEO_ITEMS,
        /** 同时选择图片和视频 (Select for all items) */
        SELECT_FOR_ALL_ITEMS
    }

    // 当前选择模式
    var selectionMode: SelectionMode = SelectionMode.SELECT_FOR_ALL_ITEMS

    // 抽象方法: 加载媒体列表
    abstract fun loadMedia()

    // 抽象方法: 获取选中的媒体项
    abstract fun getSelectedItems(): List<MediaViewHolder.MediaItem>

    /**
     * The banner is requested on every creation, before the optional reset, so a subclass that
     * turns reset on still gets its banner.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BannerAdController.loadBanner(this)

        // 仅在特定Activity中重置视频设置
        if (shouldAutoReset()) {
            // Runs only when a subclass overrides shouldAutoReset to return true; the base default
            // leaves the shared video settings untouched.
            resetVideoSettings()
        }
    }

    /**
     * 是否应在onCreate时自动重置视频设置
     * 子类可以重写此方法来控制行为
     * @return true-重置视频设置
     */
    open fun shouldAutoReset(): Boolean {
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Fonts queued for text templates are dropped once this selector is destroyed, so they
        // never carry over to the next screen.
        FragmentTextTemplate.pendingFonts?.clear()
    }

    /**
     * 重置视频设置
     */
    private fun resetVideoSettings() {
        // Interval zero, no music path, no music info and start time zero together make up the
        // cleared video state on the shared ImageContainer.
        ImageContainer.getInstance().setVideoTimeFrameInterval(0)
        ImageContainer.getInstance().videoMusicPath = null
        ImageContainer.getInstance().videoMusicInfo = null
        ImageContainer.getInstance().videoMusicStartTime = 0
    }



    /**
     * Get media folder data
     * 获取媒体文件夹数据
     */
    abstract fun getMediaFolders(): List<EditImage?>

    /**
     * Get source tag
     * 获取来源标签
     */
    abstract fun getSourceTag(): String

    /**
     * Called when user selects a single path
     * 当用户选择单个路径时回调
     */
    abstract fun onPathSelected(path: String)

    /**
     * Called when media selection is confirmed
     * 当媒体选择确认时回调
     */
    abstract fun onSelectionReady(path: String, type: Int, items: List<MediaViewHolder.MediaItem>, isCustomFolder: Boolean, tabStr: String)

    /**
     * Called when toggle state changes
     * 当切换状态改变时回调
     */
    abstract fun onToggleState(state: Boolean): Boolean

    /**
     * Called when a single media file is selected
     * 当单个媒体文件被选择时回调
     */
    abstract fun onMediaSelected(editImage: EditImage, tabStr: String)

    // ==================== Google Photos 功能 ====================

    private val googlePhotosPackage = "com.google.android.apps.photos"

    /**
     * 检查 Google Photos 是否已安装
     * @return true-已安装 Google Photos
     */
    open fun isGooglePhotosInstalled(context: Context): Boolean {
        val manager = context.packageManager
        return try {
            // Only presence matters here; a missing package throws NameNotFoundException, which is
            // reported as not installed.
            manager.getPackageInfo(googlePhotosPackage, PackageManager.GET_ACTIVITIES) != null
        } catch (ignored: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * 显示 Google Photos 安装提示
     */
    open fun showGooglePhotosHint() {
        ToastUtils.show3(this, resources.getString(R.string.pickphoto_googlephoto))
    }

    /**
     * 启动 Google Photos 选择器
     *
     * @param maxCount 最大选择数量 (default: 2)
     * @param selectImage 是否可以选择图片
     * @param selectVideo 是否可以选择视频
     * @return true-成功启动, false-Google Photos 不可用或启动失败
     */
    open fun launchGooglePhotosPicker(
        maxCount: Int = 2,
        selectImage: Boolean = true,
        selectVideo: Boolean = true
    ): Boolean {
        if (!isGooglePhotosInstalled(this)) {
            return false
        }

        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        // Multiple selection is allowed only when more than one item may be picked, so a maxCount
        // of 1 or less asks for a single item.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)

        // Both flags true accept any type, video alone narrows to videos, and every other case
        // falls back to images, including both flags false.
        if (selectImage && selectVideo) {
            intent.type = "*/*"
        } else if (selectVideo) {
            intent.type = "video/*"
        } else {
            intent.type = "image/*"
        }

        // Only activities that answer this exact intent are listed; pinning the component below
        // keeps the system chooser from appearing.
        val resolveInfos: List<ResolveInfo> = packageManager.queryIntentActivities(intent, 0)
        val size = resolveInfos.size

        for (i in 0 until size) {
            if (resolveInfos[i] != null &&
                googlePhotosPackage == resolveInfos[i].activityInfo.packageName) {
                intent.setComponent(
                    ComponentName(
                        resolveInfos[i].activityInfo.packageName,
                        resolveInfos[i].activityInfo.name
                    )
                )
                // 启动失败时继续尝试下一个匹配项
                try {
                    // Request code 1020 is what the result handler has to match; a failed start
                    // falls through to the next Photos activity.
                    startActivityForResult(intent, 1020)
                    return true
                } catch (ignored: Exception) {
                }
            }
        }

        // Reached when the app is installed but no Photos activity handles the intent, or every
        // launch attempt threw.
        return false
    }

    /**
     * 启动 Google Photos 选择器 (使用默认参数)
     *
     * @return true-成功启动, false-Google Photos 不可用或启动失败
     */
    fun launchDefaultPicker(): Boolean {
        return launchGooglePhotosPicker()
    }

    companion object {
    }
}
