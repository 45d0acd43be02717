/*
 * Wraps a SplitterLayout, inflated from the fragment's layout, and lets the host drive it through
 * properties and methods that forward to it. Every access goes through the splitter getter, so
 * calls made while the fragment has no view do nothing. Property setters push the value to the
 * live splitter and also store it in a backing field, but getters read the splitter directly.
 * Hosts should wait for fragmentReadyListener.onReady, fired from onViewCreated, before calling
 * in, so the splitter can be found.
 */
package com.zenlero.cloudmanager

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zenlero.cloudmanager.utils.isPointInView
import com.zenlero.cloudmanager.views.SplitterLayout
import com.zenlero.cloudmanager.views.ZoomableTextureView

class SplitterFragment : Fragment() {
    private val TAG = "${this::class.qualifiedName}"

    /**
     * Unlike the other properties, the getter uses splitter!!, so reading viewMode while there is
     * no view throws instead of returning a default.
     */
    var viewMode = false
        get() = splitter!!.viewMode
        set(value) {
            splitter?.viewMode = value
            field = value
        }

    var aspectRatioW16H9: Boolean = true
        get() = splitter?.aspectRatioW16H9 ?: false
        set(value) {
            splitter?.aspectRatioW16H9 = value
            field = value
        }

    var splitterListener: SplitterLayout.OnSplitterListener? = null
        set(value) {
            // A null value is not forwarded, so assigning null leaves the splitter's previously
            // set listener in place.
            if (value != null) {
                splitter?.setOnSplitterListener(value)
            }
            field = value
        }

    var customTouchEvent: SplitterLayout.CustomTouchEvent? = null
        set(value) {
            splitter?.customTouchEvent = value
            field = value
        }

    var selectionEnabled = false
        get() = splitter?.selectionEnabled ?: false
        set(value) {
            splitter?.selectionEnabled = value
            field = value
        }

    var selectedChild = 0
        get() = splitter?.selectedChild ?: -1
        set(value) {
            splitter?.selectedChild = value
            field = value
        }

    var childCount: Int = 0
        get() = splitter?.childCount ?: 0

    var fragmentReadyListener: OnFragmentReady? = null

    var fisheyeMode = false
        get() = splitter?.fisheyeMode ?: false
        set(value) {
            splitter?.fisheyeMode = value
            field = value
        }

    /**
     * Every property and method here reads the view through this getter; before onCreateView or
     * after onDestroyView it is null, so they fall back to their defaults (selectedChild -1).
     */
    val splitter: SplitterLayout? get() = view?.findViewById(R.id.splitter)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.splitter_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fires after the view is attached to the fragment, so the splitter getter can already
        // resolve it inside onReady.
        fragmentReadyListener?.onReady()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Passes true only for landscape, matching setOrientation's isHorizontal flag.
        splitter?.setOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    fun setPtzMode(value: Boolean) {
        splitter?.setPtzMode(value)
    }

    fun update() {
        // Posting to the UI thread lets callers on other threads request a relayout; nothing
        // happens if the fragment has no activity.
        activity?.runOnUiThread {
            splitter?.requestLayout()
        }
    }

    fun clear() {
        splitter?.clear()
    }

    fun addView(view: View) {
        splitter?.addView(view)
    }

    fun selectItem(index: Int) {
        splitter?.selectItem(index)
    }

    fun proccessEvent(ev: MotionEvent?) {
        // A null event maps to (-1, -1), and the event is only dispatched when isPointInView
        // accepts the point.
        val x = ev?.x?.toInt() ?: -1
        val y = ev?.y?.toInt() ?: -1
        if (splitter?.isPointInView(x, y) == true) {
            if (ev != null) {
                splitter?.dispatchTouchEvent(ev)
            }
        }
    }

    fun showCloudTexture() {
        // Shows the cloud texture for the currently selected child.
        splitter?.showCloudTexture(splitter?.selectedChild ?: 0)
    }

    fun hideCloudtexture() {
        splitter?.hideCloudTexture()
    }

    fun getCloudTexture(): ZoomableTextureView? {
        return splitter?.cloudTextureView
    }

    fun setOrientation(isHorizontal: Boolean) {
        splitter?.setOrientation(isHorizontal)
    }

    fun showPreview(index: Int, path: String) {
        splitter?.showPreview(index, path)
    }

    fun hidePreview(view: View?) {
        Log.e(TAG, "hidePreview1 $view")
        if (view != null) {
            // The cast throws if the view has no parent or its parent is not a ViewGroup.
            val group = view.parent as ViewGroup
            splitter?.hidePreview(group)
        }
    }

    fun getSurfaceAt(index: Int): View? {
        // With three children, index 3 returns null; without a view the count is 0, so every index
        // returns null.
        if (index < 0 || index >= (splitter?.childCount ?: 0)) return null
        return splitter?.getChildAt(index)?.findViewById(R.id.surface)
    }

    interface OnFragmentReady {
        fun onReady()
    }
}
