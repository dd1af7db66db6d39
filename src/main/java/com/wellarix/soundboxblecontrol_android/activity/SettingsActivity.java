/*
 * Builds the settings screen: the app version, links to the license and privacy pages, and a
 * location row that opens this app's page in system settings. The row's background shows whether
 * coarse location access is granted. The version is filled into text taken from the layout, which
 * acts as a format pattern. Because the row colour is recomputed in onResume, it reflects any
 * change the user made in system settings. From Android 12 (API S) the location container is
 * hidden.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wellarix.soundboxblecontrol_android.R;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    private TextView versionText;
    private ViewGroup locationAccessContainer;
    private ViewGroup locationSettingsLayout;
    private View legalView;
    private View privacyView;

    private void openAppSettings(View view) {
        // The package: URI opens the system details page for this app only.
        Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + this.getPackageName()));
        startActivity(intent);
    }

    private void openEula(View view) {
        // Passes the page address to WebViewActivity in the WEB_URL extra. openPrivacy does the
        // same with a different page.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("WEB_URL","http://www.vendor.example/doc/app_eula.html");
        startActivity(intent);
    }

    private void openPrivacy(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("WEB_URL","http://www.vendor.example/doc/app_privacy.html");
        startActivity(intent);
    }

    private void updateLocationPermissionView() {
        boolean hasLocationPermission = true;
        // Before API 23 permissions are granted at install, so the check keeps its initial true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasLocationPermission = (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }

        Log.d("SettingsActivity", "hasLocationPermission = " + hasLocationPermission);

        if (hasLocationPermission) {
            locationSettingsLayout.setBackgroundResource(R.color.app_settings_enabled_background_color);
        } else {
            locationSettingsLayout.setBackgroundResource(R.color.app_settings_disabled_background_color);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        versionText = findViewById(R.id.textViewAppVersion);
        // The layout's own text is the pattern, and the version string is its only argument.
        String version = String.format(Locale.getDefault(), versionText.getText().toString(),
                "1.0.70-release");
        versionText.setText(version);

        locationAccessContainer = findViewById(R.id.locationAccessContainer);

        locationSettingsLayout = findViewById(R.id.location_settings_layout);
        legalView = findViewById(R.id.legalView);
        privacyView = findViewById(R.id.privacy_view);

        legalView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openEula(v);
            }
        });

        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacy(view);
            }
        });

        locationSettingsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAppSettings(v);
            }
        });

        // Only the container is hidden. onResume still recolours the row inside it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            locationAccessContainer.setVisibility(View.GONE);
        }
    }

    // Also on the way back from the system settings, where the user may have granted access.
    @Override
    protected void onResume() {
        super.onResume();
        updateLocationPermissionView();
    }
}
