package com.zenlero.cloudmanager.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenlero.cloudmanager.R;

import java.util.Locale;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * A 24 hour dial, midnight at the top, on which the user drags the start and end handles of one
 * time range. setRange takes the start as minutes from the dial's 3 o'clock mark (06:00) and a
 * length in minutes; the listeners get the range as minutes of the day, and whether it crosses
 * midnight. A tap inside the dial calls onClicked. Written in Java so that callers may read
 * its accessors both as calls and as properties.
 */
public class TimeRangeCircledMenu extends View {
    private static final int DAY = 24 * 60;
    private static final int STEP = 15;

    private int start = 0;
    private int distance = 0;
    private int dragging = 0; // 1 start handle, 2 end handle
    private boolean pressedInside = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private Function0<Unit> onClicked = null;
    private Function1<Boolean, Unit> onSwipeChange = null;
    private Function3<Integer, Integer, Boolean, Unit> timeRangeChanged = null;

    public TimeRangeCircledMenu(Context context) {
        super(context);
    }

    public TimeRangeCircledMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Function0<Unit> getOnClicked() {
        return onClicked;
    }

    public Function1<Boolean, Unit> getOnSwipeChange() {
        return onSwipeChange;
    }

    public Function3<Integer, Integer, Boolean, Unit> getTimeRangeChanged() {
        return timeRangeChanged;
    }

    public void setOnClicked(Function0<Unit> onClicked) {
        this.onClicked = onClicked;
    }

    public void setOnSwipeChange(Function1<Boolean, Unit> onSwipeChange) {
        this.onSwipeChange = onSwipeChange;
    }

    public void setTimeRangeChanged(Function3<Integer, Integer, Boolean, Unit> timeRangeChanged) {
        this.timeRangeChanged = timeRangeChanged;
    }

    public void setRange(int startMinutes, int distanceMinutes) {
        // a negative length runs back from the start, past midnight if need be
        start = (((startMinutes + Math.min(0, distanceMinutes)) % DAY) + DAY) % DAY;
        distance = Math.min(DAY, Math.abs(distanceMinutes));
        invalidate();
    }

    public void clear() {
        setRange(DAY - 360, 0);
    }

    /**
     * Start and end as minutes of the day; an end past midnight is given in the next day.
     */
    public Pair<Integer, Integer> getCurrentTime() {
        int s = (start + 360) % DAY;
        int e = s + distance;
        return new Pair<>(s, e > DAY ? e - DAY : e);
    }

    public boolean isCrossesZero() {
        return (start + 360) % DAY + distance > DAY;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.8f;
    }

    private float[] point(int minutes) {
        double a = Math.toRadians(minutes / 4.0);
        return new float[]{getWidth() / 2f + (float) (radius() * Math.cos(a)),
                getHeight() / 2f + (float) (radius() * Math.sin(a))};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float stroke = r * 0.15f;
        int color = ContextCompat.getColor(getContext(), isEnabled() ? R.color.radial_text_color : R.color.radial_text_disabled_color);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(color);
        canvas.drawArc(oval, start / 4f, distance / 4f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int m : new int[]{start, start + distance}) {
            float[] p = point(m);
            canvas.drawCircle(p[0], p[1], stroke * 0.8f, paint);
        }
        Pair<Integer, Integer> time = getCurrentTime();
        paint.setTextSize(r * 0.2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.format(Locale.ROOT, "%02d:%02d - %02d:%02d", time.getFirst() / 60, time.getFirst() % 60,
                time.getSecond() / 60 % 24, time.getSecond() % 60), cx, cy + r * 0.07f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        int minutes = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)) * 4 / STEP) * STEP;
        minutes = ((minutes % DAY) + DAY) % DAY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float touch = radius() * 0.3f;
                float[] ps = point(start), pe = point(start + distance);
                if (Math.hypot(event.getX() - pe[0], event.getY() - pe[1]) < touch) dragging = 2;
                else if (Math.hypot(event.getX() - ps[0], event.getY() - ps[1]) < touch) dragging = 1;
                pressedInside = dragging == 0 && Math.hypot(dx, dy) < radius() * 0.8f;
                if (dragging != 0 && onSwipeChange != null) onSwipeChange.invoke(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int end = (start + distance) % DAY;
                if (dragging == 1) {
                    start = minutes;
                    distance = ((end - start) % DAY + DAY) % DAY;
                } else if (dragging == 2) {
                    distance = ((minutes - start) % DAY + DAY) % DAY;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0) {
                    dragging = 0;
                    if (onSwipeChange != null) onSwipeChange.invoke(false);
                    Pair<Integer, Integer> time = getCurrentTime();
                    if (timeRangeChanged != null) timeRangeChanged.invoke(time.getFirst(), time.getSecond(), isCrossesZero());
                } else if (pressedInside && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (onClicked != null) onClicked.invoke();
                    performClick();
                }
                pressedInside = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
