/*
 * Passes a single device string between the central AI:RID app and client apps, storing it under
 * one shared-preferences key in both apps. loadSharedPreferences reads the central app's
 * preferences through a package context, copies a hit into the calling app's own preferences and
 * otherwise falls back to that local copy. The intent path has two sides: loadFromIntent starts
 * the central app for a result and receiveIntent unpacks and stores the answer, while handleIntent
 * and sendIntent answer a request and finish the activity. register and unregister watch the
 * central app's preferences through a static map from each ConfigListener to its wrapper.
 */
package de.lanbera.airiddriverandroid.interapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**Fetch Configurations from the central AI:RID*/
public class AirIDConfig implements Parcelable {
    /**
     * Rebuilds an instance through the Parcel constructor, which reads back the single string
     * written by writeToParcel.
     */
    public static final Creator<AirIDConfig> CREATOR = new Creator<AirIDConfig>() {
        @Override
        public AirIDConfig createFromParcel(Parcel parcel) {
            return new AirIDConfig(parcel);
        }

        @Override
        public AirIDConfig[] newArray(int size) {
            return new AirIDConfig[size];
        }
    };
    private final static String TAG = AirIDConfig.class.getName();
    private static final String INTENT_ACTION = "de.lanbera.airid.central.GET_DEFAULT";
    private static final String INTENT_ACTION_RESULT = "de.lanbera.airid.central.GET_DEFAULT_RESULT";
    private static final String INTENT_TYPE = "device/airid";
    private static final String INTENT_EXTRA = "airid";
    /**
     * receiveIntent compares against this code to tell this result apart from other
     * startActivityForResult calls of the same activity.
     */
    private static final int INTENT_REQUEST_CODE = 1111638594;
    private static final String SHARED_NAMESPACE = "de.lanbera.airid.central";
    private static final String SHARED_CONFIGURATION = "AIRID_CENTRAL_CONFIGURATION";
    private static final String SHARED_PREFERENCE_DEVICE = "DEFAULT_AIRID_PREFERENCE";
    private final String device;
    /**
     * Keeps each wrapper reachable and lets unregister pass the exact object that was registered,
     * since a new wrapper would not match.
     */
    private static Map<ConfigListener, SharedPreferences.OnSharedPreferenceChangeListener> listeners = new HashMap<>();

    /**Create a config for the given device, null if no device is given*/
    public static AirIDConfig create(final String device) {
        if (device == null) {
            return null;
        }
        return new AirIDConfig(device);
    }

    /**Handle a config request intent from another app: answers without config if none is stored, else runs onHandled*/
    public static boolean handleIntent(final Activity activity, final Intent data, final Runnable onHandled) {
        // Only intents whose action and MIME type both match are claimed; for those true is
        // returned even when no config is stored.
        if (data != null && INTENT_ACTION.equals(data.getAction()) && INTENT_TYPE.equals(data.getType())) {
            AirIDConfig config = loadSharedPreferencesInternal(activity);
            if (config == null) {
                // Without a stored config the caller gets RESULT_OK with no extra, and sendIntent
                // finishes the activity.
                AirIDConfig.sendIntent(activity, false);
            }
            else {
                onHandled.run();
            }
            return true;
        }
        return false;
    }

    /**Check if AI:RID is availble to the current app to make a call to loadFromIntent(Activity) no dead call*/
    public static boolean isProviderAccessible(Activity activity) {
        try {
            // Succeeds only if the central package is installed and visible to this app; the
            // context itself is discarded.
            activity.createPackageContext(SHARED_NAMESPACE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // package not visible, still try the intent
            final Intent intent = new Intent(Intent.CATEGORY_DEFAULT);
            intent.setAction(INTENT_ACTION);
            intent.setType(INTENT_TYPE);
            // resolveActivity is null when no installed activity handles this action and type, so
            // a later loadFromIntent would start nothing.
            return intent.resolveActivity(activity.getPackageManager()) != null;
        }
    }

    /**Load the config from AI:RID Intent Manager
     * @return false if AI:RID could not be called*/
    public static boolean loadFromIntent(Activity activity) {
        final Intent intent = new Intent(Intent.CATEGORY_DEFAULT);
        intent.setAction(INTENT_ACTION);
        intent.setType(INTENT_TYPE);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // The result arrives in the activity's onActivityResult and should be passed to
            // receiveIntent.
            activity.startActivityForResult(intent, INTENT_REQUEST_CODE);
        }
        else {
            return false;
        }
        return true;
    }

    /**Load the config from AI:RID app shared preferences (fallback to local settings)*/
    public static AirIDConfig loadSharedPreferences(Context context) {
        // Debug logging is switched on lazily so the info lines below are written.
        if (!LogUtil.isLogEnabled) LogUtil.enableDebug(context);
        AirIDConfig airIDConfig = loadSharedPreferencesExternal(context);
        if (airIDConfig != null) {
            LogUtil.L.info(TAG, "AirIDConfig", "N/A", "N/A", "loadSharedPreferencesExternal OKAY");
            // A successful external read is mirrored locally so the fallback below still has a
            // value when the central app cannot be reached.
            AirIDConfig.saveSharedPreferencesInternal(context, airIDConfig);
            return airIDConfig;
        }
        LogUtil.L.info(TAG, "AirIDConfig", "N/A", "N/A", "loadSharedPreferencesExternal FAILED");
        // Returns null if nothing has ever been saved locally.
        return AirIDConfig.loadSharedPreferencesInternal(context);
    }

    /**Load the config from AIRID app shared preferences*/
    public static AirIDConfig loadSharedPreferencesExternal(Context context) {
        try {
            final Context external = context.createPackageContext(SHARED_NAMESPACE, 0);
            return loadSharedPreferencesFromContext(external);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static AirIDConfig loadSharedPreferencesFromContext(Context external) {
        final SharedPreferences preferences = external.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
        // The contains check makes a missing key return null instead of a config with a null
        // device.
        if (preferences.contains(SHARED_PREFERENCE_DEVICE)) return new AirIDConfig(preferences.getString(SHARED_PREFERENCE_DEVICE, null));
        return null;
    }

    /**Load the config from the AI:RID SDK own storage*/
    public static AirIDConfig loadSharedPreferencesInternal(Context context) {
        return loadSharedPreferencesFromContext(context);
    }


    /**On intent result (called inside onActivityResult), call this method to process the result*/
    public static AirIDConfig receiveIntent(Activity activity, int requestCode, int requestResultCode, Intent data) {
        // Each guard returns null: a foreign request code, no data, a non-OK result or a missing
        // extra.
        if (requestCode != INTENT_REQUEST_CODE) {
            return null;
        }
        if (data == null) {
            return null;
        }
        if (requestResultCode != Activity.RESULT_OK) {
            return null;
        } else {
            if (!data.hasExtra(INTENT_EXTRA)) return null;
            AirIDConfig parcelableExtra = data.getParcelableExtra(INTENT_EXTRA);
            // The received config replaces the local copy, so the next
            // loadSharedPreferencesInternal returns it.
            saveSharedPreferencesInternal(activity, parcelableExtra);
            return parcelableExtra;
        }
    }

    /**Register a new Listener to global AI:RID config changes*/
    public static boolean register(Context context, ConfigListener listener) {
        // A listener already in the map is refused with false; false is also returned when the
        // central package cannot be opened.
        if (listener == null || listeners.containsKey(listener)) return false;
        try {
            final Context external = context.createPackageContext(SHARED_NAMESPACE, 0);
            final SharedPreferences preferences = external.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
            listeners.put(listener, new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only changes to the device key reach the listener, which gets a fresh
                    // external load that can be null if the key was removed.
                    switch (key) {
                        case SHARED_PREFERENCE_DEVICE:
                            listener.onConfigChanged(loadSharedPreferencesExternal(context));
                            break;
                    }
                }
            });
            // Registers the wrapper just stored, so unregister can later hand the same instance
            // back.
            preferences.registerOnSharedPreferenceChangeListener(listeners.get(listener));
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**Remove the saved AI:RID preferences*/
    public static void removeSharedPreferencesInternal(final Context context) {
        // A null config makes saveSharedPreferencesInternal remove the device key.
        AirIDConfig.saveSharedPreferencesInternal(context, null);
    }

    /**Save the AI:RID preferences inside shared preferences*/
    public static void saveSharedPreferencesInternal(final Context context, final AirIDConfig config) {
        if (!LogUtil.isLogEnabled) LogUtil.enableDebug(context);
        // Writes to the calling app's own preferences file, which has the same name as the central
        // app's file.
        SharedPreferences.Editor preferences = context.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE).edit();
        if (config != null)  {
            preferences.putString(SHARED_PREFERENCE_DEVICE, config.getDevice());
            LogUtil.L.info(TAG, "AirIDConfig:saveSharedPreferencesInternal", "N/A", "N/A", "saveSharedPreferencesInternal");
        }
        else {
            preferences.remove(SHARED_PREFERENCE_DEVICE);
            LogUtil.L.info(TAG, "AirIDConfig:saveSharedPreferencesInternal", "N/A", "N/A", "removeSharedPreferencesInternal");
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        preferences.apply();
    }

    /**Send the intent back to the app, who requested the config*/
    public static void sendIntent(Activity activity, boolean sendConfig) {
        Intent returnIntent = new Intent(INTENT_ACTION_RESULT);
        // With sendConfig the extra comes from loadSharedPreferences, which may also refresh the
        // local copy; the result is RESULT_OK either way.
        if (sendConfig) returnIntent.putExtra(INTENT_EXTRA, AirIDConfig.loadSharedPreferences(activity));
        activity.setResult(Activity.RESULT_OK, returnIntent);
        // Finishing the activity returns control and the result to the app that asked.
        activity.finish();
    }

    /**Unregister a existing config change listener*/
    public static boolean unregister(Context context, ConfigListener listener) {
        if (listener == null || !listeners.containsKey(listener)) return false;
        try {
            final Context external = context.createPackageContext(SHARED_NAMESPACE, 0);
            final SharedPreferences preferences = external.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
            // remove hands back the wrapper that was registered; if createPackageContext throws
            // first, the map entry stays and false is returned.
            preferences.unregisterOnSharedPreferenceChangeListener(listeners.remove(listener));
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**Get the device saved inside the config*/
    public String getDevice() {
        return this.device;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the device is written; the Parcel constructor must read the same fields in the same
        // order.
        parcel.writeString(this.device);
    }

    /**Save the given device to this config*/
    private AirIDConfig (String device) {
        this.device = device;
    }

    private AirIDConfig(Parcel in) {
        this.device = in.readString();
    }

    /**Listener Definition for config changes*/
    public interface ConfigListener {
        /** Call on config changes*/
        void onConfigChanged(AirIDConfig config);
    }
}
