/*
 * Shows the selected background music's name and position, and lets the user seek it with a seek
 * bar or by holding forward and rewind buttons. The music data comes from a host that implements
 * PlaybackListener, and every seek is reported back through onSeekStart, onSeekProgress and
 * onSeekEnd. PlaybackTimer keeps the fragment's own copy of the position in milliseconds. The hold
 * loops step from that copy, and a seek bar drag updates it when the touch ends. The hold loops
 * are coroutines in this fragment's scope, so cancelling the job in onDetach stops any that are
 * still running.
 */
package com.bravonex.app.videoedit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import com.bravonex.app.R
import com.bravonex.app.common.AlertHelper
import com.bravonex.app.common.AppConfig
import com.bravonex.app.databinding.BgmTimeControlBinding
import com.bravonex.app.release.ImageContainer
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.ToastUtils
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import kotlinx.coroutines.delay

class FragmentVideoEditBGM : CommonBaseFragment(), View.OnTouchListener, VideoPlayer, CoroutineScope {

    private lateinit var binding: BgmTimeControlBinding
    private var resultPending: Boolean = false
    private var musicPolicyEnabled: Boolean = false
    /**
     * Set only in onAttach when the host context implements PlaybackListener. While it is null,
     * the getters fall back to an empty name, 0 position, 0 duration and locked.
     */
    private var listener: PlaybackListener?=null

    /**
     * Parent of every coroutine started with launch here, so cancelling it ends all the
     * hold-to-seek loops at once.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main.immediate.plus(job)

    /**
     * Timer effect for repetitive operation
     */
    class PlaybackTimer {
        // Holds at most one repeating job reference. setJob overwrites it without cancelling the
        // old job, so the touch listeners call cancelJob before each setJob.
        private var timerJob: Job? = null
        // Last position in milliseconds known to the fragment, which fastForward and rewind step
        // from.
        private var playbackTime: Long = 0

        fun setJob(job: Job) {
            timerJob = job
        }

        fun getPosition(): Long = playbackTime

        fun setPosition(position: Long) {
            playbackTime = position
        }

        fun cancelJob() = timerJob?.cancel()

        fun reset() {
            timerJob?.cancel()
            playbackTime = 0
        }
    }

    private val playbackTimer = PlaybackTimer()

    override fun setPlayState(state: VideoPlayer.PlayState) {
    }

    override fun isPlaying(): Boolean {
        return false
    }

    override fun isPrepared(): Boolean {
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlaybackListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Stops any running hold loop and zeroes the position before the whole scope is cancelled.
        playbackTimer.reset()
        job.cancel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // binding has to exist before initView runs, because initView reads its views.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_video_popup_bgm, container, false)
        initView()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultPending = false

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Zero-padding formats for formatTime: 5 gives "05" and 7 milliseconds gives "007".
     */
    private val twoDigitFormat = DecimalFormat("00")
    private val threeDigitFormat = DecimalFormat("000")

    fun getBgmName() = listener?.getMusicName() ?: ""

    fun getDuration() = listener?.getDuration() ?: 0L

    fun getPosition():Long{
        return listener?.getPosition()?:0
    }

    /**
     * With no listener this counts as locked, so tapping the music name does nothing.
     */
    private fun isLocked():Boolean{
        return (listener?.isLocked())?:true
    }

    // Initialize the view
    private fun initView() {
        // Forward, right shift controls button
        binding.bgmSeekStepForwardLayout.apply {
            // The layout is passed so the listener can highlight it while pressed. The fragment is
            // passed so the listener can reach its private timer, listener and seek helpers.
            setOnTouchListener(FastForwardTouchListener(this, this@FragmentVideoEditBGM))
        }

        // Rewind, left shift control button
        binding.bgmSeekStepBackLayout.apply {
            setOnTouchListener(RewindTouchListener(this, this@FragmentVideoEditBGM))
        }

        // Delete
        binding.removeBgmButton.apply {
            setOnClickListener {
                if (activity?.isFinishing == false) {
                    resetMusicSelection()
                }
            }
        }

        binding.selectedBgmNameLayout.setOnClickListener {
            if (!isLocked()){
                listener?.onPlayRequested()
            }
        }

        //SP key 'music_policy'
        musicPolicyEnabled = PreferenceManager.getDefaultSharedPreferences(TheApplication.getAppContext())
                .getBoolean("music_policy", true)

        // The initial name, time and bar are filled in only when the host is alive and a listener
        // is attached; otherwise an alert is shown.
        if (activity?.isFinishing == false && listener != null) {
            listener?.let {
                binding.selectedBgmName.text = getBgmName()
                binding.bgmTimeText.text = formatTime(getPosition())
                // Syncs the timer with the listener so the first hold step starts from the current
                // position.
                playbackTimer.setPosition(getPosition())

                // Define progress bar
                binding.bgmTimeSeekBar.apply {
                    // Progress is a percentage of duration. For example, 30000 of 120000 ms gives
                    // 25. A zero duration gives 0 instead of dividing by zero.
                    this.progress = if (getDuration() != 0L) (getPosition()*100f / getDuration()).roundToInt() else 0
                    // The fragment's onTouch sees touches before the bar does. When it returns
                    // true for an unseekable track, the bar never moves.
                    setOnTouchListener(this@FragmentVideoEditBGM)
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        // Starts at the setup position, so a touch that ends without dragging
                        // reports that value to onSeekEnd.
                        private var seekProgress: Long = getPosition()
                        override fun onStopTrackingTouch(seekBar: SeekBar) {
                            AppConfig.isCaptureVideoThumbnail = false
                            // The timer is updated only when the drag ends, so a later hold on a
                            // button continues from the dragged position.
                            playbackTimer.setPosition(seekProgress)
                            this@FragmentVideoEditBGM.listener?.onSeekEnd(seekProgress)
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {
                            this@FragmentVideoEditBGM.listener?.onSeekStart()
                        }

                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            // The fromUser check skips progress set in code, such as by seekTo, so
                            // those changes are not reported to the listener a second time.
                            if (fromUser) {
                                // Maps a percentage back to milliseconds. For example, 25 of
                                // 120000 gives 30000. The resolution is one percent of the
                                // duration.
                                seekProgress = (progress / 100f * getDuration()).roundToLong()
                                binding.bgmTimeText.text = formatTime(seekProgress)
                                this@FragmentVideoEditBGM.listener?.onSeekProgress(seekProgress)
                            }
                        }
                    })
                }
            }
        } else {
            AlertHelper.show("", activity, true)
        }
    }

    // Reset schedule bar
    fun resetProgress() {
        // Zeroes the fragment's timer and bar, while the name and time text are read again from
        // the listener.
        playbackTimer.reset()
        binding.bgmTimeSeekBar.progress = 0
        binding.selectedBgmName.text = getBgmName()
        binding.bgmTimeText.text = formatTime(getPosition())
    }

    /**
     * Renders minutes, seconds and milliseconds after a label string. For example, 125678 gives
     * 125 s, so 2 min, 5 s and 678 ms, shown as "02:05:678". Minutes above 99 simply print more
     * digits.
     */
    private fun formatTime(timeMillis: Long): String {
        return getString(R.string.video_music_start_time) +
                " " +
                twoDigitFormat.format(timeMillis / 1000 / 60) + ":" +
                twoDigitFormat.format(timeMillis / 1000 % 60) + ":" +
                threeDigitFormat.format(timeMillis % 1000)
    }

    /**
     * Updates the listener, the text and the bar but not the timer. Callers store the returned
     * target position themselves.
     */
    private fun seekTo(progress: Long) {
        AppConfig.isCaptureVideoThumbnail = false
        listener?.onSeekProgress(progress)
        binding.bgmTimeText.text = formatTime(progress)
        binding.bgmTimeSeekBar.progress = if (getDuration() != 0L) (progress*100f / getDuration()).roundToInt() else 0
    }

    /** Reset selection of music */
    private fun resetMusicSelection() {
        // Clears the shared music path and start time in the ImageContainer singleton before the
        // listener is told.
        ImageContainer.getInstance().videoMusicPath = null
        ImageContainer.getInstance().videoMusicStartTime = 0
        listener?.onMusicCleared()
    }

    private fun fastForward(millis: Long): Long {
        val position = playbackTimer.getPosition()
        // Clamps to the duration. For example, with a duration of 10000, position 9700 and step
        // 500, 9700 is greater than 9500, so the target is 10000.
        val target = if (position > getDuration() - millis) getDuration() else position + millis
        seekTo(target)
        return target
    }

    private fun rewind(millis: Long): Long {
        val position = playbackTimer.getPosition()
        // Clamps at zero. For example, position 300 with step 500 gives 0.
        val target = if (position < millis) 0L else position - millis
        seekTo(target)
        return target
    }

    /**
     * While the button is held, moves the position forward 500 ms every 200 ms, about 2.5 times
     * real speed, and reports the end position on release.
     */
    private class FastForwardTouchListener(
        private val seekButton: ConstraintLayout,
        private val bgm: FragmentVideoEditBGM
    ) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    seekButton.setBackgroundResource(R.color.bg_popup_blue_selected)
                    // Cancels any earlier loop first, so two loops never step the timer at once.
                    bgm.playbackTimer.cancelJob()
                    bgm.playbackTimer.setJob(
                        bgm.launch(Dispatchers.Main) {
                            bgm.listener?.onSeekStart()
                            // Runs until release or onDetach cancels it. delay is the point where
                            // that cancellation takes effect.
                            while (true) {
                                // Step 500 milliseconds to the right each time
                                bgm.playbackTimer.setPosition(bgm.fastForward(500))
                                // Update every 200 milliseconds
                                delay(200)
                            }
                        }
                    )
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    seekButton.setBackgroundResource(R.color.colourless)
                    bgm.playbackTimer.cancelJob()
                    // Reports the timer's last stepped position, which matches the last seekTo
                    // target.
                    bgm.listener?.onSeekEnd(bgm.playbackTimer.getPosition())
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Mirror of the forward listener: it steps back 500 ms every 200 ms, stopping at zero.
     */
    private class RewindTouchListener(
        private val seekButton: ConstraintLayout,
        private val bgm: FragmentVideoEditBGM
    ) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    seekButton.setBackgroundResource(R.color.bg_popup_blue_selected)
                    bgm.playbackTimer.cancelJob()
                    bgm.playbackTimer.setJob(
                        bgm.launch(Dispatchers.Main) {
                            bgm.listener?.onSeekStart()
                            while (true) {
                                // Left shift 500 milliseconds each time
                                bgm.playbackTimer.setPosition(bgm.rewind(500))
                                // Update every 200 milliseconds
                                delay(200)
                            }
                        }
                    )
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    seekButton.setBackgroundResource(R.color.colourless)
                    bgm.playbackTimer.cancelJob()
                    bgm.listener?.onSeekEnd(bgm.playbackTimer.getPosition())
                    true
                }
                else -> false
            }
        }
    }

    // Touch Events
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // disable seek
        if (listener != null && !(listener?.isSeekable() ?: false)) {
            val mActivity = WeakReference(activity).get()
            ToastUtils.show2(mActivity, R.string.video_music_unseekable)
            // Consuming the touch keeps the seek bar from starting a drag while a toast explains
            // why.
            return true
        }
        // Returning false lets the seek bar handle the touch normally.
        return false
    }

    companion object {
        /**
         * Builds the fragment with the request code stored in its arguments.
         */
        fun newInstance(requestCode: Int): FragmentVideoEditBGM {
            val fragment = FragmentVideoEditBGM()
            val args = Bundle()
            args.putInt("key_request_code", requestCode)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Implemented by the host activity. The fragment reads the getters for display and sends seek
     * events in order: onSeekStart, then repeated onSeekProgress, then onSeekEnd.
     */
    interface PlaybackListener{
        fun getPosition():Long
        fun getDuration():Long
        fun getMusicName():String?
        fun isSeekable():Boolean
        fun isLocked():Boolean
        fun onPlayRequested()
        fun onSeekStart()
        fun onSeekProgress(position:Long)
        fun onSeekEnd(position:Long)
        fun onMusicCleared()
    }
}
