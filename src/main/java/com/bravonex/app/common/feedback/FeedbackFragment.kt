/*
 * Shows a feedback panel whose texts alternate between a WeChat set and a QQ set, and acts on
 * taps. onCreate starts a once-per-second loop on the fragment's own MainScope. When the loop
 * counts down to 1, it calls toggleFeedbackMode, which resets the count, flips isWeChat and posts
 * the matching strings to the three text views. Tapping the icon toggles at once, and tapping the
 * layout reads isWeChat to pick the QQ or WeChat action. onDestroy cancels the loop's job.
 */
package com.bravonex.app.common.feedback

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlin.coroutines.CoroutineContext

import com.bravonex.app.R
import com.bravonex.app.utils.FeedbackManager
import com.bravonex.baselib.common.ToastUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedbackFragment : Fragment(), View.OnClickListener, CoroutineScope {

    private val mContext: Context
        get() = requireContext()

    /**
     * MainScope itself is never cancelled here; the ticking loop is stopped by cancelling job in
     * onDestroy.
     */
    private val coroutineScope: CoroutineScope = MainScope()

    /**
     * Counts down from INITIAL_COUNTDOWN. With 8, the first switch comes about 7 seconds after
     * onCreate (1s delay, then 7 decrements to reach 1), and every 7 seconds after that.
     */
    private var countdown: Int = INITIAL_COUNTDOWN

    /**
     * Starts true, so the first toggle shows the QQ texts; copyWeChatId branches on it.
     */
    private var isWeChat = true
    private var job: Job? = null

    private lateinit var feedbackIcon: View
    private lateinit var feedbackLayout: View
    private lateinit var fansTextContent: TextView
    private lateinit var feedbackCopyText: TextView
    private lateinit var feedbackContentText: TextView

    companion object {
        private var INITIAL_COUNTDOWN = 8
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tick once per second; switch the shown feedback channel when the countdown runs out
        job = launch {
            delay(1000)
            while (true) {
                countdown--
                if (countdown == 1) {
                    withContext(Dispatchers.Main) {
                        toggleFeedbackMode()
                    }
                }
                delay(1000)
            }
        }
    }

    /**
     * Bare launch calls in this class resolve here, so they run on MainScope's main-thread
     * dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_feedback, container, false)
        fansTextContent = root.findViewById(R.id.profile_fans_text_content)
        feedbackCopyText = root.findViewById(R.id.feedback_copy_text)
        feedbackContentText = root.findViewById(R.id.feedback_content_text)
        feedbackIcon = root.findViewById(R.id.feedback_icon)
        feedbackIcon.setOnClickListener(this)
        feedbackLayout = root.findViewById(R.id.feedback_layout)
        feedbackLayout.setOnClickListener(this)
        return root
    }

    private fun toggleFeedbackMode() {
        // The count is reset even when the fragment is not added, and a tap on the icon also
        // restarts the 7-second wait.
        countdown = INITIAL_COUNTDOWN
        if (!isAdded) return
        isWeChat = !isWeChat
        if (isWeChat) {
            showWXFeedbackMessageFlow()
        } else {
            showQQFeedbackMessageFlow()
        }
    }

    private fun showQQFeedbackMessageFlow() {
        // The texts are set in a separately launched coroutine, so they change after
        // toggleFeedbackMode returns rather than inside it.
        launch(Dispatchers.Main) {
            fansTextContent.text = getString(R.string.profile_feedback_qq_text_title)
            feedbackCopyText.text = getString(R.string.profile_feedback_qq_join_title)
            feedbackContentText.text = getString(R.string.profile_feedback_qq_content_title)
        }
    }

    private fun showWXFeedbackMessageFlow() {
        launch(Dispatchers.Main) {
            fansTextContent.text = getString(R.string.profile_feedback_wecaht_text_title)
            feedbackCopyText.text = getString(R.string.profile_feedback_wecaht_join_title)
            feedbackContentText.text = getString(R.string.profile_feedback_wechat_content_title)
        }
    }

    private fun copyWeChatId() {
        val clipboard: ClipboardManager
        val clip: ClipData
        val context = mContext ?: return
        // The QQ branch only calls FeedbackManager; the clipboard copy and the toast happen only
        // for WeChat.
        if (!isWeChat) {
            FeedbackManager.joinQqGroup(context)
        } else {
            clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clip = ClipData.newPlainText("wechatID", "photo_001")
            clipboard.setPrimaryClip(clip)
            ToastUtils.show(this.mContext, R.string.profile_copy_uid_success)
            FeedbackManager.joinWeChatGroup(this.mContext)
        }
    }

    override fun onClick(v: View?) {
        // A null view or any other id falls through with no action.
        when (v?.id) {
            R.id.feedback_icon -> toggleFeedbackMode()
            R.id.feedback_layout -> copyWeChatId()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Cancelled first, so the loop stops even if clearAnimation throws because
            // onCreateView never assigned feedbackIcon.
            job?.cancel()
            feedbackIcon.clearAnimation()
        } catch (e: Exception) {
            // Do nothing
        }
    }

    /**
     * Only delegates; the lateinit view fields stay assigned after the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
