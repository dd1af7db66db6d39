package com.wellarix.soundboxblecontrol_android.activity.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A relative layout with a 1:1 aspect ratio.
 */
public class SquareContainer extends RelativeLayout {

    private static final String TAG = "SquareContainer";

    int cachedWidth = 0, cachedHeight = 0;

    public SquareContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions receive the same spec, so width and height come out equal.
        int size = MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec)
                ? heightMeasureSpec : widthMeasureSpec;
        // Use the spec of the smaller size for both width and height.
        super.onMeasure(size, size);
    }
}
