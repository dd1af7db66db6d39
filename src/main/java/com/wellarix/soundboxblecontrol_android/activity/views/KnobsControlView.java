package com.wellarix.soundboxblecontrol_android.activity.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round knob. It turns through a 270 degree arc, from -135 to +135 degrees around the top,
 * between its min and max value. The finger's angle around the centre sets the value.
 */
public class KnobsControlView extends View {

    private static final float ARC = 270f;

    private int minValue = 0;
    private int maxValue = 100;
    private int value = 0;
    // Degrees of knob rotation per degree of finger angle
    private int angleRate = 1;
    private OnValueChangeListener listener;

    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public KnobsControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        bodyPaint.setColor(Color.parseColor("#3a3f44"));
        trackPaint.setColor(Color.parseColor("#cccccc"));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        valuePaint.setColor(Color.parseColor("#0099b9"));
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeWidth(4 * density);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint.setColor(Color.WHITE);
        indicatorPaint.setStrokeWidth(3 * density);
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setAngleRate(int angleRate) {
        this.angleRate = angleRate;
    }

    public void setRangeAndValue(int min, int max, int value, boolean notify) {
        minValue = min;
        maxValue = max;
        setValue(value, notify);
    }

    public int getValue() {
        return value;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setValue(int v) {
        setValue(v, true);
    }

    /**
     * Clamps v to the range and redraws; with notify the listener gets onValueChangeFinished.
     */
    public void setValue(int v, boolean notify) {
        value = clamp(v);
        invalidate();
        if (notify && listener != null) {
            listener.onValueChangeFinished(value);
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    private int clamp(int v) {
        return Math.max(minValue, Math.min(maxValue, v));
    }

    // Knob angle of the current value: -135 at min, +135 at max, 0 at the top
    private float valueAngle() {
        float fraction = maxValue > minValue ? (value - minValue) / (float) (maxValue - minValue) : 0f;
        return fraction * ARC - ARC / 2;
    }

    private int valueAt(float x, float y) {
        // 0 degrees at the top, clockwise positive
        double fingerAngle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        double knobAngle = fingerAngle * angleRate;
        if (knobAngle < -ARC / 2 || knobAngle > ARC / 2) {
            // In the gap at the bottom: stay at the end the knob is nearer to, so crossing the
            // gap does not jump from max to min
            return (value - minValue) * 2 >= (maxValue - minValue) ? maxValue : minValue;
        }
        return clamp(minValue + (int) Math.round((knobAngle + ARC / 2) / ARC * (maxValue - minValue)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the touch point sets the value
            case MotionEvent.ACTION_MOVE: {
                int v = valueAt(event.getX(), event.getY());
                if (v != value) {
                    value = v;
                    invalidate();
                    if (listener != null) {
                        listener.onValueChange(value);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onValueChangeFinished(value);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ring = Math.min(getWidth(), getHeight()) / 2f - valuePaint.getStrokeWidth();
        if (ring <= 0) {
            return;
        }
        float body = ring - 2 * valuePaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, body, bodyPaint);

        // Canvas angles start at 3 o'clock; the knob's -135 degrees is canvas 135
        arcRect.set(cx - ring, cy - ring, cx + ring, cy + ring);
        canvas.drawArc(arcRect, 135f, ARC, false, trackPaint);
        float angle = valueAngle();
        canvas.drawArc(arcRect, 135f, angle + ARC / 2, false, valuePaint);

        double rad = Math.toRadians(angle);
        float sin = (float) Math.sin(rad);
        float cos = (float) Math.cos(rad);
        canvas.drawLine(cx + sin * body * 0.35f, cy - cos * body * 0.35f,
                cx + sin * body * 0.85f, cy - cos * body * 0.85f, indicatorPaint);
    }

    public interface OnValueChangeListener {
        void onValueChange(int value);

        void onValueChangeFinished(int value);
    }
}
