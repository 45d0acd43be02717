/*
 * Hosts a TimeRangeCircledMenu picker and passes its clicks, swipes and range changes to the owner
 * through callback properties that can be replaced. The fragment keeps its own copy of the range
 * in minutes. A range set before the view exists is therefore pushed to the picker in
 * onViewCreated and again on each onStart. Range changes from the picker pass through a private
 * handler, which updates that stored copy before it calls the public timeRangeChanged callback.
 * The accessors that call requireView may only be used while the fragment's view exists.
 */
package com.zenlero.cloudmanager.schedulefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.views.TimeRangeCircledMenu

import kotlin.Pair

class CircleTimeFragment : Fragment() {
    private val TAG = this::class.qualifiedName


    /**
     * Defaults are 1080 (18:00) and a full 1440-minute span; the picker handler rewrites them,
     * e.g. picker start 120 becomes 120 - 360 = -240, wrapped to 1200, and a wrapped range
     * 1320→120 gives (1440 - 1320) + 120 = 240 minutes.
     */
    private var startMinutes = 18 * 60
    private var distanceMinutes = 24 * 60


    // Picker values are offset by six hours; store them as minutes from midnight
    // and wrap the range across midnight when needed.
    private val _timeRangeChanged: ((Int, Int, Boolean) -> Unit) = { start, end, wrapped ->
        startMinutes = start - 6 * 60
        if (startMinutes < 0)
            startMinutes += 24 * 60
        distanceMinutes =  if (wrapped) (24 * 60 - start) + end else end - start
        timeRangeChanged(start, end, wrapped)
    }

    /**
     * This callback receives the picker's raw start and end, not the converted stored minutes.
     */
    var timeRangeChanged : ((Int, Int, Boolean) -> Unit) = { _, _, _ ->  }
    var onClicked: () -> Unit = {}
    var onSwipeChange: (Boolean) -> Unit = {}

    /**
     * onClicked and timeRangeChanged are read when an event fires, but onSwipeChange is handed
     * over as it is now, so a later reassignment reaches the picker only on the next rebind here.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker).setOnClicked {
            onClicked()
        }
        requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker).setTimeRangeChanged(_timeRangeChanged)
        requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker).setOnSwipeChange(onSwipeChange)
        requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker).setRange(startMinutes, distanceMinutes)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.circle_time_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker).setOnClicked {
            onClicked()
        }
        requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker).setTimeRangeChanged(_timeRangeChanged)
        requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker).setOnSwipeChange(onSwipeChange)
        requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker).setRange(startMinutes, distanceMinutes)
    }

    /**
     * The values are stored first, so they survive until the view exists and onViewCreated pushes
     * them.
     */
    fun setRange(startMinutes: Int, distanceMinutes: Int) {
        this.startMinutes = startMinutes
        this.distanceMinutes = distanceMinutes
        if (view?.findViewById<TimeRangeCircledMenu>(R.id.time_picker) != null)
            view?.findViewById<TimeRangeCircledMenu>(R.id.time_picker)?.setRange(startMinutes, distanceMinutes)
    }

    /**
     * Does nothing without a view; postInvalidate asks for a redraw so the new state shows.
     */
    fun setEnabled(state: Boolean) {
        if (view?.findViewById<TimeRangeCircledMenu>(R.id.time_picker) != null) {
            view?.findViewById<TimeRangeCircledMenu>(R.id.time_picker)?.setEnabled(state)
            view?.findViewById<TimeRangeCircledMenu>(R.id.time_picker)?.postInvalidate()
        }
    }

    /**
     * requireView throws IllegalStateException when there is no view, and so do getTimePicker and
     * clear.
     */
    fun getCurrentTime(): Pair<Int, Int> {
        return requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker).getCurrentTime()
    }

    fun getTimePicker(): TimeRangeCircledMenu {
        return requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker)
    }

    fun clear() {
        requireView().findViewById<TimeRangeCircledMenu>(R.id.time_picker).clear()
    }


}
