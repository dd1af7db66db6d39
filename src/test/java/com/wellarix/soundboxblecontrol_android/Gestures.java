package com.wellarix.soundboxblecontrol_android;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * What a finger does on a seek bar: touches it at a progress.
 */
final class Gestures {

    private Gestures() {
    }

    /**
     * One touch event on the bar where the thumb stands for this progress; below min or above max
     * touches beside the track.
     */
    static void touch(SeekBar bar, int action, int progress) {
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + track * (progress - bar.getMin()) / (bar.getMax() - bar.getMin());
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Presses the thumb at one progress and lets go there.
     */
    static void drag(SeekBar bar, int progress) {
        touch(bar, MotionEvent.ACTION_DOWN, progress);
        touch(bar, MotionEvent.ACTION_UP, progress);
    }
}
