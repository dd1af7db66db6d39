/*
 * A text view that always shows the application's medium font. setTypefaceStyle applies that font
 * whatever style it is passed, including the normal style set at construction.
 */
package com.wellarix.soundboxblecontrol_android.activity.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.wellarix.soundboxblecontrol_android.BaseApplication;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypefaceStyle(Typeface.NORMAL);
    }

    public void setTypefaceStyle(int typeface) {
        Typeface face = BaseApplication.getMediumFont();
        super.setTypeface(face);
    }
}
