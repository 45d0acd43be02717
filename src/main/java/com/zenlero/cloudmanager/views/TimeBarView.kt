/*
 * Draws a horizontal, zoomable timeline of recorded footage around a playback position, and turns
 * drags, flings, pinches and taps into position changes reported through the callback interfaces.
 * The position is kept in currentPos as shifted epoch seconds. Recorded spans live in the times
 * map, keyed by epoch minute: missing minutes are seeded with placeholder entries, updateMap asks
 * the host for a millisecond range, and onPlaybackMapUpdated writes the answer back into those
 * seeded minutes. While the view is attached, one timer pulls the playback time once a second
 * through resync and another requests redraws every 50 ms. The inAnimation flag keeps resync from
 * overwriting the position while a gesture or animator is moving it.
 */
package com.zenlero.cloudmanager.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.IDevice
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlin.math.min

/**
 * Shadowing is allowed because some locals reuse field names with converted units, such as
 * timelineHeight in onDraw and scale in FlingValueAnimation.
 */
@Suppress("NAME_SHADOWING")
class TimeBarView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Fraction of the width where the pointer sits outside live mode. Live mode animates the
     * pointer to 0.5, the centre.
     */
    private val POINTER_ARCHIVE_POS = 0.8F

    /**
     * Recording map keyed by epoch minute (milliseconds / 1000 / 60). A TimeSpan(0, 0, 0) entry
     * marks a minute that has already been requested. Whether a key is present, not its type,
     * decides whether a range must be fetched.
     */
    private val times = HashMap<Long, TimeSpan>()
    private var isLoadingMode: Boolean = false
    private var isLiveMode: Boolean = false
    /**
     * Used in live mode as the fraction of the width left of where the future-time gradient
     * starts. setLiveMode animates it, and onDraw skips the recording fill once it is at most
     * 0.01.
     */
    private var livePercentAnimation = 0.0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * SRC_IN paints only where the rounded mask was drawn. SRC_OVER paints normally, for the
     * progress text, ticks, labels and pointer.
     */
    private val xferSRC_IN = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    private val xferSRC_OVER = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

    /**
     * Visible window length in minutes. It is kept consistent with scale through w / (scale *
     * density).
     */
    private var minutesOnScreen = 180

    private var timelineHeight = 20
    private var bottomMargin = 12
    /**
     * Playback position in epoch seconds, including the getter's time shift. Animators, gestures
     * and resync all write it, and every frame is laid out from it.
     */
    var currentPos = getCurrentShiftedTime() / 1000
        private set
    private var pointerPos = 0.8
    /**
     * Pixels per minute divided by density. With w = 1080 and density 3, 180 minutes gives scale
     * 2, which is 6 px per minute.
     */
    private var scale = 1F
    private var w: Int = 0
    private var h: Int = 0

    /**
     * Pinch bounds set in onSizeChanged. maxScale corresponds to 30 minutes on screen and minScale
     * to 180 minutes.
     */
    private var maxScale = 1F
    private var minScale = 1F

    /**
     * Provisional shader. onSizeChanged replaces it with one spanning the real width.
     */
    private var gradientShader: LinearGradient = LinearGradient(
        0F, 200F, 200F, 0F, intArrayOf(
            ContextCompat.getColor(context, R.color.timeline_gradient_color_1),
            ContextCompat.getColor(context, R.color.timeline_gradient_color_2)
        ), null, Shader.TileMode.MIRROR
    )
    /**
     * Shared local matrix for the gradient. It accumulates a 2 px translation on every frame that
     * paints the gradient.
     */
    private val translateMatrix = Matrix()

    init {
        // Squeezes the gradient horizontally to a fifth and tilts it by 45 degrees, so the
        // mirrored gradient repeats as slanted bands.
        translateMatrix.postScale(0.2F, 1F)
        translateMatrix.postRotate(-45F)
    }

    /**
     * While set, onDraw paints only a loading stripe or a disabled fill, touches are swallowed,
     * and resync only redraws.
     */
    var isDisabled = true
    var showLoading = true
    /**
     * True while an animator or gesture moves the position or zoom. resync does not pull the
     * playback time while it is set, and setLiveMode ignores unchanged-mode calls during it.
     */
    private var inAnimation = false

    private var currentTimeGetter: CurrentTimeGetter? = null

    /**
     * Set by updateMap while a request is outstanding and cleared by onPlaybackMapUpdated. Further
     * requests are dropped in between.
     */
    private var mapUpdatingInProgress: Boolean = false
    private var mapUpdatingStage = 0
    private var updatePlaybackMapCallback: UpdatePlaybackMapCallback? = null
    private var currentPosChangedCallback: CurrentPosChangedCallback? = null
    private var loadingListener: LoadingListener? = null
    private var timeBarClickedCallback: TimeBarClickedCallback? = null
    private var scrollingStateListener: ScrollingStateListener? = null

    /**
     * Length in minutes of each requested window, centred on the position: 720 minutes on either
     * side.
     */
    val timeUpdateLenMin = 1440

    // Progress bar
    var progressBarMode = false
        set(value) {
            field = value
            // Switching the mode in either direction restarts the bar at 0 percent.
            currentProgressBarPercent = 0F
        }
    /**
     * Percentage from 0 to 100. onDraw leaves progress mode once this exceeds 100.
     */
    var currentProgressBarPercent = 0F

    // Таймеры
    private var timer1: Timer? = null // Синхронизирует позицию
    private var timer2: Timer? = null // Перерисовывает шкалу

    override fun onAttachedToWindow() {
        // TimerTask runs on the timer's own thread, so resync is posted to the view's handler to
        // run on the UI thread.
        timer1 = Timer().also { t ->
            t.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    post { resync() }
                }
            }, 0, 1000)
        }
        // Ticks every 50 ms, but it only requests a redraw when the frame can change without
        // input.
        timer2 = Timer().also { t ->
            t.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Redraws when the window's right edge (first visible minute plus
                    // minutesOnScreen) lies after the current minute, so the moving future
                    // gradient animates. It also redraws in live and progress mode. A window lying
                    // entirely in the past gets no redraws from this timer.
                    if ((currentPos / 60 - (minutesOnScreen * pointerPos).toLong()) + minutesOnScreen > getCurrentShiftedTime() / 1000 / 60
                        || isLiveMode || progressBarMode
                    ) {
                        postInvalidate()
                    }
                }
            }, 0, 50)
        }

        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // A cancelled java.util.Timer cannot be rescheduled, so onAttachedToWindow creates fresh
        // timers each time.
        timer1?.cancel()
        timer2?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        this.w = w
        this.h = h

        // Example: with w = 1080 and density 3, maxScale is 12 (30 minutes on screen) and minScale
        // is 2 (180 minutes).
        maxScale = w / (30 * context.resources.displayMetrics.density)
        minScale = w / (180 * context.resources.displayMetrics.density)
        // Keeps minutesOnScreen unchanged across a resize by recomputing scale for the new width.
        scale = w / (minutesOnScreen * context.resources.displayMetrics.density)

        // The gradient spans the full width, with its second colour reached at 95 percent and
        // mirrored beyond that.
        gradientShader = LinearGradient(
            0F, 0F, w.toFloat(), 0F, intArrayOf(
                ContextCompat.getColor(context, R.color.timeline_gradient_color_1),
                ContextCompat.getColor(context, R.color.timeline_gradient_color_2)
            ), floatArrayOf(0F, .95F), Shader.TileMode.MIRROR
        )

        postInvalidate()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // These locals convert the dp fields to pixels. minuteInPx, the width of one minute,
        // equals w / minutesOnScreen.
        val timelineHeight = this.timelineHeight * context.resources.displayMetrics.density
        val bottomMargin = this.bottomMargin * context.resources.displayMetrics.density
        val minuteInPx = scale * context.resources.displayMetrics.density
        val smallScreenMultiplier = context.resources.displayMetrics.density

        val clipRoundRadius = timelineHeight / 2F
        // The bar sits bottomMargin above the view's bottom edge, leaving room above it for the
        // ticks and labels.
        val timeLineBottomY = h - bottomMargin
        val timeLineTopY = timeLineBottomY - timelineHeight

        paint.xfermode = null
        paint.shader = null
        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL

        // The layer gives the SRC_IN draws below an offscreen destination, so they are clipped to
        // the rounded rectangle drawn first.
        setLayerType(View.LAYER_TYPE_HARDWARE, paint)

        canvas?.drawColor(Color.TRANSPARENT)
        // This black rounded rectangle acts as the mask for every SRC_IN fill that follows.
        canvas?.drawRoundRect(
            RectF(
                0F,
                timeLineTopY,
                w.toFloat(),
                timeLineBottomY
            ), clipRoundRadius, clipRoundRadius, paint
        )

        paint.xfermode = xferSRC_IN

        // First minute on screen
        val minuteOfMonitoring = (currentPos / 60 - (minutesOnScreen * pointerPos).toLong())

        // Смещение в пикселях от minuteOfMonitoring
        var shift = ((currentPos % 60) * minuteInPx) / 60

        // Disabled state
        if (isDisabled) {
            if (showLoading) {
                paint.shader = gradientShader
                // Each frame moves the shared matrix 2 px to the right, so repeated redraws make
                // the stripes crawl. The future-time area reuses the same matrix.
                translateMatrix.postTranslate(2F, 0F)
                paint.shader.setLocalMatrix(translateMatrix)
                canvas?.drawRect(0F, timeLineTopY, w.toFloat(), timeLineBottomY, paint)
            } else {
                paint.color = ContextCompat.getColor(context, R.color.timeline_disabled_color)
                canvas?.drawRect(0F, timeLineTopY, w.toFloat(), timeLineBottomY, paint)
            }

            return
        } else if (progressBarMode) {
            var progressPercent = currentProgressBarPercent / 100.0

            // Past 100 percent the bar is drawn full and progress mode is switched off. Its setter
            // also resets the percent to 0, so later frames draw the timeline again.
            if (progressPercent > 1) {
                progressBarMode = false
                progressPercent = 1.0
            }

            paint.color = ContextCompat.getColor(context, R.color.timeline_progress_color_2)
            canvas?.drawRect(0F, timeLineTopY, w.toFloat(), timeLineBottomY, paint)
            paint.color = ContextCompat.getColor(context, R.color.timeline_progress_color_1)
            canvas?.drawRect(0F, timeLineTopY, (w * progressPercent).toFloat(), timeLineBottomY, paint)

            // Write current progress
            paint.shader = null
            // The percentage text is drawn above the bar, outside the mask, so it needs SRC_OVER.
            paint.xfermode = xferSRC_OVER
            paint.style = Paint.Style.FILL

            val progressText = "${(progressPercent * 100).toInt()}%"
            paint.color = Color.WHITE
            paint.textSize = context.resources.getDimension(R.dimen.default_text_size)
            val textWidth = paint.measureText(progressText)
            canvas?.drawText(
                progressText, w/2 - textWidth/2,
                timeLineTopY - bottomMargin, paint
            )

            return
        } else if (isLiveMode && livePercentAnimation <= 0.01F) {
            // Do nothing
        } else {
            // Fill time background
            if (isLoadingMode) {
                paint.color = ContextCompat.getColor(context, R.color.timeline_loading_color)
                canvas?.drawRect(0F, timeLineTopY, w.toFloat(), timeLineBottomY, paint)
            } else {
                paint.color = ContextCompat.getColor(context, R.color.timeline_no_archive_color)
                canvas?.drawRect(
                    0F, timeLineTopY, w.toFloat(),
                    timeLineBottomY, paint
                )
            }

            // Neighbour colours carry over from the last minute with an entry before or after the
            // current one. They fill the uncovered edges of a type 2 minute.
            var colorNearTypePrev = ContextCompat.getColor(context, R.color.timeline_unknown_type_color)
            var colorNearTypeNext = ContextCompat.getColor(context, R.color.timeline_unknown_type_color)

            var currentTimeSpan: TimeSpan?

            for (time in ((minuteOfMonitoring - 1)..(minuteOfMonitoring + minutesOnScreen + 1))) {
                if (times.containsKey(time - 1)) {
                    currentTimeSpan = times[time - 1]

                    colorNearTypePrev = getColorByType(currentTimeSpan?.type)
                }

                if (times.containsKey(time + 1)) {
                    currentTimeSpan = times[time + 1]

                    colorNearTypeNext = getColorByType(currentTimeSpan?.type)
                }

                currentTimeSpan = times[time]

                paint.color = if (!times.containsKey(time)) {
                    ContextCompat.getColor(context, R.color.timeline_no_archive_color)
                } else {
                    getColorByType(currentTimeSpan?.type)
                }

                // start and end are seconds within the minute. With start 15, end 45 and 6 px per
                // minute, left is 1.5 and right is −1.5, so the fill covers the middle half. A
                // missing minute or a placeholder has end 0, which makes right equal −minuteInPx
                // and shrinks the fill to a 1 px strip.
                val left = ((currentTimeSpan?.start ?: 0) / 60.0F) * minuteInPx

                val right = -((60 - (currentTimeSpan?.end ?: 0)) / 60.0F) * minuteInPx

                var startCurrent = ((time - minuteOfMonitoring) * minuteInPx) - shift
                var endCurrent = startCurrent + minuteInPx

                // Cut

                if (startCurrent < 0) {
                    endCurrent -= startCurrent
                    startCurrent = 0F
                }

                // Clamps the right edge of the fill to the view width.
                if (endCurrent > w) {
                    endCurrent = w.toFloat()
                }

                currentTimeSpan?.also {
                    // The uncovered seconds at both ends of a type 2 minute take the colours of
                    // the nearest entries before and after it instead of the background.
                    if (it.type == 2) {
                        val color = paint.color

                        paint.color = colorNearTypePrev
                        canvas?.drawRect(
                            startCurrent, timeLineTopY, startCurrent + left, timeLineBottomY, paint
                        )
                        paint.color = colorNearTypeNext
                        canvas?.drawRect(
                            endCurrent + right,
                            timeLineTopY,
                            endCurrent,
                            timeLineBottomY,
                            paint
                        )
                        paint.color = color
                    }
                }

                // The +1 makes each fill overlap the next minute by one pixel.
                canvas?.drawRect(
                    startCurrent + left, timeLineTopY,
                    endCurrent + right + 1, timeLineBottomY, paint
                )
            }
        }

        // Area after the current time
        if (minuteOfMonitoring + minutesOnScreen > getCurrentShiftedTime() / 1000 / 60 || isLiveMode) {

            // monitoringTime is the second at the left edge of the bar. Example: if now is 36
            // minutes after it in a 180-minute window, percentWise is 2160 / 10800 = 0.2, and the
            // gradient covers the right 80 percent.
            val monitoringTime = minuteOfMonitoring * 60 + ((currentPos % 60))

            // Fraction of the timebar before the current time
            var percentWise: Double =
                ((getCurrentShiftedTime() / 1000.0).toLong() - monitoringTime) / (minutesOnScreen * 60.0)

            if (isLiveMode) {
                percentWise = livePercentAnimation
            }

            // The gradient is painted with SRC_IN still active, so it stays inside the rounded
            // bar.
            paint.shader = gradientShader
            translateMatrix.postTranslate(2F, 0F)
            paint.shader.setLocalMatrix(translateMatrix)

            canvas?.drawRect(
                (w * percentWise).toFloat(), timeLineTopY, w.toFloat(),
                timeLineBottomY, paint
            )
        }

        // Resets the paint so the ticks, labels and pointer draw unmasked above the bar.
        paint.shader = null
        paint.xfermode = xferSRC_OVER
        paint.style = Paint.Style.FILL

        // Time ticks and labels are drawn only outside live mode.
        if (!isLiveMode) {
            // Draw hours
            val step: Long

            // Tick spacing in minutes by zoom: 120–240 gives 15, 60–119 gives 10, 30–59 gives 5,
            // 1–29 gives 3, and anything else gives 60. Each range's upper bound is already taken
            // by the range before it.
            if (minutesOnScreen in 2 * 60..<4 * 60 + 1) {
                step = 15
            } else if (minutesOnScreen in 60..<2 * 60 + 1) {
                step = 10
            } else if (minutesOnScreen in 30..<60 + 1) {
                step = 5
            } else if (minutesOnScreen in 1..<30 + 1) {
                step = 3
            } else {
                step = 60
            }

            // Draw texts & pointers
            for (minute in ((minuteOfMonitoring - 1) - ((minuteOfMonitoring - 1) % step)) until ((minuteOfMonitoring - 1) + minutesOnScreen + step) step step) {

                // minute runs from minuteOfMonitoring − 1 rounded down to a multiple of step, so
                // ticks land on epoch minutes divisible by step. Example: step 15 and first minute
                // 457 give 456 − 6 = 450.
                val leftOffset = (((minute - minuteOfMonitoring) * minuteInPx) - shift)

                val date = Calendar.getInstance()

                // Skips ticks within half the bar height of either edge, where the rounded ends
                // are.
                if (leftOffset < timelineHeight / 2 || leftOffset > width - timelineHeight / 2) {
                    continue
                }

                // Calendar uses the device time zone, so a big tick marks a local full hour.
                date.timeInMillis = minute * 60 * 1000

                val hours = date.get(Calendar.HOUR_OF_DAY)
                val minutes = date.get(Calendar.MINUTE)

                // A full hour gets an 8 dp tick and a two-digit hour label. Any other minute gets
                // a 4 dp tick and a two-digit minute label drawn lower.
                if (minutes == 0) {
                    paint.color = ContextCompat.getColor(context, R.color.timeline_time_big_pointer_color)
                    canvas?.drawRect(
                        leftOffset - smallScreenMultiplier,
                        timeLineTopY - 8 * smallScreenMultiplier,
                        leftOffset + smallScreenMultiplier,
                        timeLineTopY,
                        paint
                    )

                    var text = ""

                    // Pads single digits with a leading zero, so 7 becomes "07".
                    if (hours > 9) {
                        text += hours
                    } else {
                        text += '0'
                        text += hours
                    }

                    paint.textSize = context.resources.getDimension(R.dimen.default_text_size)

                    val textWidth = paint.measureText(text)

                    paint.color = ContextCompat.getColor(context, R.color.timeline_time_big_text_color)
                    canvas?.drawText(
                        text, leftOffset - textWidth/2,
                        timeLineTopY - bottomMargin, paint
                    )

                } else {
                    paint.color = ContextCompat.getColor(context, R.color.timeline_time_small_pointer_color)
                    canvas?.drawRect(
                        leftOffset - smallScreenMultiplier,
                        timeLineTopY - 4 * smallScreenMultiplier,
                        leftOffset + smallScreenMultiplier,
                        timeLineTopY,
                        paint
                    )

                    var text = ""

                    if (minutes > 9) {
                        text += minutes
                    } else {
                        text += '0'
                        text += minutes
                    }

                    paint.textSize = context.resources.getDimension(R.dimen.small_text_size)
                    val textWidth = paint.measureText(text)

                    paint.color = ContextCompat.getColor(context, R.color.timeline_time_small_text_color)
                    canvas?.drawText(
                        text, leftOffset - textWidth/2,
                        timeLineTopY - bottomMargin / 2, paint
                    )
                }

            }
        }


        // Draw pointer
        paint.color = ContextCompat.getColor(context, R.color.timeline_pointer_color)
        // The pointer drawable is centred on w * pointerPos, 14 dp wide, and reaches from 8 dp
        // above the bar down to the bottom of the view.
        val drawable = ContextCompat.getDrawable(context, R.drawable.timeline_pointer)
        drawable?.setBounds(
            (w * pointerPos - 7 * smallScreenMultiplier).toInt(),
            (timeLineTopY - 8 * smallScreenMultiplier).toInt(),
            (w * pointerPos + 7 * smallScreenMultiplier).toInt(),
            h
        )
        drawable?.also {
            canvas?.also {
                drawable.draw(canvas)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled bar still consumes every event, so nothing behind it receives touches.
        if (isDisabled) {
            return true
        }

        // On release, a non-zoom gesture still passes the up event through so tap and fling are
        // seen; a zoom just ends.
        // A cancelled gesture only resets the flags; it does not seek.
        if (event.action == MotionEvent.ACTION_CANCEL) {
            // Forwarding the cancel lets the gesture detector discard its pending tap state.
            detector.onTouchEvent(event)
            scaleGestureListener.isZooming = false
            gestureListener.isScrolling = false
            inAnimation = false
            return true
        }
        if (event.action == MotionEvent.ACTION_UP) {
            if (!scaleGestureListener.isZooming) {
                // The detector sees the up event first, so onFling can clear isScrolling before
                // stopScrolling runs. After a fling, stopScrolling then does nothing, and the
                // fling animation decides the final position.
                detector.onTouchEvent(event)
                gestureListener.stopScrolling()
            } else {
                scaleGestureListener.isZooming = false
            }

            inAnimation = false

            return true
        }

        // The scale detector always sees the event. The gesture detector sees it only while no
        // pinch is active, so a pinch does not also scroll.
        scaleDetector.onTouchEvent(event)
        Log.e("TAG3", "" + !scaleGestureListener.isZooming)

        if (!scaleGestureListener.isZooming)
            detector.onTouchEvent(event)

        return true
    }

    /**
     * This also drops the placeholders, so the next updateMapInner or resync check finds the
     * minutes missing and requests them again.
     */
    fun cleanMap() {
        times.clear()
        postInvalidate()
    }

    fun onPlaybackMapUpdated(datas: ArrayList<IDevice.PlaybackEntry>) {
        // mapUpdatingStage reaches 1 on the first call, so every call ends the outstanding request
        // and the loading state.
        mapUpdatingStage++

        if (mapUpdatingStage >= 1) {
            mapUpdatingInProgress = false
            onLoading(false)
            mapUpdatingStage = 0
        }

        for (data in datas) {
            val begin = (data.start / 1000) / 60
            val end = (data.finish / 1000) / 60

            // Entries that end before they start are skipped.
            if (begin > end)
                continue

            // Example: an entry from 10:05:20 to 10:07:40 writes seconds 20–60 into 10:05, 0–60
            // into 10:06 and 0–40 into 10:07. Only minutes already in the map with type 0 or 1 are
            // rewritten, so unrequested minutes are ignored and type 2 minutes keep their value.
            for (time in begin..end) {
                if (!times.containsKey(time)) {
                    continue
                }

                val currentTimeSpan = times[time]

                if (currentTimeSpan == null || currentTimeSpan.type > 1) {
                    continue
                }

                val start = if (begin == time) ((data.start / 1000) % 60) else 0

                val end = if (end == time) ((data.finish / 1000) % 60) else 60

                times[time] = TimeSpan(start.toInt(), end.toInt(), data.type)
            }
        }

        postInvalidate()
    }

    /**
     * Clears the map, seeds placeholders for 720 minutes on either side of currentPos, and asks
     * the new callback for that window. Example: currentPos 100000 s requests 56800000 to
     * 143200000 ms. Unlike resync, the end is not capped at now.
     */
    fun setUpdateMapCallback(callback: UpdatePlaybackMapCallback) {
        this.updatePlaybackMapCallback = callback

        cleanMap()

        val timeDeltaMinutes = timeUpdateLenMin / 2
        val lastPos = currentPos
        val from = (lastPos - timeDeltaMinutes * 60) * 1000
        val to = (lastPos + timeDeltaMinutes * 60) * 1000

        for (time in (((lastPos - timeDeltaMinutes * 60) / 60)..((lastPos + timeDeltaMinutes * 60) / 60))) {
            if (!times.containsKey(time)) {
                times[time] = TimeSpan(0, 0, 0)
            }
        }

        updateMap(from, to)
    }

    fun setTimeBarClickedCallback(timeBarClickedCallback: TimeBarClickedCallback) {
        this.timeBarClickedCallback = timeBarClickedCallback
    }

    fun setCurrentPosChangedCallback(currentPosChangedCallback: CurrentPosChangedCallback) {
        this.currentPosChangedCallback = currentPosChangedCallback
    }

    fun setCurrentTimeGetter(currentTimeGetter: CurrentTimeGetter) {
        this.currentTimeGetter = currentTimeGetter
    }

    /**
     * Serves as the commit step after position animations and drags. It refreshes the map if
     * needed, then reports the settled time.
     */
    fun onTapTimebar(datetime: Long) {
        updateMapInner()

        timeBarClickedCallback?.onTimebarClicked(datetime)
    }

    /**
     * Animates the position to now over one second by interpolating between the two values.
     * Example: start 1000 and target 1600 give 1300 at fraction 0.5. The end listener re-reads now
     * because the clock moved during the animation. Unlike setPosition, it does not call
     * onTapTimebar.
     */
    fun setNowPosition() {
        ValueAnimator.ofFloat(0F, 1F).run {
            duration = 1000
            interpolator = AccelerateDecelerateInterpolator()

            val newPos = getCurrentShiftedTime() / 1000
            val start = currentPos

            addUpdateListener {
                currentPos =
                    (start + ((newPos - start).toDouble() * it.animatedFraction)).toLong()

                val currentPosCopy = currentPos

                currentPosChangedCallback?.also {
                    if (it != null) {
                        it.onCurrentPosChanged(currentPosCopy)
                    }
                }
                postInvalidate()
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    inAnimation = false
                    currentPos = getCurrentShiftedTime() / 1000
                    postInvalidate()
                    super.onAnimationEnd(animation)
                }
            })

            start()
            inAnimation = true
        }
    }

    /**
     * Runs the same one-second animation toward newPos, given in epoch seconds. It ends with
     * onTapTimebar, so the map is checked and the click callback receives the position reached.
     */
    fun setPosition(newPos: Long) {
        ValueAnimator.ofFloat(0F, 1F).run {
            duration = 1000
            interpolator = AccelerateDecelerateInterpolator()

            val start = currentPos

            addUpdateListener {
                currentPos =
                    (start + ((newPos - start).toDouble() * it.animatedFraction)).toLong()

                val currentPosCopy = currentPos

                currentPosChangedCallback?.also {
                    if (it != null) {
                        it.onCurrentPosChanged(currentPosCopy)
                    }
                }
                postInvalidate()
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    inAnimation = false
                    onTapTimebar(currentPos)
                    super.onAnimationEnd(animation)
                }
            })

            start()
            inAnimation = true
        }
    }

    /**
     * Animates scale over 400 ms to the value that shows min minutes, deriving minutesOnScreen
     * from it on each frame by truncation. Example: w 1080, density 3 and min 60 end at scale 6.
     * The pinch bounds minScale and maxScale are not applied here.
     */
    fun setMinutesOnScreen(min: Int) {

        ValueAnimator.ofFloat(scale, w / (min * context.resources.displayMetrics.density)).run {
            duration = 400
            interpolator = AccelerateDecelerateInterpolator()

            addUpdateListener {
                scale = it.animatedValue as Float

                minutesOnScreen = (w / (scale * context.resources.displayMetrics.density))
                    .toInt()

                postInvalidate()
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    inAnimation = false
                    super.onAnimationEnd(animation)
                }
            })

            start()
            inAnimation = true
        }

        postInvalidate()
    }

    /**
     * Brings a position dragged past now back to end over 400 ms. It then commits the result with
     * onTapTimebar and reports the final position once more. It does nothing in live mode.
     */
    fun animateLiveSpringBack(start: Long, end: Long) {
        if (isLiveMode) {
            return
        }

        ValueAnimator.ofFloat(0F, 1F).run {
            duration = 400
            interpolator = DecelerateInterpolator()

            addUpdateListener {
                currentPos = (start + ((end - start).toDouble() * it.animatedFraction)).toLong()

                val currentPosCopy = currentPos

                currentPosChangedCallback.also {
                    if (it != null) {
                        if (it != null)
                            it.onCurrentPosChanged(currentPosCopy)
                    }
                }
                postInvalidate()
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    onTapTimebar(currentPos)

                    if (currentPosChangedCallback != null) {
                        currentPosChangedCallback.also {
                            if (it != null) {
                                it.onCurrentPosChanged(currentPos)
                            }
                        }
                    }

                    inAnimation = false

                    super.onAnimationEnd(animation)
                }
            })

            inAnimation = true
            start()
        }
    }

    fun move(direction: Int) {
        // Step in minutes per call, chosen by zoom: 61–180 gives 3, 31–60 gives 1, up to 30 gives
        // 0.5, and anything else gives 5. direction scales the step, so −1 moves back.
        val step = if (minutesOnScreen in 61..<181) {
            3.0
        } else if (minutesOnScreen in 31..<61) {
            1.0
        } else if (minutesOnScreen in 0..<31) {
            0.5
        } else {
            5.0
        }

        val step2 = direction * step

        if (isLiveMode) {
            return
        }

        ValueAnimator.ofFloat(0F, 1F).run {
            duration = 400
            interpolator = AccelerateDecelerateInterpolator()

            // start holds the target and end the origin. Example: direction −1 with 120 minutes on
            // screen gives a target 180 s earlier. A forward target is capped at now.
            var start = (currentPos + step2 * 60).toLong()

            val end = currentPos

            if (start > getCurrentShiftedTime() / 1000) {
                start = getCurrentShiftedTime() / 1000
            }

            addUpdateListener {
                currentPos = (end + ((start - end).toDouble() * it.animatedFraction)).toLong()

                val currentPosCopy = currentPos

                currentPosChangedCallback.also {
                    if (it != null) {
                        if (it != null)
                            it.onCurrentPosChanged(currentPosCopy)
                    }
                }
                postInvalidate()
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    onTapTimebar(currentPos)

                    if (currentPosChangedCallback != null) {
                        currentPosChangedCallback.also {
                            if (it != null) {
                                it.onCurrentPosChanged(currentPos)
                            }
                        }
                    }

                    inAnimation = false

                    super.onAnimationEnd(animation)
                }
            })

            inAnimation = true
            start()
        }
    }

    fun setLiveMode(mode: Boolean, forceAnimation: Boolean = false) {
        // skipAnimation is true when the mode is unchanged and no animation is forced. Such calls
        // are ignored entirely while another animation runs.
        val skipAnimation = !forceAnimation && mode == isLiveMode

        if (inAnimation && skipAnimation) {
            return
        }

        if (mode) {
            isLiveMode = mode
            // Entering live mode clears the map, so returning to archive mode later fetches the
            // recordings again.
            cleanMap()

            if (!skipAnimation) {

                val monitoringMinute = (currentPos / 60 - ((minutesOnScreen * pointerPos).toLong()))

                val alsoShift = ((currentPos % 60))

                val start = monitoringMinute * 60 + alsoShift

                val end = (getCurrentShiftedTime() / 1000.0)

                // finalPercent is where now lies in the window, about 0.8 when now is under the
                // pointer at 0.8. The sweep moves the future gradient from there to 0 while the
                // pointer slides from 0.8 to 0.5.
                val finalPercent = ((end - start) / (minutesOnScreen.toFloat() * 60))

                // animatedFraction still runs from 0 to 1 despite the 1F to 0F values, and the
                // listener reads only the fraction.
                ValueAnimator.ofFloat(1F, 0F).run {
                    duration = 1000
                    interpolator = DecelerateInterpolator()

                    addUpdateListener {
                        livePercentAnimation = (finalPercent * (1.0 - it.animatedFraction))
                        pointerPos = POINTER_ARCHIVE_POS - (it.animatedFraction * (POINTER_ARCHIVE_POS - 0.5))
                        postInvalidate()
                    }

                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            inAnimation = false
                            livePercentAnimation = 0.0
                            super.onAnimationEnd(animation)
                        }
                    })

                    inAnimation = true
                    start()
                }

            }

        } else {
            // Leaving live mode moves the pointer from 0.5 back to 0.8 over one second.
            isLiveMode = mode

            if (!skipAnimation) {
                ValueAnimator.ofFloat(0F, 1F).run {
                    duration = 1000
                    interpolator = DecelerateInterpolator()

                    addUpdateListener {
                        pointerPos = 0.5 + (it.animatedFraction * (POINTER_ARCHIVE_POS - 0.5))
                        livePercentAnimation = (POINTER_ARCHIVE_POS.toDouble() * it.animatedFraction)
                        postInvalidate()
                    }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            inAnimation = false
                            super.onAnimationEnd(animation)
                        }
                    })
                    inAnimation = true
                    start()
                }

            }
        }
    }

    fun getIsLive() = isLiveMode

    /**
     * Forwards a millisecond range to the host only when no request is outstanding. Otherwise the
     * range is dropped, but callers have already seeded its placeholders, so those minutes are not
     * requested again until cleanMap.
     */
    private fun updateMap(from: Long, to: Long) {
        Log.e("ARCHIVE", "mapUpdatingInProgress = $mapUpdatingInProgress $from $to")

        if (!mapUpdatingInProgress) {
            mapUpdatingInProgress = true

            onLoading(true)

            mapUpdatingStage = 0

            updatePlaybackMapCallback?.updateMap(from, to)
        }
    }

    fun setLoadingListener(loadingListener: LoadingListener) {
        this.loadingListener = loadingListener
    }

    /**
     * Pinch zoom multiplies scale by each step's factor and clamps the result. Example: scale 4 ×
     * 1.25 = 5, which shows 72 minutes with w 1080 and density 3. In live mode the pinch is
     * flagged but the zoom is left unchanged.
     */
    private val scaleGestureListener = object : ScaleGestureDetector.OnScaleGestureListener {
        var isZooming = false

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            detector?.also {
                isZooming = true

                // Keeps resync from moving the position until the fingers are released.
                inAnimation = true

                if (isLiveMode) {
                    return true
                }

                Log.e("TAGG", "scaleFactor = ${detector.scaleFactor} $scale")
                scale *= detector.scaleFactor

                scale = max(minScale, min(scale, maxScale))

                minutesOnScreen = (w / (scale * context.resources.displayMetrics.density)).toInt()

                postInvalidate()
                return true
            }

            return false
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {

        }

    }
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        var mFlingAnim: FlingValueAnimation? = null

        // The setter notifies the listener on every assignment, including the repeated true from
        // each onScroll.
        var isScrolling = false
            set(value) {
                field = value

                scrollingStateListener?.onScrolling(value)
            }

        // A new touch stops any running inertia scroll.
        override fun onDown(e: MotionEvent): Boolean {
            mFlingAnim?.also {
                it.stop()
            }
            return true
        }

        // Called on release of a non-pinch gesture. A drag that ended at or past now springs back
        // to now; otherwise the position reached is committed with onTapTimebar.
        fun stopScrolling() {
            if (isScrolling) {
                val start = currentPos
                val end = getCurrentShiftedTime() / 1000

                if (end > 0 && start >= end) {
                    animateLiveSpringBack(start, end)
                } else {
                    onTapTimebar(currentPos)
                }

                isScrolling = false
            }
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent?,
            distanceX: Float,
            distanceY: Float
        ): Boolean {

            isScrolling = true

            inAnimation = true

            if (isLiveMode) {
                return true
            }

            // distanceX is positive when the finger moves left, which moves later in time. Seconds
            // = 60 × distanceX / px per minute, so 12 px at 6 px per minute is 120 s. At or past
            // now only a third is applied (40 s), so dragging into the future meets resistance.
            val secHoriz = (60 * distanceX / (scale * context.resources.displayMetrics.density)).toInt()

            val end = getCurrentShiftedTime() / 1000

            if (currentPos >= end) {
                currentPos += secHoriz / 3
            } else {
                currentPos += secHoriz
            }

            // отладка
            Log.e(
                "TAG",
                "currentPos = $currentPos $distanceX ${(currentPos / 3600) % 24}:${(currentPos / 60) % 60}:${currentPos % 60}"
            )

            currentPosChangedCallback?.also {
                if (it != null) {
                    it.onCurrentPosChanged(currentPos)
                }
            }
            // Fetches recordings as the drag reveals minutes that have no entry yet.
            if (!mapUpdatingInProgress) {
                updateMapInner()
            }

            postInvalidate()

            return true
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (isLiveMode) {
                return true
            }

            val end = getCurrentShiftedTime() / 1000
            // A fling that starts at or past now springs back instead of coasting.
            if (currentPos >= end) {
                animateLiveSpringBack(currentPos, end)
            } else {

                mFlingAnim = FlingValueAnimation(velocityX)
                mFlingAnim?.also { it.start() }
            }

            // Clearing isScrolling here turns the stopScrolling call that follows on the same up
            // event into a no-op.
            isScrolling = false

            return true
        }
    }

    private var detector = GestureDetector(context, gestureListener)
    private var scaleDetector = ScaleGestureDetector(context, scaleGestureListener)

    // Inertia scroll
    inner class FlingValueAnimation(var velocityX: Float) {
        // Runs from velocityX down to 0, though only its animatedFraction is read.
        var a: ValueAnimator = ValueAnimator.ofFloat(velocityX, 0F)

        var isRunning: Boolean = false

        init {
            a.run {
                // This local scale is pixels per minute, not the field's density-free value.
                val scale = scale * context.resources.displayMetrics.density
                // Example: a velocity of 2500 px/s gives sqrt(2500) × 20 = 1000 ms. A zero
                // velocity gives a zero duration.
                val baseDuration = Math.sqrt(Math.abs(velocityX.toDouble())) * 20

                duration = baseDuration.toLong()
                interpolator = DecelerateInterpolator()

                // The target moves opposite to the finger in time. Example: 2500 px/s for 1 s at 6
                // px per minute goes 2500 / 6 × 60 = 25000 s earlier. A leftward fling has
                // negative velocity and moves later.
                val start = (currentPos - velocityX * (baseDuration / 1000) / scale * 60).toLong()
                val end = currentPos

                addUpdateListener {
                    // stop() only clears this flag, so the animator keeps running silently and its
                    // end listener then skips onTapTimebar.
                    if (this@FlingValueAnimation.isRunning) {
                        currentPos = (end + ((start - end).toDouble() * it.animatedFraction)).toLong()

                        // The inertia never carries the position past now.
                        if (currentPos > getCurrentShiftedTime() / 1000) {
                            currentPos = getCurrentShiftedTime() / 1000
                        }

                        currentPosChangedCallback?.also {
                            if (it != null) {
                                it.onCurrentPosChanged(currentPos)
                            }
                        }

                        if (!mapUpdatingInProgress) {
                            updateMapInner()
                        }

                        postInvalidate()
                    }
                }

                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Commits the landing position only if no new touch stopped the fling.
                        if (this@FlingValueAnimation.isRunning) {
                            onTapTimebar(currentPos)
                        }

                        super.onAnimationEnd(animation)
                    }
                })
            }
        }

        fun start() {
            // isRunning is set before starting, so the first update frame already moves the
            // position.
            isRunning = true

            inAnimation = true

            a.start()
        }

        fun stop() {
            isRunning = false

            // Clearing inAnimation lets resync set the position again.
            inAnimation = false
        }
    }

    /**
     * Runs on the UI thread once a second from timer1.
     */
    fun resync() {
        if (isDisabled) {
            postInvalidate()
            return
        }

        // Outside live mode, and while nothing is moving the position, a positive time from the
        // getter replaces currentPos and is reported. If its minute has no entry yet, placeholders
        // are seeded for 720 minutes on each side and the window is requested with its end capped
        // at now.
        if (!isLiveMode && !inAnimation) {
            currentTimeGetter?.also {
                val currentTime = it?.getCurrentTime() ?: 0L

                if (currentTime > 0) {
                    currentPos = currentTime

                    currentPosChangedCallback?.also {
                        if (currentTime > 0 && it != null) {
                            it.onCurrentPosChanged(currentTime)
                        }
                    }

                    postInvalidate()

                    if (!mapUpdatingInProgress) {

                        if (!times.containsKey(currentPos / 60)) {
                            for (time in (((currentPos / 60) - timeUpdateLenMin / 2)..((currentPos / 60) + timeUpdateLenMin / 2))) {
                                if (!times.containsKey(time)) {
                                    times[time] = TimeSpan(0, 0, 0)
                                }
                            }

                            val from = (currentPos - timeUpdateLenMin / 2 * 60) * 1000
                            var to = (currentPos + timeUpdateLenMin / 2 * 60) * 1000

                            if (to >= getCurrentShiftedTime()) {
                                to = getCurrentShiftedTime()
                            }

                            updatePlaybackMapCallback?.also {
                                updateMap(from, to)
                            }
                        }
                    }
                }
            }
        }

        // In live mode the previous position is reported first, then currentPos snaps to now.
        // Listeners therefore receive the value from the tick before.
        if (isLiveMode) {
            val currentPosCopy1 = currentPos

            currentPosChangedCallback?.also {
                if (currentPosCopy1 > 0 && it != null) {
                    it.onCurrentPosChanged(currentPosCopy1)
                }
            }

            currentPos = getCurrentShiftedTime() / 1000
            postInvalidate()
        }
    }

    private fun onLoading(state: Boolean) {
        loadingListener?.also {
            it.onLoading(state)
        }

        // isLoadingMode selects the loading colour for the background fill in onDraw.
        isLoadingMode = state
    }

    private fun updateMapInner() {
        // Requests a window centred on currentPos when either the first visible minute or the
        // pointer's minute has no entry. Any seeded placeholder counts as present.
        val minuteOfMonitoring = (currentPos / 60 - (minutesOnScreen * pointerPos).toLong())
        var update = false

        val prevTime = currentPos / 60

        if (!times.containsKey(minuteOfMonitoring) || !times.containsKey(prevTime)) {
            update = true
        }

        if (update) {
            for (time in (((currentPos - timeUpdateLenMin / 2 * 60) / 60)..((currentPos + timeUpdateLenMin / 2 * 60) / 60))) {
                if (!times.containsKey(time)) {
                    times[time] = TimeSpan(0, 0, 0)
                }
            }

            val from = (currentPos - timeUpdateLenMin / 2 * 60) * 1000
            val to = (currentPos + timeUpdateLenMin / 2 * 60) * 1000

            updateMap(from, to)
        }
    }

    fun setScrollingStateListener(scrollingStateListener: ScrollingStateListener) {
        this.scrollingStateListener = scrollingStateListener
    }

    /**
     * start and end are seconds within the minute, from 0 to 60. type 0 is what placeholders hold.
     * getColorByType maps 1 and 2 to their colours and any other value to the unknown colour, and
     * onDraw also gives type 2 neighbour-coloured edges.
     */
    data class TimeSpan(val start: Int, val end: Int, var type: Int)

    private fun getColorByType(type: Int?) = when (type) {
        1 -> ContextCompat.getColor(context, R.color.timeline_regular_color)
        2 -> ContextCompat.getColor(context, R.color.timeline_motion_color)
        else -> ContextCompat.getColor(context, R.color.timeline_unknown_type_color)
    }

    /**
     * Wall-clock milliseconds plus the getter's shift in seconds. Example: a shift of 3600 puts
     * the result one hour ahead. Without a getter it is plain wall-clock time.
     */
    fun getCurrentShiftedTime() = ((currentTimeGetter?.getTimeShift() ?: 0L) * 1000) + Date().time

    /**
     * The host is asked for recordings between two epoch millisecond times and answers through
     * onPlaybackMapUpdated.
     */
    interface UpdatePlaybackMapCallback {
        fun updateMap(from: Long, to: Long)
    }

    /**
     * Receives true when a map request starts and false when its answer arrives.
     */
    interface LoadingListener {
        fun onLoading(isLoading: Boolean)
    }

    /**
     * datetime is the position in shifted epoch seconds.
     */
    interface CurrentPosChangedCallback {
        fun onCurrentPosChanged(datetime: Long)
    }

    /**
     * Receives the committed position in epoch seconds after a drag, fling, step or setPosition.
     */
    interface TimeBarClickedCallback {
        fun onTimebarClicked(datetime: Long)
    }

    /**
     * Receives isScrolling on every assignment, including repeated values.
     */
    interface ScrollingStateListener {
        fun onScrolling(isScrolling: Boolean)
    }

    /**
     * getCurrentTime returns epoch seconds written straight into currentPos, and values of zero or
     * less are ignored. getTimeShift returns seconds added to the wall clock.
     */
    interface CurrentTimeGetter {
        fun getCurrentTime(): Long
        fun getTimeShift(): Long
    }
}
