// A small stand-in replacement for the swipe-list library's SwipeLayout, written from its one
// caller (DeviceListAdapter); only the members that caller uses.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The last child is the surface. A horizontal drag of the surface reveals the view given to
 * addDrag, which sits at that edge behind the surface.
 */
public class SwipeLayout extends FrameLayout {

    public enum Status {Open, Close, Middle}

    /**
     * Only Left and Right exist here; the library's DragEdge also has Top and Bottom.
     */
    public enum DragEdge {Left, Right}

    public interface OnRevealListener {
        void onReveal(View child, DragEdge edge, float fraction, int distance);
    }

    private final int touchSlop;
    private final SparseArray<List<OnRevealListener>> revealListeners = new SparseArray<List<OnRevealListener>>();
    private boolean swipeEnabled = true;
    private DragEdge dragEdge = DragEdge.Right;
    private View dragView;
    // How far the surface is moved off its place, 0 (closed) to the drag view's width (open)
    private int distance = 0;
    private float downX, downY;
    private int downDistance;
    private boolean dragging = false;
    private ValueAnimator animator;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void addDrag(DragEdge edge, View child) {
        dragEdge = edge;
        if (dragView != child) {
            dragView = child;
            requestLayout();
        }
        child.setVisibility(distance == 0 ? INVISIBLE : VISIBLE);
    }

    public void addRevealListener(int childId, OnRevealListener l) {
        List<OnRevealListener> list = revealListeners.get(childId);
        if (list == null) {
            list = new ArrayList<OnRevealListener>();
            revealListeners.put(childId, list);
        }
        list.add(l);
    }

    public Status getOpenStatus() {
        if (distance == 0) {
            return Status.Close;
        }
        return distance == paneWidth() ? Status.Open : Status.Middle;
    }

    public void close(boolean smooth) {
        moveTo(0, smooth);
    }

    private int paneWidth() {
        return dragView == null ? 0 : dragView.getMeasuredWidth();
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private void setDistance(int d) {
        if (d == distance) {
            return;
        }
        distance = d;
        View surface = surface();
        if (surface != null) {
            surface.setTranslationX(dragEdge == DragEdge.Right ? -d : d);
        }
        if (dragView != null) {
            dragView.setVisibility(d == 0 ? INVISIBLE : VISIBLE);
        }
        int width = paneWidth();
        float fraction = width == 0 ? 0f : d / (float) width;
        for (int i = 0; i < revealListeners.size(); i++) {
            View child = findViewById(revealListeners.keyAt(i));
            for (OnRevealListener l : revealListeners.valueAt(i)) {
                l.onReveal(child, dragEdge, fraction, d);
            }
        }
    }

    private void moveTo(int target, boolean smooth) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!smooth || target == distance) {
            setDistance(target);
            return;
        }
        animator = ValueAnimator.ofInt(distance, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setDistance((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The drag view sits at its edge, behind the surface
        if (dragView != null && dragView.getParent() == this) {
            int w = dragView.getMeasuredWidth();
            int x = dragEdge == DragEdge.Right ? right - left - w : 0;
            dragView.layout(x, dragView.getTop(), x + w, dragView.getBottom());
        }
    }

    // Starts a drag once the finger has moved mostly sideways past the touch slop
    private void checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            downDistance = distance;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || dragView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || dragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (dragging) {
                    float dx = ev.getX() - downX;
                    int d = downDistance + Math.round(dragEdge == DragEdge.Right ? -dx : dx);
                    setDistance(Math.max(0, Math.min(paneWidth(), d)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Past half way it opens fully, otherwise it closes
                    moveTo(distance * 2 > paneWidth() ? paneWidth() : 0, true);
                }
                break;
        }
        return true;
    }
}
