/*
 * Application subclass that loads two bundled typefaces once in onCreate and exposes them through
 * static getters. It also keeps a stack of activities so the newest can be looked up or all can be
 * finished together. The stack changes only through addActivity and removeActivity. The font
 * getters return null until onCreate has run.
 */
package com.wellarix.soundboxblecontrol_android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Stack;

public class BaseApplication extends Application {

    @SuppressWarnings("unused")
	private static final String TAG = BaseApplication.class.getSimpleName();

    private static BaseApplication instance = null;


    private static Typeface regularFont;
    private static Typeface mediumFont;
    /**
     * Kept in insertion order; the last element counts as the top activity.
     */
    private Stack<Activity> activityStack = new Stack<>();

    private static void loadFonts(Context context) {
        AssetManager am = context.getAssets();
        regularFont=Typeface.createFromAsset(am, "font/PingFang_SC_Regular.ttf");
        mediumFont=Typeface.createFromAsset(am, "font/PingFang-Medium.ttf");
    }

    public static BaseApplication getInstance() {
        if(instance==null){
            instance = new BaseApplication();
        }
        return instance;
    }

    public static Typeface getRegularFont() {
        return regularFont;
    }

    public static Typeface getMediumFont() {
        return mediumFont;
    }


    public Activity getTopActivity(){
        if (activityStack.size() == 0)
            return null;
        return activityStack.lastElement();
    }

    /**
     * Duplicates are ignored, so an activity added again keeps its first position.
     */
    public void addActivity(Activity a)
    {
        if(activityStack == null)
        {
            activityStack = new Stack<>();
        }
        if(!activityStack.contains(a))
        {
            activityStack.add(a);
        }
    }

    /**
     * Finishes entries from oldest to newest, skipping nulls, then empties the stack, so
     * getTopActivity returns null afterwards.
     */
    public void finishAll()
    {
        int size = activityStack.size();
        for(int i = 0; i < size; i++)
        {
            if(activityStack.get(i) != null)
            {
                activityStack.get(i).finish();
            }
        }
        activityStack.clear();
    }

    public void removeActivity(Activity a)
    {
        if(activityStack == null)
        {
            activityStack = new Stack<>();
        }
        if(activityStack.contains(a))
        {
            activityStack.remove(a);
        }
    }

    /**
     * Fonts load here, before any activity of the process is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        loadFonts(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
