/*
 * A single-screen activity: the start button gets focus when the screen is created. Its click
 * stores the flag, opens Live TV and finishes, so Back does not return here.
 */
package com.solrorio.tv.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.solrorio.tv.R;
import com.solrorio.tv.util.LaunchIntents;

/**
 * First run welcome: "Get started" marks the first boot as done ("pref_onbaording_is_first_boot",
 * the key BootCompletedTask reads) and opens Live TV.
 */
public class OnboardingActivity extends Activity {
    /**
     * Any reader of this flag must use exactly this key string.
     */
    public static final String PREF_FIRST_BOOT = "pref_onbaording_is_first_boot";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        Button start = findViewById(R.id.onboarding_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(OnboardingActivity.this).edit()
                        .putBoolean(PREF_FIRST_BOOT, false).apply();
                startActivity(LaunchIntents.START_INTENT);
                finish();
            }
        });
        // Requesting focus lets the remote's D-pad land on the button immediately.
        start.requestFocus();
    }
}
