package com.zenlero.cloudmanager.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * A row whose last child (the main view) slides left to reveal the first child (the actions
 * behind it, laid out at the end). A drag past half the actions' width opens the row on release.
 */
class SwipeRevealLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lockDrag = false
    private var downX = 0f
    private var startOffset = 0f
    private var dragging = false
    private var pendingOpen = false

    /**
     * Called with true when the row opens and false when it closes.
     */
    internal var onStateChanged: (Boolean) -> Unit = {}

    private val mainView: View? get() = if (childCount > 1) getChildAt(childCount - 1) else null
    private val revealWidth: Float get() = if (childCount > 1) getChildAt(0).width.toFloat() else 0f

    /**
     * The state the row is in or is moving to.
     */
    var isOpened = false
        private set

    fun setLockDrag(lock: Boolean) {
        lockDrag = lock
    }

    fun open(animate: Boolean) {
        if (revealWidth == 0f && !isLaidOut && mainView != null) {
            pendingOpen = true
            setOpened(true)
            return
        }
        moveTo(-revealWidth, animate)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (pendingOpen && revealWidth != 0f) {
            pendingOpen = false
            mainView?.translationX = -revealWidth
        }
    }

    fun close(animate: Boolean) {
        moveTo(0f, animate)
    }

    private fun moveTo(offset: Float, animate: Boolean) {
        val view = mainView ?: return
        pendingOpen = false
        view.animate().cancel()
        if (animate) view.animate().translationX(offset).setDuration(200).start() else view.translationX = offset
        setOpened(offset != 0f)
    }

    private fun setOpened(opened: Boolean) {
        if (opened == isOpened) return
        isOpened = opened
        onStateChanged(opened)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (lockDrag || mainView == null) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                startOffset = mainView!!.translationX
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (Math.abs(ev.x - downX) > touchSlop) {
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val view = mainView
        if (lockDrag || view == null) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                startOffset = view.translationX
            }
            MotionEvent.ACTION_MOVE ->
                view.translationX = (startOffset + ev.x - downX).coerceIn(-revealWidth, 0f)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                val open = view.translationX < -revealWidth / 2
                view.translationX = if (open) -revealWidth else 0f
                setOpened(open)
            }
        }
        return true
    }
}
