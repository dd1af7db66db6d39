/*
 * A button that takes its typeface from fonts held by the application class. Bold maps to the
 * medium font and any other style to the regular one, so a new button starts with the regular
 * font.
 */
package com.wellarix.soundboxblecontrol_android.activity.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.wellarix.soundboxblecontrol_android.BaseApplication;

public class FontButton extends Button {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypefaceStyle(Typeface.NORMAL);
    }

    public void setTypefaceStyle(int typeface) {
        Typeface face = (typeface == Typeface.BOLD)
                ? BaseApplication.getMediumFont()
                : BaseApplication.getRegularFont();
        super.setTypeface(face);
    }
}
