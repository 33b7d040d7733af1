/*
 * Shows the preferences of the settings XML resource, which the framework keeps in the app's
 * default shared preferences.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/* settings screen, opened from the player's options menu */
public class SettingsActivity extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
