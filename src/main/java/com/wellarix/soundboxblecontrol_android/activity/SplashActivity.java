/*
 * Holds the launch screen for one second, then opens AgreementActivity and finishes itself with a
 * fade transition. The delayed start is posted to a handler on the main looper and is removed in
 * onDestroy. The back key is swallowed during the wait.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.wellarix.soundboxblecontrol_android.R;

/***
 * 启动页，停留1s，进入协议页
 */
public class SplashActivity extends Activity {

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable delayedStartTask = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, AgreementActivity.class));
            // Finishing after starting the next screen means back from there does not return to
            // the splash.
            finish();
            overridePendingTransition(R.anim.main_fade_in, R.anim.splash_fade_out);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);
        handler.postDelayed(delayedStartTask, 1000);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending task means a splash destroyed within the second never launches
        // AgreementActivity.
        if (handler != null && delayedStartTask != null) {
            handler.removeCallbacks(delayedStartTask);
        }
        handler = null;
        delayedStartTask = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user from leaving during the delay.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
