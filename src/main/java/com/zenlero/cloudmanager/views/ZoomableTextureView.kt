package com.zenlero.cloudmanager.views

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView

/**
 * A video tile that zooms with two fingers (up to 4x) and pans while zoomed, the picture always
 * covering the view. Turning scaling off resets the zoom.
 */
class ZoomableTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs) {

    private val minScale = 1f
    private val maxScale = 4f
    private var saveScale = 1f
    private var isScalable = false
    private val matrix2 = Matrix()
    private val m = FloatArray(9)
    private var lastX = 0f
    private var lastY = 0f

    private val mScaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val newScale = (saveScale * detector.scaleFactor).coerceIn(minScale, maxScale)
            val factor = newScale / saveScale
            saveScale = newScale
            matrix2.postScale(factor, factor, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }
    })

    // The tolerance absorbs float drift from multiplying many scale factors together.
    val isNotScaled: Boolean get() = saveScale < 1.001f

    fun setScalable(scalable: Boolean) {
        isScalable = scalable
        if (!scalable) {
            saveScale = 1f
            matrix2.reset()
            setTransform(matrix2)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isScalable)
            return false
        mScaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                val i = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) 1 else 0
                lastX = event.getX(i)
                lastY = event.getY(i)
            }
            MotionEvent.ACTION_MOVE -> if (!mScaleDetector.isInProgress && event.pointerCount == 1) {
                matrix2.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                applyMatrix()
            }
        }
        return true
    }

    /**
     * Pulls the translation back so no edge of the zoomed picture moves inside the view.
     */
    private fun applyMatrix() {
        matrix2.getValues(m)
        val x = m[Matrix.MTRANS_X].coerceIn(width * (1 - saveScale), 0f)
        val y = m[Matrix.MTRANS_Y].coerceIn(height * (1 - saveScale), 0f)
        matrix2.postTranslate(x - m[Matrix.MTRANS_X], y - m[Matrix.MTRANS_Y])
        setTransform(matrix2)
        invalidate()
    }
}
