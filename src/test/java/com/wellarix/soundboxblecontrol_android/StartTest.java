package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.wellarix.soundboxblecontrol_android.activity.AgreementActivity;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.soundboxblecontrol_android.activity.SplashActivity;

import org.junit.Test;

/**
 * The start: splash, agreement, home screen.
 */
public class StartTest extends AppTestBase {

    @Test
    public void splashHandsOverToAgreementAfterOneSecond() {
        SplashActivity splash = start(SplashActivity.class);
        idleFor(900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleFor(200);
        next(splash, AgreementActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void agreeStoresVersionAndOpensHome() {
        AgreementActivity agreement = start(AgreementActivity.class);
        click(agreement, R.id.agree_button);
        idle();
        assertEquals(1060, PreferenceManager.getDefaultSharedPreferences(app).getInt("ACCEPTED_AGREEMENT_VERSION", 0));
        next(agreement, MainActivity.class);
        assertTrue(agreement.isFinishing());

        AgreementActivity again = start(AgreementActivity.class);
        idle();
        Intent skipped = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), skipped.getComponent().getClassName());
    }
}
