package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

/**
 * What a finger does on a screen: taps a view by its text, touches a seek bar at a progress.
 */
final class Gestures {

    private Gestures() {
    }

    /**
     * Taps the view showing this text (layouts give most buttons no id).
     */
    static void clickText(Activity activity, int textId) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textId));
        if (view == null) {
            fail("no view shows " + activity.getString(textId));
        }
        view.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isClickable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
     * A user's pause: the app's throttles and handlers both follow the looper's clock.
     */
    static void pause(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Presses the thumb at one progress and lets go there.
     */
    static void drag(SeekBar bar, int progress) {
        touch(bar, MotionEvent.ACTION_DOWN, progress);
        touch(bar, MotionEvent.ACTION_UP, progress);
    }
}
