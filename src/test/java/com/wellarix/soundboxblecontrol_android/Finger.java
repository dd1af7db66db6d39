package com.wellarix.soundboxblecontrol_android;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

/**
 * A finger on the screen: each touch enters the window at a point given in a view's own
 * coordinates and goes down the view tree as the system delivers it.
 */
final class Finger {

    static void touch(View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    // Puts the finger down at one point and lifts it at another.
    static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    // Where a bar's thumb sits at this progress, along its track (the height of a vertical bar).
    static float at(ProgressBar bar, int progress, boolean vertical) {
        int length = vertical ? bar.getHeight() : bar.getWidth();
        float track = length - bar.getPaddingLeft() - bar.getPaddingRight();
        float along = bar.getPaddingLeft() + track * progress / bar.getMax();
        return vertical ? length - along : along;
    }

    // Drags a bar from its current place to this progress.
    static void slide(ProgressBar bar, int progress, boolean vertical) {
        float from = at(bar, bar.getProgress(), vertical);
        float to = at(bar, progress, vertical);
        float across = (vertical ? bar.getWidth() : bar.getHeight()) / 2f;
        if (vertical) {
            drag(bar, across, from, across, to);
        } else {
            drag(bar, from, across, to, across);
        }
    }

    // One touch on a horizontal bar where its thumb stands for this progress, sent to the bar
    // itself, so a point beside the track still reaches it.
    static void touchBar(SeekBar bar, int action, int progress) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at(bar, progress, false), bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }

    // Presses a horizontal bar's thumb at one progress and lets go there.
    static void press(SeekBar bar, int progress) {
        touchBar(bar, MotionEvent.ACTION_DOWN, progress);
        touchBar(bar, MotionEvent.ACTION_UP, progress);
    }
}
