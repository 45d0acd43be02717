/*
 * Shows YUV frames through its own renderer, drawing only when asked, and lets the user pinch-zoom
 * and pan the picture while scaling is enabled. Each touch event goes to a scale detector and a
 * double-tap detector, and both move an android Matrix. After each change, the matrix scale and
 * translation are copied into the renderer: the zoom directly, and the offsets as fractions of the
 * view size with Y negated, followed by requestRender. A double-tap, or turning scaling off,
 * resets the matrix to identity. getBitmap reads the drawn pixels on the GL thread and hands a
 * Bitmap to a callback on the UI thread.
 */
package com.zenlero.cloudmanager.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.opengl.GLException
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import java.nio.IntBuffer
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.opengles.GL10
import org.jetbrains.anko.runOnUiThread

class ZenleroGLSurfaceView : GLSurfaceView {
    private val TAG = ZenleroGLSurfaceView::class.qualifiedName
    val renderer = ZenleroGLSurfaceRender()

    /**
     * When false, onTouchEvent still passes events to both detectors but returns before the pan
     * logic.
     */
    private var isScalable = false
    private val mScaleDetector: ScaleGestureDetector
    private val minScale: Float
    private val maxScale: Float
    /**
     * Running product of pinch factors, clamped by onScale to minScale..maxScale.
     */
    private var saveScale: Float
    private var mode: ZoomMode
    /**
     * How far the scaled content extends past the view width; onScale sets it and the pan code
     * uses its negative as the lowest allowed X translation, e.g. width 1000 at scale 2 gives
     * 1000.
     */
    private var right: Float = 0.toFloat()
    private var bottom: Float = 0.toFloat()

    internal var snapshotBitmap: Bitmap? = null

    enum class ZoomMode {
        NONE, DRAG, ZOOM
    }

    /**
     * Reused buffer that receives matrix2's nine values on every read, so no array is allocated
     * per event.
     */
    private val m: FloatArray
    private val last: PointF
    private val start: PointF
    private var matrix2: Matrix
    private val doubleTapGestureListener: GestureDetector

    interface BitmapReadyCallbacks {
        fun onBitmapReady(bitmap: Bitmap?)
    }

    /**
     * RENDERMODE_WHEN_DIRTY draws a frame only after requestRender, which is why new frames and
     * gestures all call it; the zoom range is 1 to 4.
     */
    constructor(ctx: Context) : super(ctx) {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        mScaleDetector = ScaleGestureDetector(getContext(), ScaleListener())
        minScale = 1f
        maxScale = 4f
        saveScale = 1f
        mode = ZoomMode.NONE
        m = FloatArray(9)
        last = PointF()
        start = PointF()
        matrix2 = Matrix()
        doubleTapGestureListener = GestureDetector(getContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                setDefaultZoom()
                return true
            }
        })
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        mScaleDetector = ScaleGestureDetector(getContext(), ScaleListener())
        minScale = 1f
        maxScale = 4f
        saveScale = 1f
        mode = ZoomMode.NONE
        m = FloatArray(9)
        last = PointF()
        start = PointF()
        matrix2 = Matrix()
        doubleTapGestureListener = GestureDetector(getContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                setDefaultZoom()
                return true
            }
        })
    }

    /**
     * Hands the three planes and the frame size to the renderer, then asks for a redraw.
     */
    fun setYUVBuffer(y: ByteArray, u: ByteArray, v: ByteArray, w: Int, h: Int) {
        renderer.setYUVBuffer(y, u, v, w, h)
        requestRender()
    }

    /**
     * After reset, m holds the identity, so the renderer gets zoom 1 and offsets 0; the size
     * checks avoid dividing by zero before layout, and no redraw is requested here.
     */
    private fun setDefaultZoom() {
        matrix2.reset()
        matrix2.getValues(m)
        saveScale = 1f
        mode = ZoomMode.NONE
        alpha = 1f
        renderer.zoom = m[Matrix.MSCALE_X]
        renderer.deltaX = if(width > 0) m[Matrix.MTRANS_X] / width else 0f
        renderer.deltaY = -(if(height > 0) m[Matrix.MTRANS_Y] / height else 0f)
    }

    fun setScalable(scalable: Boolean) {
        isScalable = scalable
        if(!scalable)
            setDefaultZoom()
    }

    /**
     * Allows 0.001 of slack above 1 so float error after pinching back out still counts as
     * unscaled.
     */
    val isNotScaled: Boolean get() {
        return saveScale < 1.001f
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        mScaleDetector.onTouchEvent(motionEvent)
        doubleTapGestureListener.onTouchEvent(motionEvent)
        if(!isScalable)
            return false

        if (motionEvent.action == MotionEvent.ACTION_CANCEL)
            return false

        matrix2.getValues(m)
        var x = m[Matrix.MTRANS_X]
        var y = m[Matrix.MTRANS_Y]
        val curr = PointF(motionEvent.x, motionEvent.y)

        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                last.set(motionEvent.x, motionEvent.y)
                start.set(last)
                mode = ZoomMode.DRAG
            }
            MotionEvent.ACTION_MOVE -> {
                // && binds tighter than ||, so panning runs during a pinch or while dragging an
                // image already zoomed past 1.
                if (mode == ZoomMode.ZOOM || mode == ZoomMode.DRAG && saveScale > minScale) {
                    var deltaX = curr.x - last.x
                    var deltaY = curr.y - last.y
                    // Both bounds use MSCALE_X, since scaling is always uniform; translation must
                    // stay between -right and this value, e.g. width 1000 at scale 2 allows X from
                    // -1000 to 1000.
                    val scaleWidth = width * (m[Matrix.MSCALE_X] - 1)
                    val scaleHeight = height * (m[Matrix.MSCALE_X] - 1)
                    // Past the upper bound the whole move is dropped, while past the lower bound
                    // it is cut so the translation lands exactly on -bottom.
                    if (y + deltaY > scaleHeight)
                        deltaY = 0f
                    else if (y + deltaY < -bottom)
                        deltaY = -(y + bottom)

                    if (x + deltaX > scaleWidth)
                        deltaX = 0f
                    else if (x + deltaX < -right)
                        deltaX = -(x + right)

                    matrix2.postTranslate(deltaX, deltaY)
                    last.set(curr.x, curr.y)
                }
            }
            MotionEvent.ACTION_UP -> mode = ZoomMode.NONE
            MotionEvent.ACTION_POINTER_UP -> mode = ZoomMode.NONE
            MotionEvent.ACTION_POINTER_DOWN -> {
                last.set(motionEvent.x, motionEvent.y)
                start.set(last)
                mode = ZoomMode.ZOOM
            }
        }

        // Pushes the updated matrix to the renderer as zoom plus offsets relative to the view
        // size, with Y sign flipped.
        matrix2.getValues(m)
        renderer.zoom = m[Matrix.MSCALE_X]
        renderer.deltaX = m[Matrix.MTRANS_X] / width
        renderer.deltaY = -m[Matrix.MTRANS_Y] / height
        requestRender()
        return true
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Entering ZOOM lets move events pan while two fingers are down.
            mode = ZoomMode.ZOOM
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The factor is recomputed when clamping so the matrix ends exactly at the limit:
            // saveScale 3.5 with factor 1.5 gives 5.25, so saveScale becomes 4 and the factor
            // becomes 4/3.5, about 1.143.
            var mScaleFactor = detector.scaleFactor
            val origScale = saveScale
            saveScale *= mScaleFactor
            if (saveScale > maxScale) {
                saveScale = maxScale
                mScaleFactor = maxScale / origScale
            } else if (saveScale < minScale) {
                saveScale = minScale
                mScaleFactor = minScale / origScale
            }

            right = width * saveScale - width
            bottom = height * saveScale - height
            if (width >= 0 || height >= 0) {
                // The pivot is the pinch focus measured from the view centre rather than from the
                // top-left corner.
                matrix2.postScale(mScaleFactor, mScaleFactor, detector.focusX - width / 2f, detector.focusY-height / 2f)

                // Shrinking can leave the translation outside the allowed range, so it is pushed
                // back to the nearest edge, first on Y and then on X.
                if (mScaleFactor < 1) {
                    matrix2.getValues(m)
                    val x = m[Matrix.MTRANS_X]
                    val y = m[Matrix.MTRANS_Y]

                    if (mScaleFactor < 1) {
                        if (y < -bottom) {
                            matrix2.postTranslate(0f, -(y + bottom))
                        }
                        else if (y > height * (m[Matrix.MSCALE_X] - 1))
                            matrix2.postTranslate(0f, height * (m[Matrix.MSCALE_X] - 1) - y)

                        if (x < -right) {
                            matrix2.postTranslate(-(x + right), 0f)
                        }
                        else if (x > width * (m[Matrix.MSCALE_X] - 1))
                            matrix2.postTranslate(width * (m[Matrix.MSCALE_X] - 1) - x, 0f)

                    }
                }
            }

            matrix2.getValues(m)
            renderer.zoom = m[Matrix.MSCALE_X]
            renderer.deltaX = m[Matrix.MTRANS_X] / width
            renderer.deltaY = -m[Matrix.MTRANS_Y] / height
            requestRender()
            return true
        }
    }

    /**
     * queueEvent runs the read on the GL thread, where the context is current; the callback gets
     * null if the read failed.
     */
    fun getBitmap(bitmapReadyCallbacks: BitmapReadyCallbacks) {
        queueEvent {
            val egl = EGLContext.getEGL() as EGL10
            val gl = egl.eglGetCurrentContext().gl as GL10
            snapshotBitmap = createBitmapFromGLSurface(0, 0, width, height, gl)
            context.runOnUiThread {
                bitmapReadyCallbacks.onBitmapReady(snapshotBitmap)
            }
        }
    }

    private fun createBitmapFromGLSurface(x: Int, y: Int, w: Int, h: Int, gl: GL10): Bitmap? {
        // Two arrays are needed because rows are written to the opposite end of the second one.
        val bitmapBuffer = IntArray(w * h)
        val bitmapSource = IntArray(w * h)
        val intBuffer = IntBuffer.wrap(bitmapBuffer)
        intBuffer.position(0)

        try {
            // glReadPixels puts the bottom row first, so row i is written to row h-i-1.
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer)
            var offset1: Int
            var offset2 : Int
            var i: Int

            // Flip rows vertically and swap the red and blue channels
            i = 0
            while (i < h) {
                offset1 = i * w
                offset2 = (h - i - 1) * w
                for (j in 0 until w) {
                    val texturePixel = bitmapBuffer[offset1 + j]
                    // Bits 16-23 move down to 0-7 and bits 0-7 move up to 16-23, while the
                    // inverted mask keeps alpha and green, e.g. 0xFF112233 becomes 0xFF332211.
                    val blue = texturePixel shr 16 and 0xff
                    val red = texturePixel shl 16 and 0x00ff0000
                    val pixel = texturePixel and 0x00ff00ff.inv() or red or blue
                    bitmapSource[offset2 + j] = pixel
                }
                i++
            }
        } catch (e: GLException) {
            Log.e(TAG, "createBitmapFromGLSurface: " + e.message, e)
            return null
        }

        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888)
    }
}
