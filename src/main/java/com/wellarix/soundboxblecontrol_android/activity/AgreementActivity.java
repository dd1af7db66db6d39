/*
 * Shows the agreement screen and moves on to MainActivity once the user has accepted. On creation
 * it reads the accepted version from the default SharedPreferences and, when that value is at
 * least 1060, posts a runnable that opens MainActivity and finishes this screen. Agreeing stores
 * 1060 and takes the same route with a fade transition. Disagreeing asks for confirmation and then
 * finishes. The two link buttons open WebViewActivity with a page address in the WEB_URL extra.
 * All navigation to MainActivity goes through the main-thread handler.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.wellarix.soundboxblecontrol_android.R;

public class AgreementActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView alertTextView;

    private AppCompatButton disagreeButton;
    private AppCompatButton agreeButton;
    private AppCompatButton agreementButton;
    private AppCompatButton privacyButton;

    /**
     * Bound to the main looper, so posted runnables run only after the current callback, such as
     * onCreate, has returned.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable toMainRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(AgreementActivity.this, MainActivity.class));
            finish();
        }
    };

    private Runnable toMainWithAnimRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(AgreementActivity.this, MainActivity.class));
            finish();
            // Called after startActivity and finish so that the given animations apply to this
            // screen switch.
            overridePendingTransition(R.anim.main_fade_in, R.anim.splash_fade_out);
        }
    };

    /**
     * Example: with nothing stored the value is 0, 1060 > 0 makes isFirstLaunch true and the
     * screen stays. A stored 1060, or any higher value, makes it false and MainActivity opens.
     */
    private void goToMainIfAccepted() {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int agreedApp = appPrefs.getInt("ACCEPTED_AGREEMENT_VERSION", 0);

        boolean isFirstLaunch = 1060 > agreedApp;

        if (!isFirstLaunch) {
            handler.post(toMainRunnable);
        }
    }

    private void openUserAgreement() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("WEB_URL", "http://www.vendor.example/doc/eula_220303.html");
        startActivity(intent);
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("WEB_URL", "http://www.vendor.example/doc/privacy_220303.html");
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == disagreeButton.getId()) {
            // The dialog can't be dismissed with back or an outside touch. Cancel only closes it
            // and OK finishes the activity.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.disagree_and_exit)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AgreementActivity.this.finish();
                        }
                    })
                    .show();
        } else if (id == agreeButton.getId()) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later goToMainIfAccepted check already sees 1060.
            appPrefs.edit()
                    .putInt("ACCEPTED_AGREEMENT_VERSION", 1060)
                    .apply();
            handler.post(toMainWithAnimRunnable);
        } else if (id == agreementButton.getId()) {
            openUserAgreement();
        } else if (id == privacyButton.getId()) {
            openPrivacyPolicy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        alertTextView = (TextView) findViewById(R.id.alert_text_view);
        disagreeButton = (AppCompatButton) findViewById(R.id.disagree_button);
        disagreeButton.setOnClickListener(this);
        agreeButton = (AppCompatButton) findViewById(R.id.agree_button);
        agreeButton.setOnClickListener(this);
        agreementButton = (AppCompatButton) findViewById(R.id.agreement_button);
        agreementButton.setOnClickListener(this);
        privacyButton = (AppCompatButton) findViewById(R.id.privacy_button);
        privacyButton.setOnClickListener(this);

        // Runs after every button is bound; if acceptance is already stored, the screen closes
        // right after creation without any input from the user.
        goToMainIfAccepted();
    }
}
