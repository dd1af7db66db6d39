package com.wellarix.soundboxblecontrol_android;

/**
 * The attribute arrays the custom views read, from res/values/attrs.xml.
 */
public class StyleableRefs {

    public static class Styleables {
        // index 0 colorPickerMode, 1 colorPickerRing
        public static final int[] ColorPickerView = R.styleable.ColorPickerView;
        // index 0 waitText, 1 waitTextColor, 2 waitTextSize
        public static final int[] ZWaitView = R.styleable.ZWaitView;
    }
}
