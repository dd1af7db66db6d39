/*
 * Drives the app's first screens through Robolectric and checks what each one shows, stores and
 * starts next. It covers the splash's timed hand-over, the agreement's agree and disagree paths
 * with the accepted version kept in default shared preferences, the legal pages opened in
 * WebViewActivity, and the settings screen's version text, location color and links. Each test
 * starts an activity through the base class helpers and runs the main looper with idle or idleFor
 * so posted work and activity starts take place. It then reads the outcome from Robolectric
 * shadows or the preferences.
 */
package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.wellarix.soundboxblecontrol_android.activity.AgreementActivity;
import com.wellarix.soundboxblecontrol_android.activity.MainActivity;
import com.wellarix.soundboxblecontrol_android.activity.SettingsActivity;
import com.wellarix.soundboxblecontrol_android.activity.SplashActivity;
import com.wellarix.soundboxblecontrol_android.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: splash, agreement, home screen, and the settings screen.
 */
public class StartTest extends AppTestBase {

    @Test
    public void splashHandsOverToAgreementAfterOneSecond() {
        SplashActivity splash = start(SplashActivity.class);
        // Idling 900 ms and then 200 more brackets the one-second delay: nothing may have been
        // started at 900 ms, and by 1100 ms the agreement screen must have been.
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
        // The read falls back to 0, so this passes only if agreeing wrote exactly 1060 under this
        // key.
        assertEquals(1060, PreferenceManager.getDefaultSharedPreferences(app).getInt("ACCEPTED_AGREEMENT_VERSION", 0));
        next(agreement, MainActivity.class);
        assertTrue(agreement.isFinishing());

        // A fresh agreement screen started after agreeing must start MainActivity on its own, with
        // no click. Its intent is read straight from the shadow.
        AgreementActivity again = start(AgreementActivity.class);
        idle();
        Intent skipped = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), skipped.getComponent().getClassName());
    }

    @Test
    public void disagreeAsksThenOkClosesWithoutStoringAndCancelStays() {
        AgreementActivity agreement = start(AgreementActivity.class);
        click(agreement, R.id.disagree_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button must only dismiss the dialog; idle lets any posted work run before
        // checking that the screen is still open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(!agreement.isFinishing());

        click(agreement, R.id.disagree_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(agreement.isFinishing());
        // The value 0 is also the fallback, so this holds only while the key was never written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("ACCEPTED_AGREEMENT_VERSION", 0));
        assertNull(shadowOf(agreement).getNextStartedActivity());
    }

    @Test
    public void agreementAndPrivacyButtonsOpenTheirPages() {
        AgreementActivity agreement = start(AgreementActivity.class);
        click(agreement, R.id.agreement_button);
        // next yields the WebViewActivity that was started, and its web view's last requested URL
        // is compared.
        assertEquals("http://www.vendor.example/doc/eula_220303.html", loadedUrl(next(agreement, WebViewActivity.class)));
        click(agreement, R.id.privacy_button);
        assertEquals("http://www.vendor.example/doc/privacy_220303.html", loadedUrl(next(agreement, WebViewActivity.class)));
    }

    @Test
    public void settingsShowVersionLocationStateAndOpenLegalPages() {
        SettingsActivity settings = start(SettingsActivity.class);
        assertEquals("Version 1.0.70-release", ((TextView) settings.findViewById(R.id.textViewAppVersion)).getText().toString());
        assertEquals(app.getColor(R.color.app_settings_enabled_background_color), locationColor(settings));
        // From API 31 the location row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.locationAccessContainer).getVisibility());
        click(settings, R.id.legalView);
        assertEquals("http://www.vendor.example/doc/app_eula.html", loadedUrl(next(settings, WebViewActivity.class)));
        click(settings, R.id.privacy_view);
        assertEquals("http://www.vendor.example/doc/app_privacy.html", loadedUrl(next(settings, WebViewActivity.class)));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The denied permission is checked on a newly started settings screen, not on the one
        // built above.
        assertEquals(app.getColor(R.color.app_settings_disabled_background_color), locationColor(start(SettingsActivity.class)));
    }

    private static int locationColor(SettingsActivity settings) {
        // The cast needs the row's background to be a ColorDrawable; any other drawable makes the
        // test throw ClassCastException.
        return ((ColorDrawable) settings.findViewById(R.id.location_settings_layout).getBackground()).getColor();
    }

    private static String loadedUrl(WebViewActivity page) {
        // Robolectric does not load pages, so the URL is read from the WebView shadow, which
        // records the last URL passed to loadUrl.
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
    }
}
