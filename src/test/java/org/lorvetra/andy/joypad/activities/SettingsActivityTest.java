/*
 * Sets values through SettingsActivity's preference objects, which store them, and checks what
 * ConfigHelper then builds from them. That covers both the session profile and the brightness and
 * toolbar of a ControllerActivity started afterwards. A new builder is made after each change
 * before its getters are checked.
 */
package org.lorvetra.andy.joypad.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.StandIn;
import org.lorvetra.andy.joypad.utils.ConfigHelper;
import org.lorvetra.andy.sdk.session.SessionProfileBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsReachTheSession() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SessionProfileBuilder defaults = ConfigHelper.makeSessionBuilderFromSettings(settings);
        // The defaults before anything is changed are media_codec video, two audio channels and no
        // width; with no width, ControllerActivity falls back to the display size.
        assertEquals("media_codec", defaults.getVideoStreamFormat());
        assertEquals(2, (int) defaults.getAudioChannels());
        assertNull(defaults.getWidth());

        ((ListPreference) settings.findPreference("videoFormat")).setValue("jpeg");
        ((CheckBoxPreference) settings.findPreference("audioStereoEnabled")).setChecked(false);
        ((EditTextPreference) settings.findPreference("hwm")).setText("7");
        ((EditTextPreference) settings.findPreference("videoWidth")).setText("640");
        ((EditTextPreference) settings.findPreference("videoHeight")).setText("480");
        SessionProfileBuilder builder = ConfigHelper.makeSessionBuilderFromSettings(settings);
        assertEquals("jpeg", builder.getVideoStreamFormat());
        assertEquals(1, (int) builder.getAudioChannels());
        // The single "hwm" value 7 reaches the HWM getters of all four services.
        assertEquals(7L, (long) builder.getTouchesServiceHWM());
        assertEquals(7L, (long) builder.getKeyboardServiceHWM());
        assertEquals(7L, (long) builder.getSensorsServiceHWM());
        assertEquals(7L, (long) builder.getLocationServiceHWM());
        // Width and height are set, but the custom resolution switch is still off, so no size
        // reaches the builder.
        assertNull(builder.getWidth());

        ((CheckBoxPreference) settings.findPreference("videoCustomResolutionEnabled")).setChecked(true);
        builder = ConfigHelper.makeSessionBuilderFromSettings(settings);
        // Once the switch is on, the stored 640 by 480 is used.
        assertEquals(640, (int) builder.getWidth());
        assertEquals(480, (int) builder.getHeight());

        ((EditTextPreference) settings.findPreference("videoFPS")).setText("fast");
        // A non-numeric fps makes the builder throw NumberFormatException; the empty catch is the
        // passing path.
        try {
            ConfigHelper.makeSessionBuilderFromSettings(settings);
            fail("a non-numeric fps was taken");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void brightnessAndToolbarReachTheControllerScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("brightness")).setText("40");
        ((CheckBoxPreference) settings.findPreference("toolbarEnabled")).setChecked(false);
        // freePort gives a port where nothing listens; only the window and action bar are checked,
        // not a connection.
        Intent intent = new Intent(settings, ControllerActivity.class).putExtra("ip", "127.0.0.1").putExtra("port", StandIn.freePort());
        ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class, intent).setup().get();
        // A brightness of "40" reaches the window as 0.4.
        assertEquals(0.4f, controller.getWindow().getAttributes().screenBrightness, 0.001f);
        // With toolbarEnabled off, the action bar is hidden.
        assertFalse(controller.getActionBar().isShowing());
    }
}
