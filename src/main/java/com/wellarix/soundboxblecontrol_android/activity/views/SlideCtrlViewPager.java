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
     * While slide is off the pager ignores touches, so swiping never changes pages and its
     * children get every touch. With slide on, it swipes as a ViewPager does.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return slideEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return slideEnabled && super.onTouchEvent(ev);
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
