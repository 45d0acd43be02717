/*
 * Arranges camera view children either as a grid described by a SplitterForm or as one selected
 * child shown full size, and slides between neighbouring children when the user swipes. Every
 * touch goes through dispatchTouchEvent. It finds the child under the finger, feeds
 * SplitterChildrenTouchHandler, and passes the event, shifted into the child's coordinates, to the
 * child and the double-tap detector. Single-pointer events also go to a swipe detector, which
 * reports through OnSplitterListener. selectedChild, inAnimation, widthAnimation and leftAnimation
 * are shared between the gesture code and onMeasure/onLayout, and the zoomMode setter pushes
 * scaling on or off to the surfaces. A single cloudTextureView is moved into whichever child needs
 * it.
 */
package com.zenlero.cloudmanager.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.app.jagles.view.JAGLDisplay
import com.example.glsurfaceviewdemo.OpenGLSurfaceView
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.BidirectionalSwipeGestureListener
import com.zenlero.cloudmanager.utils.bmpToGrayscale
import com.zenlero.cloudmanager.utils.dbimporter.SplitterForm
import com.sdk.funsdk.funvideo.FunVideoView

import java.io.File

import org.jetbrains.anko.runOnUiThread
import org.json.JSONException

/**
 * Each child is expected to hold a view with id R.id.surface, and the current form's geometry must
 * have an entry for every child index.
 */
class SplitterLayout : ViewGroup {

    val TAG = SplitterLayout::class.qualifiedName
    /**
     * Picks the target ratio of 16:9 when true and 9:16 when false; it only matters when
     * respectRatio is on.
     */
    var aspectRatioW16H9: Boolean
    /**
     * Only one instance exists; showCloudTexture moves it between children, and it starts GONE.
     */
    val cloudTextureView = ZoomableTextureView(context)
    /**
     * Read once from AppSettings in the constructor and never reassigned afterwards.
     */
    private var respectRatio: Boolean
    /**
     * Gets raw touches for every child whose surface is not a JAGLDisplay; its ptzMode flag also
     * blocks swipe navigation.
     */
    private val splitterChildrenTouchHandler: SplitterChildrenTouchHandler
    /**
     * Only fed events while customTouchEvent is set, and always in the touched child's
     * coordinates.
     */
    private val customTouchDoubleDetector: GestureDetector
    var customTouchEvent: CustomTouchEvent? = null
    var fisheyeMode: Boolean = false
    /**
     * True while a slide ValueAnimator runs; onLayout then positions two neighbouring children
     * instead of one.
     */
    var inAnimation: Boolean = false
    var isHorizontal: Boolean = false
    var mOnSplitterListener: OnSplitterListener? = null

    /**
     * -1 shows every child in the grid; any other value is the index of the child shown full size.
     */
    var selectedChild = -1

    /**
     * When false, selectItem leaves the selection unchanged but still turns zoomMode on.
     */
    var selectionEnabled = true

    /**
     * With a selection, only the selected surface gets the new value; in grid mode every surface
     * is forced to false. cloudTextureView always gets the value, and dispatchTouchEvent forwards
     * events to children only while this is true.
     */
    var zoomMode: Boolean = true
        set(value) {
            field = value
            if (selectedChild >= 0) {
                val surface = getChildAt(selectedChild).findViewById<View>(R.id.surface)
                if (surface is FunVideoView) {
                    surface.setZooming(value)
                } else if (surface is ZoomableTextureView) {
                    surface.setScalable(value)
                } else if (surface is ZenleroGLSurfaceView) {
                    surface.setScalable(value)
                }
            } else {
                // no zooming while several cells are shown
                val cc = childCount
                for (i in 0 until cc) {
                    val surface = getChildAt(i).findViewById<View>(R.id.surface)
                    if (surface is FunVideoView) {
                        surface.setZooming(false)
                    } else if (surface is ZoomableTextureView) {
                        surface.setScalable(false)
                    } else if (surface is ZenleroGLSurfaceView) {
                        surface.setScalable(false)
                    }
                }
            }
            cloudTextureView.setScalable(value)
        }
    /**
     * Flipped on each double tap inside a JAGLDisplay and reset by clear.
     */
    private var stateIsSelected: Boolean = false
    /**
     * Passed to AppSettings.getBiggestSplitter whenever the form is rebuilt.
     */
    var viewMode: Boolean = false
    /**
     * Current animator value, running from 0 to width; onLayout shifts both sliding children by
     * it.
     */
    private var widthAnimation: Int = 0
    /**
     * True when a right swipe moves the selection to the previous index, false when a left swipe
     * moves it to the next index.
     */
    private var leftAnimation = true

    /**
     * Replaced by addView, setOrientation and clear; both onMeasure and onLayout read rows, cols
     * and geometry from it.
     */
    private var currentSplitterForm: SplitterForm
    /**
     * Receives only single-pointer events from dispatchTouchEvent.
     */
    private val splitterGestureDetector: GestureDetector

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // context is unwrapped with !!, so the view cannot be built without a Context.
        respectRatio = AppSettings.getInstance(context!!).respectRatio
        aspectRatioW16H9 = true
        cloudTextureView.visibility = View.GONE

        // Forwards handler callbacks to the listener; onSelectedItem passes the current
        // selectedChild as the previous index.
        splitterChildrenTouchHandler = object : SplitterChildrenTouchHandler(this) {

            override fun onSelectedItem(index: Int, selected: Boolean) {
                mOnSplitterListener?.onSelectedItem(selectedChild, index, selected)
            }

            @Throws(JSONException::class)
            override fun onPtzSwipe(angle: Double, distance: Double, speed: Double) {
                mOnSplitterListener?.onPtzSwipe(angle, distance, speed)
            }

            override fun onPtzZoom(zoomIn: Boolean, speed: Int) {
                mOnSplitterListener?.onPtzZoom(zoomIn, speed)
            }

        }

        customTouchDoubleDetector = GestureDetector(context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onDoubleTap(e: MotionEvent?): Boolean {
                        // Works on the selected child, or on child 0 in grid mode.
                        if (e == null || childCount < 1) return false
                        val selection = if (selectedChild >= 0) selectedChild else 0
                        val childAt = getChildAt(selection)
                        val surface = childAt.findViewById<View>(R.id.surface)
                        // a double tap inside a JA display is handled once its animation ends
                        if (surface is JAGLDisplay) {
                            val jaglDisplay = surface
                            // e was already shifted into the child's coordinates by
                            // getRelativeEvent, so it is compared with the surface's position
                            // inside that child.
                            if ((jaglDisplay.y <= e.y) && (e.y <= jaglDisplay.y + jaglDisplay.height)
                                    &&
                                    (jaglDisplay.x <= e.x) && (e.x <= jaglDisplay.x + jaglDisplay.width)
                            ) {

                                stateIsSelected = !stateIsSelected
                                val index = selection
                                // Code 1 hides the cloud texture, sets selectedChild to 0 for a
                                // one-play display or -1 otherwise, and reports onDouble. Code 2
                                // reports onDouble only for a one-play display. Any other code is
                                // ignored.
                                val listener =
                                    object : (Int) -> Unit {
                                        override fun invoke(code: Int) {
                                            if (code == 1) {
                                                showCloudTexture(-1)
                                                // selectedChild is set directly, not through
                                                // selectItem, so no onSelectedItem is sent and
                                                // zoomMode is not recomputed.
                                                selectedChild = if ((surface as JAGLDisplay).isOnePlay) 0 else -1

                                                customTouchEvent?.onDouble(
                                                    if ((surface as JAGLDisplay).isOnePlay) surface.onePlayIndex else
                                                        -1, index
                                                )
                                            }
                                            if (code == 2) {
                                                if ((surface as JAGLDisplay).isOnePlay)
                                                    customTouchEvent?.onDouble(surface.onePlayIndex, index)
                                            }

                                        }
                                    }

                                // Replaces any listener stored by an earlier double tap; apart
                                // from stateIsSelected, nothing else changes until the display
                                // calls it.
                                jaglDisplay.mAnimationEndListener = listener
                            }
                        }
                        // dispatchTouchEvent ignores the detector's result, so returning false has
                        // no effect on dispatch.
                        return false
                    }

                    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                        if (selectedChild >= 0) {
                            getChildAt(selectedChild).findViewById<View>(R.id.surface)
                        }
                        return super.onSingleTapConfirmed(e)
                    }
                })

        // Starts with a single 1×1 cell covering the layout, so a lone child can be laid out
        // before addView picks a real form.
        currentSplitterForm = SplitterForm("{\"rows\":1, \"cols\":1, \"set\":[{\"x\":0, \"y\":0, \"w\":1, \"h\":1}]}\n")

        splitterGestureDetector = GestureDetector(context, object : BidirectionalSwipeGestureListener() {


            // Every confirmed single tap anywhere in the layout is reported as onTap.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                mOnSplitterListener?.onTap()
                return true
            }

            // Checks run in this order: PTZ mode blocks everything; a visible cloud texture turns
            // the swipe into next-device only while it is unzoomed. Otherwise the cloud texture is
            // hidden first. A lone child goes to the next device unless its surface is zoomed, or
            // is a one-play JAGLDisplay. In a grid the swipe always means the next device. With a
            // selection, a zoomed surface stops the swipe; otherwise the selection moves to the
            // previous child, or to the next device at index 0.
            override fun onRightSwipe() {
                if (splitterChildrenTouchHandler.ptzMode)
                    return
                if (cloudTextureView.visibility == View.VISIBLE) {
                    if (cloudTextureView.isNotScaled) {
                        mOnSplitterListener?.onNextDev()
                        showCloudTexture(-1)
                    }
                } else {
                    showCloudTexture(-1)

                    if (childCount == 1) {
                        val surface = getChildAt(0).findViewById<View>(R.id.surface)
                        // если это JA display и мы не в групповом превью - поворачиваем
                        if (surface is JAGLDisplay) {
                            if (surface.isOnePlay == false)
                                mOnSplitterListener?.onNextDev()
                        } else if (surface is FunVideoView) {
                            if (surface.isNotScaled) {

                                mOnSplitterListener?.onNextDev()
                            }
                        } else if (surface is ZoomableTextureView) {
                            if (surface.isNotScaled) {

                                mOnSplitterListener?.onNextDev()
                            }
                        } else if (surface is ZenleroGLSurfaceView) {
                            if (surface.isNotScaled) {

                                mOnSplitterListener?.onNextDev()
                            }
                        } else if (surface is OpenGLSurfaceView) {
                            if (surface.isNotScaled) {
                                mOnSplitterListener?.onNextDev()
                            }
                        } else if (!fisheyeMode) {
                            mOnSplitterListener?.onNextDev()
                        }
                    } else {
                        if (selectedChild == -1) {
                            mOnSplitterListener?.onNextDev()
                        } else if (!fisheyeMode) {

                            val surface = getChildAt(selectedChild).findViewById<View>(R.id.surface)
                            if (surface is ZenleroGLSurfaceView && !surface.isNotScaled) {
                                return
                            }
                            if (surface is ZoomableTextureView && !surface.isNotScaled) {
                                return
                            }
                            if (surface is FunVideoView && !surface.isNotScaled) {
                                return
                            }
                            if (surface is OpenGLSurfaceView && !surface.isNotScaled) {
                                return
                            }
                            // For example, with selected index 2 the selection becomes 1 and
                            // onSwipe(2, 1) is reported before the slide starts.
                            if (selectedChild - 1 >= 0) {
                                selectedChild--
                                mOnSplitterListener?.onSwipe(selectedChild + 1, selectedChild)
                                leftAnimation = true
                                // With a width of 1080, the animator goes from 0 to 1080 in 400
                                // ms, and each frame calls requestLayout so onLayout moves both
                                // children.
                                val va = ValueAnimator.ofInt(0, width)
                                va.setDuration(400)
                                va.interpolator = DecelerateInterpolator()
                                va.addUpdateListener { animation ->
                                    widthAnimation = animation.animatedValue as Int

                                    requestLayout()
                                }
                                val listener = object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        inAnimation = false
                                        requestLayout()
                                        super.onAnimationEnd(animation)
                                        // After the slide, the move is reported as selected and
                                        // zoomMode is set to true, which turns scaling on for the
                                        // newly selected surface through the setter.
                                        mOnSplitterListener?.onSelectedItem(
                                            selectedChild + 1,
                                            selectedChild, true
                                        )
                                        zoomMode = true
                                    }
                                }
                                va.addListener(listener)
                                // Set before start, so any layout pass during the run takes the
                                // two-child branch.
                                inAnimation = true
                                va.start()
                            } else {
                                mOnSplitterListener?.onNextDev()
                            }
                        }
                    }
                }
            }

            // Mirrors onRightSwipe but reports onPrevDev and moves the selection to the next
            // index; no interpolator is set, so ValueAnimator's default easing applies.
            override fun onLeftSwipe() {
                if (splitterChildrenTouchHandler.ptzMode)
                    return
                if (cloudTextureView.visibility == View.VISIBLE) {
                    if (cloudTextureView.isNotScaled) {
                        mOnSplitterListener?.onPrevDev()
                        showCloudTexture(-1)
                    }
                } else {
                    showCloudTexture(-1)
                    if (childCount == 1) {
                        val surface = getChildAt(0).findViewById<View>(R.id.surface)
                        // если это JA display и мы не в групповом превью - поворачиваем
                        if (surface is JAGLDisplay) {
                            if (surface.isOnePlay == false)
                                mOnSplitterListener?.onPrevDev()
                        } else if (surface is FunVideoView) {
                            if (surface.isNotScaled) {
                                mOnSplitterListener?.onPrevDev()
                            }
                        } else if (surface is ZoomableTextureView) {
                            if (surface.isNotScaled) {
                                mOnSplitterListener?.onPrevDev()
                            }
                        } else if (surface is ZenleroGLSurfaceView) {
                            if (surface.isNotScaled) {
                                mOnSplitterListener?.onPrevDev()

                            }
                        } else if (surface is OpenGLSurfaceView) {
                            if (surface.isNotScaled) {
                                mOnSplitterListener?.onPrevDev()
                            }
                        } else if (!fisheyeMode) {
                            mOnSplitterListener?.onPrevDev()
                        }
                    } else {
                        if (selectedChild == -1) {
                            mOnSplitterListener?.onPrevDev()
                        } else if (!fisheyeMode) {
                            val surface = getChildAt(selectedChild).findViewById<View>(R.id.surface)
                            if (surface is ZenleroGLSurfaceView && !surface.isNotScaled) {
                                return
                            }
                            if (surface is ZoomableTextureView && !surface.isNotScaled) {
                                return
                            }
                            if (surface is FunVideoView && !surface.isNotScaled) {
                                return
                            }

                            if (surface is OpenGLSurfaceView && !surface.isNotScaled) {
                                return
                            }
                            // For example, with 3 children, selected index 1 slides to 2, while
                            // selected index 2 falls through to onPrevDev.
                            if (selectedChild + 1 < childCount) {
                                selectedChild++
                                mOnSplitterListener?.onSwipe(selectedChild - 1, selectedChild)
                                leftAnimation = false
                                val va = ValueAnimator.ofInt(0, width)
                                va.setDuration(400)
                                va.addUpdateListener { animation ->
                                    widthAnimation = animation.animatedValue as Int

                                    requestLayout()
                                }
                                val listener = object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        inAnimation = false
                                        requestLayout()
                                        super.onAnimationEnd(animation)
                                        mOnSplitterListener?.onSelectedItem(
                                            selectedChild - 1,
                                            selectedChild, true
                                        )
                                        zoomMode = true
                                    }
                                }
                                va.addListener(listener)
                                inAnimation = true
                                va.start()
                            } else {
                                mOnSplitterListener?.onPrevDev()
                            }
                        }
                    }
                }
            }

        })
    }

    fun setOnSplitterListener(listener: OnSplitterListener) {
        this.mOnSplitterListener = listener
    }

    /**
     * When selection is enabled, a new index is stored and reported with selected = (index != -1).
     * Going to -1 also turns zoom off and hides the cloud texture. For example, moving from 2 to
     * -1 sends onSelectedItem(2, -1, false) and leaves zoomMode false. A relayout is requested
     * even when the index is unchanged.
     */
    fun selectItem(selectedIndex: Int) {
        if (selectedIndex != selectedChild) {
            if (selectionEnabled) {
                val preSelectedIndex = selectedChild
                selectedChild = selectedIndex
                if (selectedIndex == -1) {
                    zoomMode = false
                    showCloudTexture(-1)
                }

                if (mOnSplitterListener != null) {
                    mOnSplitterListener?.onSelectedItem(preSelectedIndex, selectedChild, selectedChild != -1)
                }
            }
            // dont zoom for multiselect
            if (!selectionEnabled || selectedChild != -1) {
                zoomMode = true
            }
        }
        requestLayout()
        invalidate()
    }

    /**
     * Every addition picks the biggest splitter for the new child count and resets the selection:
     * one child is shown selected with zoom on, and more children go back to the grid with zoom
     * off. The form and selection are refreshed only through this one-argument overload.
     */
    override fun addView(child: View) {
        super.addView(child)
        // super.addView runs first, so childCount already includes the new child.
        currentSplitterForm = AppSettings.getInstance(context).getBiggestSplitter(childCount, viewMode)
        if (isHorizontal)
            currentSplitterForm.rotate()

        if (childCount == 1) {

            selectedChild = 0
            zoomMode = true
        } else {
            selectedChild = -1
            zoomMode = false

        }
    }

    /**
     * Rebuilds the form from settings and rotates it for horizontal orientation; the selection is
     * kept.
     */
    fun setOrientation(isHorizontal: Boolean) {
        this.isHorizontal = isHorizontal
        currentSplitterForm = AppSettings.getInstance(context).getBiggestSplitter(childCount, viewMode)
        if (isHorizontal)
            currentSplitterForm.rotate()
        requestLayout()
    }

    /**
     * Positions children for one of three states: grid, a slide animation, or a single selected
     * child. With respectRatio on, offsetW/offsetH letterbox a full-size child and
     * gridOffsetW/gridOffsetH centre the grid. For example, at 1080×1920 with a 2×2 form and 16:9,
     * cells start at 540×960. Because 540/960 ≤ 1.78, cellH becomes 303.75, and gridOffsetH =
     * (1920 − 607.5) / 2 = 656.25, which equals the letterbox offsetH.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        try {
            if (width > 0 && height > 0) {
                var cellW: Double = width.toDouble() / currentSplitterForm.cols
                var cellH: Double = height.toDouble() / currentSplitterForm.rows

                // offsets of a single cell shown over the whole layout
                var offsetW = 0.0
                var offsetH = 0.0
                // offsets of the whole grid
                var gridOffsetW = 0.0
                var gridOffsetH = 0.0

                val ratio = if (aspectRatioW16H9) 16.0 / 9.0 else 9.0 / 16.0

                if (respectRatio) {
                    if (width / height.toDouble() <= ratio) {
                        offsetH = (height - width * 1.0 / ratio) / 2
                    } else {
                        offsetW = (width - height * ratio) / 2
                    }
                    // Cells are shrunk along one axis so each keeps the ratio, and the leftover
                    // space is split evenly on both sides of the grid.
                    if (cellW / cellH <= ratio) {
                        cellW = width.toDouble() / currentSplitterForm.cols
                        cellH = cellW * (1 / ratio)
                        gridOffsetH = (height - currentSplitterForm.rows * cellH) / 2
                    } else {
                        cellH = height.toDouble() / currentSplitterForm.rows
                        cellW = cellH * ratio
                        gridOffsetW = (width - currentSplitterForm.cols * cellW) / 2
                    }
                }

                // Grid geometry is in cell units; for example, in a 2×2 form, {x:1, y:0, w:1, h:2}
                // spans from 540 across and 2 × cellH down. A child without a geometry entry
                // throws, and the catch below ends the pass for the remaining children.
                if (selectedChild == -1) {
                    val cc = childCount
                    for (i in 0 until cc) {
                        val cell = currentSplitterForm.geometry[i] as SplitterForm.SplitterGeometry
                        val child = getChildAt(i)
                        child.visibility = View.VISIBLE
                        val lft = gridOffsetW + cell.x * cellW
                        val top = gridOffsetH + cell.y * cellH
                        val rgt = lft + cellW * cell.w
                        val btm = top + cellH * cell.h
                        child.layout(lft.toInt(), top.toInt(), rgt.toInt(), btm.toInt())
                    }
                } else {
                    if (inAnimation) {
                        // Right swipe, where selectedChild is the new index: with offsetW 0 and
                        // width 1080, the new child moves from −1080..0 to 0..1080 while the old
                        // one at +1 moves from 0..1080 to 1080..2160, so the old child slides out
                        // to the right.
                        if (leftAnimation) {
                            val currentItem = getChildAt(selectedChild)
                            val nextItem = getChildAt(selectedChild + 1)
                            val leftTime = widthAnimation - width + offsetW

                            currentItem.layout(leftTime.toInt(), offsetH.toInt(),
                                (widthAnimation - offsetW).toInt(), (height - offsetH).toInt())
                            nextItem.layout(
                                (widthAnimation + offsetW).toInt(), offsetH.toInt(),
                                (width + widthAnimation - offsetW).toInt(), (height - offsetH).toInt()
                            )
                            currentItem.visibility = View.VISIBLE
                            nextItem.visibility = View.VISIBLE
                        } else {
                            val currentItem = getChildAt(selectedChild)
                            val prevItem = getChildAt(selectedChild - 1)
                            val leftTime = width - widthAnimation + offsetW

                            currentItem.layout(
                                leftTime.toInt(), offsetH.toInt(),
                                (width * 2 - widthAnimation - offsetW).toInt(), (height - offsetH).toInt()
                            )
                            prevItem.layout(
                                (-widthAnimation + offsetW).toInt(), offsetH.toInt(),
                                (width - widthAnimation - offsetW).toInt(), (height - offsetH).toInt()
                            )
                            currentItem.visibility = View.VISIBLE
                            prevItem.visibility = View.VISIBLE
                        }
                    } else {
                        // The selected child fills the letterboxed area; the others keep their
                        // visibility but are squeezed to 1×1 just past the bottom-right corner.
                        val cc = childCount
                        for (i in 0 until cc) {
                            val chld = getChildAt(i)
                            if (i == selectedChild) {
                                chld.layout(
                                    offsetW.toInt(), offsetH.toInt(),
                                    (width - offsetW).toInt(), (height - offsetH).toInt()
                                )
                                Log.e(
                                    TAG,
                                    "tititititme = " + offsetW.toInt() + " " + offsetH.toInt() + " " + (width - offsetW).toInt() + " " + (height - offsetH).toInt()
                                )

                                chld.visibility = View.VISIBLE
                            } else {
                                chld.layout(width, height, width + 1, height + 1)
                            }
                        }

                    }
                }

            }
        } catch (e: Exception) {
            // On any exception the pass only logs it, and children keep their previous positions.
            Log.e(TAG, "" + e.toString())
        }

    }

    /**
     * Turning PTZ on disables zoom; turning it off restores zoom under the same rule selectItem
     * uses.
     */
    fun setPtzMode(ptzMode: Boolean) {
        splitterChildrenTouchHandler.ptzMode = ptzMode
        if (splitterChildrenTouchHandler.ptzMode)
            zoomMode = false
        else
            if (!selectionEnabled || selectedChild != -1)
                zoomMode = true
    }

    /**
     * Returns the index of the child under the touch, or -1
     */
    private fun getIndexByEvent(ev: MotionEvent?): Int {
        // Returns the first child whose translated bounds contain the point; edges are inclusive,
        // so a point on a shared border goes to the lower index.
        if (ev != null) {
            val coords = MotionEvent.PointerCoords()
            ev.getPointerCoords(0, coords)
            val cc = childCount
            for (i in 0 until cc) {
                val v = getChildAt(i)
                if (v.x <= ev.x && ev.x <= v.x + v.width && v.y <= ev.y && ev.y <= v.y + v.height) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Children are removed one at a time from the front; afterwards the selection is the grid
     * state and the form is back to a single cell. zoomMode is left as it was.
     */
    fun clear() {
        while (childCount > 0) {
            removeViewAt(0)
        }
        selectedChild = -1
        currentSplitterForm = SplitterForm("{\"rows\":1, \"cols\":1, \"set\":[{\"x\":0, \"y\":0, \"w\":1, \"h\":1}]}\n")
        stateIsSelected = false
    }

    /**
     * With a selection every child is measured at full-layout size, not only the selected one, so
     * the swipe animation needs no new measure pass. With no selection every child gets the size
     * of the grid cells it spans.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val mHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        // Worked against onLayout: a selected child at 1080×1920 with 16:9 gets cellH = 1080 /
        // 1.78 ≈ 607, the same height as onLayout's letterboxed slot. In a 2×2 grid, a child with
        // w:2 gets 1080×303.
        val wFactor = if (selectedChild < 0) currentSplitterForm.cols.toDouble() else 1.0
        val hFactor = if (selectedChild < 0) currentSplitterForm.rows.toDouble() else 1.0
        var cellW = mWidth / wFactor
        var cellH = mHeight / hFactor
        val ratio = if (aspectRatioW16H9) 16.0 / 9.0 else 9.0 / 16.0

        if (respectRatio) {
            if (cellW / cellH <= ratio) {
                cellH = cellW * (1 / ratio)
            } else {
                cellW = cellH * ratio
            }
        }
        val count = childCount
        for (i in 0 until count) {
            val c = getChildAt(i)
            if (c.visibility != View.GONE) {
                // with no selection a cell may span several grid units
                var cell: SplitterForm.SplitterGeometry? = null
                if (selectedChild < 0) {
                    // A missing geometry entry is logged, and that child is measured as one plain
                    // cell.
                    try {
                        cell = currentSplitterForm.geometry[i] as SplitterForm.SplitterGeometry
                    } catch (e: Exception) {
                        Log.e(TAG, "" + e.toString())
                    }
                }
                val spanW = if (cell != null) cellW * cell.w else cellW
                val spanH = if (cell != null) cellH * cell.h else cellH
                val cWspec = View.MeasureSpec.makeMeasureSpec(spanW.toInt(), View.MeasureSpec.EXACTLY)
                val cHspec = View.MeasureSpec.makeMeasureSpec(spanH.toInt(), View.MeasureSpec.EXACTLY)
                measureChild(c, cWspec, cHspec)
                // This second measure with the same exact specs runs last, so the child ends up
                // exactly the computed size whatever its own LayoutParams ask for.
                c.measure(cWspec, cHspec)
            }
        }

        // Always takes the full size offered by the parent, whatever the mode.
        this.setMeasuredDimension(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.getSize(heightMeasureSpec)
        )
    }

    /**
     * Shows or clears an error icon on the child at position, which must be a ViewGroup. state
     * true removes the icon; false picks an icon by error_id (bad credentials, offline, or a
     * generic connection icon) and reuses the view tagged "error_image" if one exists, so repeated
     * calls keep a single icon.
     */
    fun setError(state: Boolean, position: Int, error_id: Int) {
        val child = getChildAt(position) as ViewGroup
        var res = R.drawable.errorconnection
        when (error_id) {
            R.string.connection_errors_bad_credentials ->
                res = R.drawable.errorlogpass
            R.string.connection_errors_offline ->
                res = R.drawable.erroroffline
        }
        val errorView: AppCompatImageView? = child.findViewWithTag("error_image")
        if (state) {
            if (errorView != null)
                child.removeView(errorView)
        } else {
            val view = errorView ?: AppCompatImageView(context)
            view.tag = "error_image"
            view.setImageResource(res)
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            // The centred LayoutParams are applied only when the view is first added; a reused
            // icon keeps its existing params.
            if (view.parent == null)
                child.addView(view, params)
            view.visibility = View.VISIBLE
        }

    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }

    /**
     * Always returns true, even on errors, so the layout keeps receiving the whole gesture. The
     * target child is looked up again for every event, so a finger that crosses cells feeds
     * different children. In grid mode only a JAGLDisplay child gets the event itself; the others
     * only reach the touch handler.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        try {
            ev ?: return true
            val touchFrameIndex = getIndexByEvent(ev)
            if (touchFrameIndex >= 0 && touchFrameIndex < childCount) {
                val childAtTouch = getChildAt(touchFrameIndex) ?: return true
                val surfaceView = childAtTouch.findViewById<View>(R.id.surface)
                if (childAtTouch != null) {
                    if (surfaceView !is JAGLDisplay) {
                        splitterChildrenTouchHandler.processTouch(touchFrameIndex, childAtTouch, ev);
                    }
                    if ((selectedChild >= 0) || (surfaceView is JAGLDisplay)) {
                        // pass the event to the child in the child's own coordinates
                        val relativeEvent = getRelativeEvent(ev, childAtTouch)
                        if (customTouchEvent != null) {

                            customTouchDoubleDetector.onTouchEvent(relativeEvent)
                        }

                        if (zoomMode)
                            childAtTouch.dispatchTouchEvent(relativeEvent)
                        // The shifted copy came from MotionEvent.obtain, so it is recycled once
                        // both the detector and the child have seen it.
                        relativeEvent.recycle()

                    }
                }
            }


            // Multi-pointer events such as a pinch skip swipe detection, so a pinch is not read as
            // a swipe.
            if (ev.pointerCount == 1) {
                splitterGestureDetector.onTouchEvent(ev)
            }

            return true
        } catch (e: Exception) {
            Log.e(TAG, "" + e.toString())
            return true
        }
    }

    /**
     * Shifts the event's coordinates from this layout into the touched child's own coordinates
     */
    private fun getRelativeEvent(ev: MotionEvent, childAtTouch: View): MotionEvent {
        val pointerProperties: Array<MotionEvent.PointerProperties?>
        run {
            pointerProperties = arrayOfNulls(ev.pointerCount)

            for (i in pointerProperties.indices) {
                pointerProperties[i] = MotionEvent.PointerProperties()
                ev.getPointerProperties(i, pointerProperties[i])
            }
        }

        val pointerCoords: Array<MotionEvent.PointerCoords?>
        run {
            pointerCoords = arrayOfNulls(ev.pointerCount)

            for (i in pointerCoords.indices) {
                pointerCoords[i] = MotionEvent.PointerCoords()
                ev.getPointerCoords(i, pointerCoords[i])
                val coords = pointerCoords[i]
                coords!!.x = coords.x - childAtTouch.left
                coords.y = coords.y - childAtTouch.top
            }
        }
        return MotionEvent.obtain(
            ev.downTime, ev.eventTime, ev.action,
            ev.pointerCount, pointerProperties, pointerCoords, ev.metaState,
            ev.buttonState, ev.xPrecision,
            ev.yPrecision, ev.deviceId, ev.edgeFlags, ev.source, ev.flags
        )
    }

    /**
     * onDouble receives the display's one-play index, or -1, followed by the index of the child
     * the double tap was on.
     */
    interface CustomTouchEvent {
        fun onTouch(ev: MotionEvent): Boolean

        fun onDouble(index: Int, viewIndex: Int)

        fun onTap()
    }

    /**
     * A non-negative index moves the shared texture into that child, returning early if it is
     * already there; the child must exist and be a ViewGroup, or the cast throws. A negative index
     * detaches the texture and hides it.
     */
    fun showCloudTexture(index: Int) {
        if (index >= 0) {
            val child = getChildAt(index)
            if (child != null && child == cloudTextureView.parent) {
                return
            }
            if (cloudTextureView.parent != null) {
                (cloudTextureView.parent as ViewGroup).removeView(cloudTextureView)
            }
            (child as ViewGroup).addView(cloudTextureView)
            cloudTextureView.visibility = View.VISIBLE
        } else {
            if (cloudTextureView.parent != null) {
                (cloudTextureView.parent as ViewGroup).removeView(cloudTextureView)
            }
            cloudTextureView.visibility = View.GONE
        }
    }

    /**
     * Does the same as showCloudTexture(-1).
     */
    fun hideCloudTexture() {
        if (cloudTextureView.parent != null) {
            (cloudTextureView.parent as ViewGroup).removeView(cloudTextureView)
        }
        cloudTextureView.visibility = View.GONE
    }

    /**
     * Decodes the file on the calling thread, converts it to grayscale and lays it over the whole
     * child as a FIT_XY image tagged "preview". A missing file, a bitmap that cannot be decoded,
     * or a child that is not a ViewGroup adds nothing. Each successful call adds another image.
     */
    fun showPreview(index: Int, path: String) {
        if (index >= 0) {
            Log.e(TAG, "showPreview($index, $path)")
            val child = getChildAt(index)
            val grpChild = child as? ViewGroup
            if (File(path).exists()) {
                val bmp = BitmapFactory.decodeFile(path)
                if (bmp != null) {
                    val grayscaleBitmap = bmpToGrayscale(bmp)
                    val image = AppCompatImageView(context)
                    image.setImageBitmap(grayscaleBitmap)
                    image.tag = "preview"
                    image.scaleType = ImageView.ScaleType.FIT_XY
                    grpChild?.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
                            .LayoutParams.MATCH_PARENT))
                }
            }
        }
    }

    /**
     * The lookup and removal run through Anko's runOnUiThread, so this can be called from any
     * thread. Each call removes only the first view tagged "preview".
     */
    fun hidePreview(c: ViewGroup?) {
        Log.e(TAG, "hidePreview1 " + c)
        if (c != null) {
            context.runOnUiThread {
                val child = c.findViewWithTag<View>("preview")
                if (child != null) {
                    Log.e(TAG, "hidePreview2 $child")
                    c.removeView(child)
                }
            }
        }
    }


    fun isCloudVisible(): Boolean {
        return cloudTextureView.visibility == View.VISIBLE
    }

    /**
     * onSelectedItem comes from selectItem, the touch handler and the end of a slide; onSwipe
     * fires as a slide starts. onNextDev and onPrevDev fire when a swipe cannot move within the
     * layout.
     */
    interface OnSplitterListener {
        fun onSelectedItem(prevIndex: Int, index: Int, selected: Boolean)
        fun onTap()
        fun onSwipe(prevIndex: Int, index: Int)
        fun onNextDev()
        fun onPrevDev()
        @Throws(JSONException::class)
        fun onPtzSwipe(angle: Double, distancePercent: Double, speedPercent: Double)
        fun onPtzZoom(zoomDirection: Boolean, zoomValue: Int)
    }
}
