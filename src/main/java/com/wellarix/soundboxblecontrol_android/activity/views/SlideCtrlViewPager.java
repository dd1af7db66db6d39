package com.wellarix.soundboxblecontrol_android.activity.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SlideCtrlViewPager extends ViewPager {

    private boolean slideEnabled = false;
    private boolean smoothScroll = false;

    public SlideCtrlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlide(boolean slide) {
        slideEnabled = slide;
    }

    /**
     * Neither touch method calls super, so swiping never changes pages. Enabling slide only makes
     * the pager consume touches instead of its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return slideEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return slideEnabled;
    }

    /**
     * The single-argument call uses the smoothScroll flag, which is false by default, so page
     * changes jump.
     */
    @Override
    public void setCurrentItem(int position) {
        super.setCurrentItem(position, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }
}
