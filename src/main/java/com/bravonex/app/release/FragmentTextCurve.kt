/*
 * Drives the curve amount of the selected text item from a slider ranging from -1000 to 1000.
 * Slider moves go into a PublishSubject whose subscription is made in onAttach and disposed in
 * onDestroy; it keeps only the latest value of each 100 ms window and applies it on the main
 * thread. lastProgress holds the last applied value, so the same value is not applied twice, and
 * onCreateView applies the item's current value directly when it differs.
 */
package com.bravonex.app.release

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravonex.app.R
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.imagelib.filter.StartPointSeekBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class FragmentTextCurve : CommonBaseFragment() {
    private var editorActivity: EditorActivity? = null
    private var subscription: Disposable? = null
    private var preferences: SharedPreferences? = null
    /**
     * Starts at 0, so an item whose curve value is 0 is not applied again when the view is
     * created.
     */
    private var lastProgress = 0

    private val progressSubject: PublishSubject<Int> = PublishSubject.create()

    // Curve value of the selected text item, or 400 when none can be curved
    private val currentProgress: Int
        get() {
            val selectedItem = editorActivity?.getPhotoView()?.selectedItem
            if (selectedItem is TextItem && selectedItem.isCurveSupported() && !selectedItem.isCurveLocked()) {
                return (selectedItem.curveValue)
            }
            return 400
        }

    /**
     * Logs stream errors; in RxJava an error ends the subscription, after which slider moves are
     * no longer applied.
     */
    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without an EditorActivity host no subscription is made, and values pushed by the slider
        // go nowhere.
        if (context is EditorActivity) {
            editorActivity = context
        }
        editorActivity?.let { activity ->
            preferences = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
            subscription = progressSubject
                    .throttleLast(100, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<Int> {
                        override fun accept(t: Int) {
                            if (lastProgress != t) {
                                applyProgress(t)
                                lastProgress = t
                            }
                        }
                    }, ErrorConsumer)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.fragment_text_curve, container, false)

        val curveSeekBar: StartPointSeekBar = root.findViewById(R.id.curve_seek_bar)
        curveSeekBar.setRange(-1000, 1000)
        val progress = currentProgress
        // The listener is attached only afterwards, so seeding the slider here does not push into
        // the subject.
        curveSeekBar.setProgress(progress)
        // When the shown value differs from the last applied one, it is applied immediately, but
        // only a curvable item that is not locked receives it; this step does not go
        // through the throttle.
        val selectedItem = editorActivity?.getPhotoView()?.selectedItem
        if (lastProgress != progress && selectedItem is TextItem && selectedItem.isCurveSupported() && !selectedItem.isCurveLocked()) {
            applyProgress(progress)
            lastProgress = progress
        }
        // Progress is reported during the drag, not only on release, so the throttle is what
        // limits redraws.
        curveSeekBar.setNotifyWhileDragging(true)


        curveSeekBar.setOnSeekBarChangeListener(object : StartPointSeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: StartPointSeekBar) {

            }

            override fun onProgressChanged(seekBar: StartPointSeekBar, progress: Int, fromUser: Boolean) {
                progressSubject.onNext(progress)
            }

            override fun onStopTrackingTouch(seekBar: StartPointSeekBar) {
            }
        })

        return root
    }

    private fun applyProgress(progress: Int) {
        val selectedItem = editorActivity?.getPhotoView()?.selectedItem
        // Sets the curve only on a TextItem selection and redraws; other selections are left
        // untouched.
        if (selectedItem is TextItem) {
            selectedItem.setCurveValue(progress, true)
            editorActivity?.getPhotoView()?.invalidate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the throttled stream, so no value is applied after the fragment is
        // destroyed.
        subscription?.dispose()
    }

    companion object {
    }
}
