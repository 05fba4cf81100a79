/*
 * Static helpers over the app's default SharedPreferences. They turn the stored settings into a
 * session builder for the SDK, read display flags and brightness, persist the last endpoint and a
 * per-install identifier, launch the controller screen and request missing runtime permissions.
 * Each preference key comes from a string resource, and every default comes from resources, except
 * brightness, which defaults to "100". Numeric settings are read as strings and parsed with
 * Integer.valueOf, so a stored value that is not a number throws NumberFormatException to the
 * caller.
 */
package org.lorvetra.andy.joypad.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.lorvetra.andy.joypad.R;
import org.lorvetra.andy.joypad.activities.ControllerActivity;
import org.lorvetra.andy.sdk.session.Session;
import org.lorvetra.andy.sdk.session.SessionProfileBuilder;
import org.lorvetra.andy.sdk.session.helpers.Endpoint;

/* Class supports application preferences */
public class ConfigHelper {

	// Reads preferences and creates SessionBuilder
	public static SessionProfileBuilder makeSessionBuilderFromSettings(Context context){
		// Builds a new builder on every call from the current settings; nothing is cached between
		// calls.
		Resources resources = context.getResources();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SessionProfileBuilder sessionBuilder  = Session.getBuilder();

		// Enables audio stream
		if (sharedPreferences.getBoolean(resources.getString(R.string.audioEnabledPreference), resources.getBoolean(R.bool.defaultServiceEnabled))) {
			// Set AudioStreamer properties
			sessionBuilder.setAudioStreamFormat("aac_adts");
			// The stereo flag maps to a channel count: true gives 2 and false gives 1.
			sessionBuilder.setAudioChannels(sharedPreferences.getBoolean(resources.getString(R.string.audioStereoEnabledPreference), resources.getBoolean(R.bool.defaultAudioStereoEnabled)) ? 2 : 1);
			// Integer defaults are turned into strings with "" + so that they pass through the
			// same parse as stored values; for example, a default of 64000 is read back as "64000"
			// and becomes 64000.
			sessionBuilder.setAudioBitrate(Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.audioBitratePreference), "" + resources.getInteger(R.integer.defaultAudioBitrate))));
			sessionBuilder.setAudioFrequency(Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.audioFrequencyPreference), "" + resources.getInteger(R.integer.defaultAudioFrequency))));
			sessionBuilder.setAudioEnabled(true);
		}
		else {
			// When audio is off, no format, channel, bitrate or frequency value is set on the
			// builder.
			sessionBuilder.setAudioEnabled(false);
		}

		// Enables video stream
		if (sharedPreferences.getBoolean(resources.getString(R.string.videoEnabledPreference), resources.getBoolean(R.bool.defaultServiceEnabled))){
			// Set VideoStreamer properties
			sessionBuilder.setVideoStreamFormat(sharedPreferences.getString(resources.getString(R.string.videoFormatPreference), resources.getString(R.string.defaultVideoFormat)));
			sessionBuilder.setVideoBitrate(Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.videoBitratePreference), "" + resources.getInteger(R.integer.defaultVideoBitrate))));
			sessionBuilder.setVideoFps(Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.videoFPSPreference), "" + resources.getInteger(R.integer.defaultVideoFPS))));
			// Frame skipping has no default of its own and reuses the shared defaultServiceEnabled
			// flag.
			sessionBuilder.setVideoSkipFrames(sharedPreferences.getBoolean(resources.getString(R.string.videoRenderSkipPreference), resources.getBoolean(R.bool.defaultServiceEnabled)));
			// Width and height are set only when custom resolution is on; otherwise the builder
			// keeps whatever size it has by default.
			if (sharedPreferences.getBoolean(resources.getString(R.string.videoCustomResolutionEnabledPreference), resources.getBoolean(R.bool.defaultCustomResolutionEnabled)))
				sessionBuilder.setSize(Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.videoWidthPreference), "" + resources.getInteger(R.integer.defaultVideoWidth))), Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.videoHeightPreference), "" + resources.getInteger(R.integer.defaultVideoHeight))));
			sessionBuilder.setVideoEnabled(true);
		}
		else {
			sessionBuilder.setVideoEnabled(false);
		}

		// The touch, location and sensor flags are applied whether or not audio or video is
		// enabled.
		sessionBuilder.setTouchesEnabled(sharedPreferences.getBoolean(resources.getString(R.string.touchEnabledPreference), resources.getBoolean(R.bool.defaultServiceEnabled)));
		sessionBuilder.setLocationsEnabled(sharedPreferences.getBoolean(resources.getString(R.string.locationEnabledPreference), resources.getBoolean(R.bool.defaultServiceEnabled)));
		sessionBuilder.setSensorsEnabled(sharedPreferences.getBoolean(resources.getString(R.string.sensorsEnabledPreference), resources.getBoolean(R.bool.defaultServiceEnabled)));

		// A single high-water-mark setting feeds all four input services; for example, a stored
		// "100" sets each of them to 100L.
		Integer hwm = Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.hwmPreference), "" + resources.getInteger(R.integer.defaultValueHWM)));
		sessionBuilder.setKeyboardServiceHWM(hwm.longValue());
		sessionBuilder.setLocationServiceHWM(hwm.longValue());
		sessionBuilder.setSensorsServiceHWM(hwm.longValue());
		sessionBuilder.setTouchesServiceHWM(hwm.longValue());

		Integer keepAliveDelay = Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.keepAliveDelayPreference), "" + resources.getInteger(R.integer.defaultKeepAliveDelay)));
		// Delay and timeout are widened to long; their units are whatever the SDK builder expects.
		sessionBuilder.setKeepAliveDelay(keepAliveDelay.longValue());

		Integer keepAliveTimeout = Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.keepAliveMaxTimeoutPreference), "" + resources.getInteger(R.integer.defaultKeepAliveTimeOut)));
		sessionBuilder.setKeepAliveTimeout(keepAliveTimeout.longValue());

		Integer sensorsRefreshDelay = Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.sensorsRefreshDelayPreference), "" + resources.getInteger(R.integer.defaultValueSensorsRefreshDelay)));
		sessionBuilder.setSensorsRefreshDelay(sensorsRefreshDelay);

		return sessionBuilder;
	}

	/**
	 * getBoolean has a primitive default, so the Boolean returned here is never null.
	 */
	public static Boolean isToolbarEnabled(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean(
						context.getString(R.string.toolbarEnabledPreference),
						context.getResources().getBoolean(R.bool.defaultServiceEnabled)
				);
	}

	public static Boolean isKeepAliveInfoEnabled(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean(
						context.getString(R.string.showKeepAliveEnabledPreference),
						context.getResources().getBoolean(R.bool.defaultServiceEnabled)
				);
	}

	/**
	 * Stores the endpoint so that getLastEndpoint can restore it; apply writes to disk
	 * asynchronously, but later reads in this process already see the new values.
	 */
	public static void saveLastEndpoint(Context context, String ip, Integer port) {
		SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		sharedPreferencesEditor.putString(context.getString(R.string.urlPreference), ip);
		if(port == null) {
			// A null port removes the key rather than storing a value, so a later read falls back
			// to -1.
			sharedPreferencesEditor.remove(context.getString(R.string.portPreference));
		} else {
			sharedPreferencesEditor.putInt(context.getString(R.string.portPreference), port);
		}
		sharedPreferencesEditor.apply();
	}

	public static Endpoint getLastEndpoint(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Endpoint endpoint = null;
		try {
			// A missing address is passed as null and a missing port as -1; any
			// NullPointerException thrown while building the Endpoint is swallowed, so callers
			// must handle a null result.
			endpoint = new Endpoint(
					sharedPreferences.getString(context.getString(R.string.urlPreference), null),
					sharedPreferences.getInt(context.getString(R.string.portPreference), -1));
		} catch (NullPointerException ignored) {
		}
		return endpoint;
	}

	public static Float getScreenBrightness(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String brightnessPercent = sharedPreferences.getString(context.getString(R.string.brightnessPreference), "100");
		// The division is done in floating point, so "100" gives 1.0 and "33" gives 0.33.
		return Integer.valueOf(brightnessPercent).floatValue() / 100;
	}

	public static void connectToAndy(Context context, String ip, Integer port) {
		Intent controllerActivityIntent = new Intent(context, ControllerActivity.class);
		controllerActivityIntent.putExtra(context.getString(R.string.ip), ip);
		controllerActivityIntent.putExtra(context.getString(R.string.port), port);
		// This flag is needed when the context is not an Activity, for example an application
		// context; without it, startActivity would refuse to launch.
		controllerActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(controllerActivityIntent);
	}

	public static String getUniqueIdentifierOfDevice(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An identifier is generated once and stored, so every later call returns the same value
		// until the app's preferences are cleared.
		String uniqueID = sharedPreferences.getString(context.getString(R.string.uniqueIdentifier), null);
		if (uniqueID == null) {
			uniqueID = UUID.randomUUID().toString();
			sharedPreferences.edit().putString(context.getString(R.string.uniqueIdentifier), uniqueID).apply();
		}
		return uniqueID;
	}

	public static void checkPermissions(Activity activity) {
        List<String> notGrantedPermissions = new ArrayList<>();
        try {
            // The permission list is read from the app's own package, so it is whatever the
            // manifest requests.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            for(String currentPermission : requestedPermissions) {
                if (ContextCompat.checkSelfPermission(activity, currentPermission) != PackageManager.PERMISSION_GRANTED) {
                    notGrantedPermissions.add(currentPermission);
                }
            }
            // All missing permissions are asked for in one call with request code 0; the outcome
            // is delivered to the activity's onRequestPermissionsResult, not returned here.
            if(!notGrantedPermissions.isEmpty()) {
                String[] permissionsList = new String[notGrantedPermissions.size()];
                permissionsList = notGrantedPermissions.toArray(permissionsList);
                ActivityCompat.requestPermissions(activity, permissionsList, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package name is the app's own, so the checked exception is wrapped as an
            // unchecked IllegalStateException instead of being declared.
            throw new IllegalStateException("For some of reason activity package name is incorrect", e);
        }
	}
}
