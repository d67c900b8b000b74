package com.talsaza.internetconnectionalert;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.MenuItem;

import java.io.File;

/**
 * A preference activity that presents the application settings.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    private final static String TAG = SettingsActivity.class.getSimpleName();

    /**
     * True if a preference is being clicked.
     * Used, for example, to save ringtone settings for notifications
     * only if it is changed, because the ringtone picker is always called
     * from the Settings and onPreferenceChange always has the last chosen ringtone.
     */
    private boolean ringtonePrefClicked = false;

    /**
     * True if WeakWiFiRetries property is being clicked.
     */
    private boolean weakWiFiRetriesClicked = false;

    /**
     * CheckBox for choosing 'Alert for lost WiFi'.
     * When 'Weak WiFi' is enabled, 'Alert for lost WiFi' will be disabled
     */
    private CheckBoxPreference alertForLostWiFi;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            Boolean bValue = null;
            String stringValue = null;

            if (value instanceof Boolean) {
                bValue = (Boolean) value;
            } else if (value instanceof String) {
                stringValue = value.toString();
            }

            if (preference instanceof ListPreference) {     // Preference "Check Internet connection every"
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
                if (preference.getKey().equals(getString(R.string.key_testing_interval))) {
                    GlobalApp.setTestInterval(stringValue);
                    GlobalApp.preferencesSave(getString(R.string.key_testing_interval), stringValue);
                    GlobalApp.warningMessageShortTestInterval(SettingsActivity.this, GlobalApp.isSchedulerEnabled());
                } else if (preference.getKey().equals(getString(R.string.key_url_timeouts))) {
                    GlobalApp.setUrlConnectReadTimeouts(stringValue);
                    GlobalApp.preferencesSave(getString(R.string.key_url_timeouts), stringValue);
                }

            } else if (preference instanceof RingtonePreference) {      // Preferences 'Found/Lost internet sounds'
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {       // Empty value sets to 'Silent' in summary
                    // Empty values correspond to 'silent (no ringtone)'.
                    preference.setSummary(R.string.pref_ringtone_silent);

                    // Update global variable for sound and save
                    if (isRingtonePrefClicked()) {      // Update only if user changed preference
                        setRingtonePrefClicked(false);
                        if (preference.getKey().equals(getString(R.string.key_notifications_ringtone_found))) {
                            GlobalApp.setRingtoneFound(stringValue);
                        } else if (preference.getKey().equals(getString(R.string.key_notifications_ringtone_lost))) {
                            GlobalApp.setRingtoneLost(stringValue);
                        }
                        GlobalApp.preferencesSaveRingtones();
                    }

                } else {
                    // Set the summary to reflect the user chosen ringtone's display name.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));
                    if (ringtone == null) {
                        // Show the "choose ringtone" summary if there was a lookup error.
                        preference.setSummary(R.string.summary_choose_ringtone_found);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);

                        // Update global variable for sound and save
                        if (isRingtonePrefClicked()) {      // Update only if user changed preference
                            setRingtonePrefClicked(false);
                            if (preference.getKey().equals(getString(R.string.key_notifications_ringtone_found))) {
                                GlobalApp.setRingtoneFound(stringValue);
                            } else if (preference.getKey().equals(getString(R.string.key_notifications_ringtone_lost))) {
                                GlobalApp.setRingtoneLost(stringValue);
                            }
                            GlobalApp.preferencesSaveRingtones();

                            // Test if channels for lost/found notifications are enabled to set sound
                            GlobalApp app = (GlobalApp) getApplication();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (app.isNotificationChannelEnabled(SettingsActivity.this, getString(R.string.CHANNEL_ID_FOUND))
                                        && app.isNotificationChannelEnabled(SettingsActivity.this, getString(R.string.CHANNEL_ID_LOST))) {
                                    GlobalApp.postToast(GlobalApp.getAppContext(), "Alert settings not updated! You must update notifications settings using the Android \"Settings --> Apps & Notifications\".");
                                    GlobalApp.playAlarm(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                }
                            }
                        }
                    }
                }
            } else if (preference instanceof EditTextPreference) {      // Preferences 'Connection URL' ...
                if (preference.getKey().equals(getString(R.string.key_connection_url))) {
                    preference.setSummary(stringValue);
                    GlobalApp.setConnectionURL(stringValue);    // Update Global URL
                }

            } else if (preference instanceof CheckBoxPreference) {      // Checkbox preferences ('Dark theme', 'CPU always on', ...)
                if (preference.getKey().equals(getString(R.string.key_dark_theme_enabled))) {
                    setDarkTheme(bValue, preference);
                } else if (preference.getKey().equals(getString(R.string.key_alert_for_lost_wifi))) {
                    GlobalApp.setAlertForLostWiFi(bValue);
                } else if (preference.getKey().equals(getString(R.string.key_cpu_always_on))) {
                    GlobalApp.setSchedulerAlarmBasedTiming(!bValue);
                } else if (preference.getKey().equals(getString(R.string.key_weak_wifi_retries))) {
                    GlobalApp.setWeakWiFiRetries(bValue);
                    if (bValue) {   // When 'Weak WiFi enabled' 'Locally connected?' should be disabled
                        GlobalApp.setAlertForLostWiFi(false);
                        alertForLostWiFi.setChecked(false);
                    }
                }
            } else if (preference instanceof SwitchPreference) {      // Preferences 'Enable local notification' and 'Vibrate'
                if (preference.getKey().equals(getString(R.string.key_notifications_enable))) {
                    GlobalApp.setNotificationsEnabled(bValue);
                } else if (preference.getKey().equals(GlobalApp.getAppContext().getString(R.string.key_vibrate))) {
                    GlobalApp.setVibrateEnabled(bValue);
                }
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GlobalApp.setDarkThemeStateInitialized(this.getClass().getSimpleName());
        if (GlobalApp.isDarkTheme()) setTheme(R.style.AppTheme_Dark);   // This must be BEFORE super.onCreate

        // "true": Enable the Up button for in-app navigation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // List of preferences (resource /res/xml/pref_main.xml)
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MainPreferenceFragment()).commit();
        super.onCreate(savedInstanceState);
        GlobalApp.logI(GlobalApp.getLogTag(), "SettingsActivity - onCreate()");
    }

    /* onResume() is needed because when SettingsActivity is opened again after a channel importance change,
     * SettingsActivity does not get onCreate()
     */
    @Override
    protected void onResume() {
        boolean channelNeedToBeUpdated = ((GlobalApp)getApplication()).updateNotificationChannels();
        if (channelNeedToBeUpdated) {   // If notification importance is changed (enabled/disabled), restart settings to show this
            Intent i = getIntent();
            finish();
            startActivity(i);
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {      // Back button. Get back to MainActivity
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isRingtonePrefClicked() {
        return ringtonePrefClicked;
    }
    public void setRingtonePrefClicked(boolean ringtonePrefClicked) {
        this.ringtonePrefClicked = ringtonePrefClicked;
    }

    public boolean isWeakWiFiRetriesClicked() {
        return weakWiFiRetriesClicked;
    }
    public void setWeakWiFiRetriesClicked(boolean weakWiFiRetriesClicked) {
        this.weakWiFiRetriesClicked = weakWiFiRetriesClicked;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private void bindPreferenceSummaryToValue(Preference preference, boolean isBooleanValue) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        if (isBooleanValue) {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(GlobalApp.getAppContext())
                            .getBoolean(preference.getKey(), false));
        } else {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(GlobalApp.getAppContext())
                            .getString(preference.getKey(), ""));
        }
    }

    /**
     * Exports log file
     */
    public static void exportLogFile(Context context) {
        // Create report email message with WiFi device and application information
        String messageText = null;
        try {
            String szVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            messageText = "\n\n-----------------------------\n" + "Device information:\n"
                    + " WiFi Network: " + GlobalApp.getWiFiInfo()[0] + "\n"
                    + " Device OS: Android \n"
                    + " Device OS version: " + Build.VERSION.RELEASE + "\n "
                    + GlobalApp.getApplicationName() + " app version: " + szVersionName + "\n"
                    + " Device Brand: " + Build.BRAND + "\n"
                    + " Device Model: " + Build.MODEL + "\n"
                    + " Device Manufacturer: " + Build.MANUFACTURER;

        } catch (PackageManager.NameNotFoundException e) {
            GlobalApp.postToast(GlobalApp.getAppContext(), "Error getting PackageName.");
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Internet Connection Alert log file");
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageText);
        // Attach log file
        String logFileName = GlobalApp.getLogFileExternalFolderPath(GlobalApp.getAppContext().getString(R.string.log_file_name));

        File file = new File(logFileName);
        if (file.exists() && file.canRead()) {
            Uri ur = FileProvider.getUriForFile(context, "com.talsaza.internetconnectionalert.provider", file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, ur);
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.choose_email_client)));
        } else {
            GlobalApp.postToast(GlobalApp.getAppContext(), "Log file not created.\n(permissions not set?)");       // Inform user
        }
    }

    /**
     * Sets app theme
     */
    public void setDarkTheme(boolean bState, Preference preference) {
        GlobalApp.setDarkTheme(bState);
        if (GlobalApp.isDarkThemeStateChanged(this.getClass().getSimpleName())) {    // Restart only if the setting was changed, not on the initial binding
            GlobalApp.setDarkThemeStateChanged(this.getClass().getSimpleName(), false);
            Intent i = getIntent();
            finish();
            startActivity(i);
        }
    }



    /**
     * This fragment shows main preferences only.
     */
    public static class MainPreferenceFragment extends PreferenceFragment {

        SettingsActivity parentActivity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            parentActivity = (SettingsActivity) getActivity();
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_main);

            parentActivity.alertForLostWiFi = (CheckBoxPreference) findPreference(getString(R.string.key_alert_for_lost_wifi));

            // bindPreferenceSummaryToValue is used for updating the preference summary values when the user changes its value

            // Binding Connection URL
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_connection_url)), false);
            // Binding Enable Dark Theme, true indicates Boolean preference
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_dark_theme_enabled)), true);
            // Binding Alert for lost WiFi connection
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_alert_for_lost_wifi)), true);
            // Binding CPU always on
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_cpu_always_on)), true);
            // Binding Weak WiFi retries
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_weak_wifi_retries)), true);
            // Binding Enable local system notification - true indicates Boolean preference
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_notifications_enable)), true);
            // Binding for Vibrate
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_vibrate)), true);


            // Binding Testing interval for ListPreference
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_testing_interval)), false);
            // Binding URL timeouts for ListPreference
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_url_timeouts)), false);
            // Binding Notifications ringtones for RingtonePreference
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_notifications_ringtone_found)), false);
            parentActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.key_notifications_ringtone_lost)), false);

            // Vibrate preferences
            findPreference(getString(R.string.key_vibrate)).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Test if channels for lost/found notifications are enabled for vibration
                            GlobalApp app = (GlobalApp) parentActivity.getApplication();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (app.isNotificationChannelEnabled(parentActivity, getString(R.string.CHANNEL_ID_FOUND))
                                        && app.isNotificationChannelEnabled(parentActivity, getString(R.string.CHANNEL_ID_LOST))) {
                                    GlobalApp.postToast(GlobalApp.getAppContext(), "Alert setting not updated! You must update notifications settings using the Android \"Settings --> Apps & Notifications\".");
                                    GlobalApp.playAlarm(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                }
                            }
                            return true;
                        }
                    });

            // Ringtone preferences
            // Click on "Ringtone for Internet Found event" preference. Used to set sound only in case some value is changed.
            findPreference(getString(R.string.key_notifications_ringtone_found)).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {   // Used to set sound only in case some value is changed
                            parentActivity.setRingtonePrefClicked(true);
                            return true;
                        }
                    });
            // Click on "Ringtone for Internet Lost event" preference. Used to set sound only in case some value is changed.
            findPreference(getString(R.string.key_notifications_ringtone_lost)).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {   // Used to set sound only in case some value is changed
                            parentActivity.setRingtonePrefClicked(true);
                            return true;
                        }
                    });


            // Help preferences
            findPreference(getString(R.string.key_export_log_file)).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {   // Send the log file by email
                            exportLogFile(getActivity());
                            return true;
                        }
                    });
            findPreference(getString(R.string.key_version)).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {   // Show dialog with application version
                            GlobalApp.showDialog(getActivity(), "Version " + getString(R.string.app_version), getString(R.string.summary_version));
                            return true;
                        }
                    });
            findPreference(getString(R.string.key_help_file)).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            if (GlobalApp.isDarkTheme()) {
                                new OpenLocalPDF(parentActivity, "ica_help_dark").execute();  // User manual in PDF format
                            } else {
                                new OpenLocalPDF(parentActivity, "ica_help").execute();     // User manual in PDF format
                            }
                            return true;
                        }
                    });
            findPreference(getString(R.string.key_last_event_timestamp_reset)).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            if (GlobalApp.isSchedulerEnabled()) {   // connection test runs so not able to reset timestamp
                                GlobalApp.showDialog(getActivity(), "Reset elapsed-time timestamp", "\"Elapsed Time\" timestamp cannot be reset while the connection test is running. Please cancel the test, reset the timestamp, then restart the testing.");
                            } else {
                                GlobalApp.setLastEventTimestampReset(true);
                                GlobalApp.postToast(parentActivity, "\"Last Event\" timestamp is reset to NOW");
                            }
                            return true;
                        }
                    });
        }
    }
}
