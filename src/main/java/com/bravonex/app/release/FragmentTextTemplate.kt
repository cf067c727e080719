package com.bravonex.app.release

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.bravonex.app.R
import com.bravonex.app.common.AppChannelUtils
import com.bravonex.app.release.gridtemplate.config.GridCell
import com.bravonex.app.release.gridtemplate.config.SecondTemplate
import com.bravonex.app.release.gridtemplate.config.StyleTemplate
import com.bravonex.app.release.gridtemplate.config.TextFontData
import com.bravonex.app.release.gridtemplate.config.TextTemplatePackage
import com.bravonex.app.release.text.TextTemplateViewModel
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.gridlog.TextEvent
import com.bravonex.baselib.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import java.io.File
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

public class FragmentTextTemplate : Fragment() {

    /**
     * Fuel passes the response and URL, but the destination ignores both and is fixed by the font
     * data alone.
     */
    internal class FontFileResolver(private val fontData: TextFontData) : Function2<Response, URL, File> {
        override fun invoke(response: Response, url: URL): File {
            // The path depends only on the font name, so two templates asking for the same font
            // write to the same file.
            return File(StoragePaths.getRoot() + "/.Fonts/" + fontData.fontName + ".ttf")
        }
    }

    internal inner class FontDownloadCallback(
        private val fontData: TextFontData,
        private val template: TextTemplatePackage
    ) : Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
        override fun invoke(req: Request, res: Response, result: Result<ByteArray, FuelError>) {
            // Destructuring gives the error directly, so the Failure branch below is reached only
            // when the error component is null.
            val (data, error) = result
            if (error != null) {
                AppLog.error("error: $error")
                // Fuel calls back off the main thread; the shared counters and the toast are
                // touched only on Main so they never race.
                GlobalScope.launch(Dispatchers.Main) {
                    pendingFonts?.remove(fontData.fontName)
                    // The counter drops on failure too, but the template is only applied from the
                    // success path, so one failed font means the template is not applied for this
                    // batch.
                    pendingCount--

                    if (error.exception is SocketTimeoutException) {
                        ToastUtils.show2(context, context?.getString(R.string.unsplash_timeout))
                    } else {
                        ToastUtils.show2(context, context?.getString(R.string.newchallenge_support_toast_error))
                    }
                }
            } else {
                when (result) {
                    is Result.Success -> {
                        GlobalScope.launch(Dispatchers.Main) {
                            pendingFonts?.remove(fontData.fontName)
                            pendingCount--

                            // all pending fonts are in: reload the font list and apply the template
                            if (pendingCount == 0) {
                                // The reload must run before the list is rebuilt, or newly written
                                // .ttf files would be missing from fontList.
                                FontManager.reload()
                                fontList = FontManager.loadedFonts().map { it.name }.toMutableList()
                                // This throws if the fragment was detached while downloading,
                                // since context is null then.
                                applyTextTemplate(context!!, template)
                            }
                        }
                    }
                    is Result.Failure -> {
                        val failure = result.error
                        GlobalScope.launch(Dispatchers.Main) {
                            pendingFonts?.remove(fontData.fontName)
                            pendingCount--

                            if (failure.exception is SocketTimeoutException) {
                                ToastUtils.show2(context, context?.getString(R.string.unsplash_timeout))
                            } else {
                                ToastUtils.show2(context, context?.getString(R.string.newchallenge_support_toast_error))
                            }
                        }
                    }
                }
            }
        }
    }

    internal class FontArchiveDownloader(private val fontInfo: FontResourceInfo) : Function2<CoroutineContext, Continuation<Int>, Unit> {
        override fun invoke(context: CoroutineContext, cont: Continuation<Int>) {
            // archivesUrl must be non-null here; a null URL throws before any download starts and
            // the continuation is never resumed.
            Fuel.download(fontInfo.archivesUrl!!).destination { response, url ->
                File(StoragePaths.getRoot() + "/.Fonts/" + fontInfo.getArchiveFileName())
            }.response(FontDownloadResultHandler(cont))
        }
    }

    // resumes with 0 on success, 1 on timeout and 2 on any other error
    internal class FontDownloadResultHandler(private val continuation: Continuation<Int>) : Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
        /**
         * Every path resumes exactly once; a second resume would throw, and a missing one would
         * leave the caller suspended for good.
         */
        override fun invoke(req: Request, res: Response, result: Result<ByteArray, FuelError>) {
            val (data, error) = result
            if (error != null) {
                AppLog.error("downloadFontAsync error: $error")
                if (error.exception is SocketTimeoutException) {
                    continuation.resume(1)
                } else {
                    continuation.resume(2)
                }
            } else {
                when (result) {
                    is Result.Success -> continuation.resume(0)
                    is Result.Failure -> {
                        if (result.error.exception is SocketTimeoutException) {
                            continuation.resume(1)
                        } else {
                            continuation.resume(2)
                        }
                    }
                }
            }
        }
    }

    public class TemplateTabClickListener(private val view: View, private val fragment: FragmentTextTemplate) : View.OnClickListener {
        public override fun onClick(v: View?) {
            fragment.selectTab(TYPE_RECENT)
            fragment.dismissPanel()

            val textTemplateRecyclerView = view.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
            textTemplateRecyclerView?.layoutManager = GridLayoutManager(fragment.activity, 2)
            // A new decoration is added on every click without removing the old one, so spacing
            // stacks up with repeated tab switches.
            textTemplateRecyclerView?.addItemDecoration(TextTemplateSpacingDecoration(view.context!!, ITEM_SPACE))

            // The recent list is rebuilt from scratch each time the tab is clicked rather than
            // reused.
            val templateItems = TextTemplateViewModel.refreshTemplateItems(view.context!!)
            fragment.adapter?.let {
                it.setItems(templateItems)
                it.setSelectedUid(fragment.selectedItemUid)
                it.notifyDataSetChanged()
            }
            // The scroll reset pairs with the selection reset so the first item is both selected
            // and visible.
            selectedPosition = 0
            textTemplateRecyclerView?.scrollToPosition(0)

            // 统计tab点击
            PremiumPlanLog.logOperation(1, 90, "", 99, AppChannelUtils.channel())
            TextEvent.logOperation(16, 15, fragment.fromSource)
        }
    }
    public class SecondTemplateTabClickListener(private val view: View, private val fragment: FragmentTextTemplate) : View.OnClickListener {
        override fun onClick(v: View?) {
            // ITEM_SPACE is passed as the tab id here, while the other listener passes
            // TYPE_RECENT.
            fragment.selectTab(ITEM_SPACE)
            fragment.dismissPanel()

            val textTemplateRecyclerView = view.findViewById<RecyclerView>(R.id.textTemplateRecyclerView)
            textTemplateRecyclerView?.layoutManager = GridLayoutManager(fragment.activity, 2)
            textTemplateRecyclerView?.addItemDecoration(TextTemplateSpacingDecoration(view.context!!, ITEM_SPACE))

            val textTemplateList = fragment.textTemplateList
            textTemplateList?.forEachIndexed { index, item ->
                fragment.fromTextEdit?.offer(item.getTextStyle().getTemplateId())
                // textStyleThumbList must hold at least as many entries as textTemplateList, or
                // this index throws.
                item.attrib = textStyleThumbList[index]
            }

            fragment.adapter?.let {
                it.setItems(textTemplateList)
                it.setSelectedUid(fragment.selectedItemUid)
                it.notifyDataSetChanged()
            }
            selectedPosition = 0
            textTemplateRecyclerView?.scrollToPosition(0)

            TextEvent.logOperation(15, 14, fragment.fromSource)
        }
    }

    internal class BoundItemClickListener(private val channel: SendChannel<Triple<Int, GridCell, Int>>, private val item: GridCell, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The leading type constant tells the shared receiver which kind of item the triple
            // carries.
            channel.offer(Triple(TYPE_BOUND, item, index))
        }
    }

    private class SecondStyleItemClickListener(private val channel: SendChannel<Triple<Int, SecondTemplate, Int>>, private val item: Ref.ObjectRef<SecondTemplate>, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The Ref is read at click time, so a later reassignment of its element is what gets
            // sent.
            channel.offer(Triple(TYPE_SECOND, item.element, index))
        }
    }

    private class StyleItemClickListener(private val channel: SendChannel<Triple<Int, StyleTemplate, Int>>, private val item: Ref.ObjectRef<StyleTemplate>, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            channel.offer(Triple(TYPE_STYLE, item.element, index))
        }
    }


}
