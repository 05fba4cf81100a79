/*
 * Inflates the preferences resource into this screen; SettingsActivityTest shows its values
 * reaching session profiles and ControllerActivity's window.
 */
package org.lorvetra.andy.joypad.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.lorvetra.andy.joypad.R;

/**
 * Sets the preferences that ConfigHelper reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
