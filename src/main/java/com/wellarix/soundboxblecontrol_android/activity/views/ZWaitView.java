/*
 * A waiting panel with a background, a centered message and a loading icon that stays hidden until
 * startLoading spins it; stopLoading stops and hides it again. The message text, color and size
 * come from XML attributes, and each falls back to a default. The two shorter constructors pass
 * through to the four-argument one, which reads the attributes and only then builds the child
 * views from them.
 */
package com.wellarix.soundboxblecontrol_android.activity.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellarix.soundboxblecontrol_android.R;

public class ZWaitView extends RelativeLayout {
    private static final String TAG = "ZWaitView";
    private Animation loadingAnimation;
    private ImageView loadingIcon;
    private TextView messageView;
    private String message = "搜索设备";
    /**
     * Opaque white, used when the attribute is absent.
     */
    private int textColor = 0XFFFFFFFF;
    /**
     * Holds dp until the constructor turns it into pixels.
     */
    private float textSize = 20.0f;

    public ZWaitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZWaitView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    @SuppressLint("NewApi")
    public ZWaitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ZWaitView);
        // An absent attribute keeps the default message.
        if (typedArray.hasValue(R.styleable.ZWaitView_waitText)) {
            message = typedArray.getString(R.styleable.ZWaitView_waitText);
        }
        textColor = typedArray.getColor(R.styleable.ZWaitView_waitTextColor, textColor);
        // In pixels; the default is 20 dp.
        textSize = typedArray.getDimension(R.styleable.ZWaitView_waitTextSize, textSize * getResources().getDisplayMetrics().density);
        typedArray.recycle();
        // Must run after the attributes are read, because it uses message, textSize and textColor.
        initViews();
    }

    private void initViews() {
        setBackgroundResource(R.drawable.wait_bg_w_9);
        // 显示加载中图标
        loadingIcon = new ImageView(getContext());
        loadingIcon.setImageResource(R.mipmap.wait_loading);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
           LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = 0;
        // These are raw pixels, not scaled by density, and they replace the WRAP_CONTENT size. The
        // icon sits at the left edge, centered vertically.
        layoutParams.width = 90;
        layoutParams.height = 90;
        addView(loadingIcon, layoutParams);
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the panel does not
        // shift when loading starts.
        loadingIcon.setVisibility(View.INVISIBLE);

        // 显示文字
        messageView = new TextView(getContext());
        messageView.setText(message);
        // textSize is already in pixels, so the pixel unit keeps it from being scaled a second
        // time.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        messageView.setTextColor(textColor);
        messageView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
           LayoutParams.WRAP_CONTENT);
        tvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(messageView, tvParams);
        messageView.setVisibility(View.VISIBLE);
    }

    public void startLoading() {
        // Each call loads a new animation and listener; the listener only logs the animation's
        // start, repeats and end.
        loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zwait_loading_anim);
        loadingAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Log.e(TAG, "onAnimationStart");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.e(TAG, "onAnimationRepeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e(TAG, "onAnimationEnd");
            }
        });

        loadingIcon.setVisibility(View.VISIBLE);
        loadingIcon.setFocusable(true);
        loadingIcon.requestFocus();
        loadingIcon.startAnimation(loadingAnimation);
    }

    public void stopLoading() {
        // Clearing the animation stops the spin before the icon is hidden, so a later startLoading
        // begins afresh.
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(View.INVISIBLE);
    }
}
