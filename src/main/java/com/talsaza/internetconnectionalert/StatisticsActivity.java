/*
 * Main screen of the connection alert app, and the place where the connection test timer is
 * started and cancelled from the options menu. onCreate loads preferences and theme state through
 * GlobalApp, builds the UI, installs a static Handler so other code can ask for a status snackbar,
 * and then starts a permission chain of storage first, then fine location. Location updates are
 * requested in onResume and removed in onPause, and the result is only logged. Notification tones
 * are chosen in two steps through the system ringtone picker, FOUND then LOST, and then turned
 * into Android O notification channels.
 */
package com.talsaza.internetconnectionalert;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class StatisticsActivity extends AppCompatActivity implements LocationListener {

    // Purpose of code: displays the main screen with a message to press the FAB to test connection status.
    //                  Also provides access to the Settings Activity and To start the/ Cancel the connect test timer.

    public EditText textData;
    /**
     * Read by the cancel action as a timestamp string; its elapsed value is the start of the
     * measured span.
     */
    public EditText textData1;
    /**
     * Second timestamp string; the cancel action subtracts the first timestamp's value from this
     * one's.
     */
    public EditText textData2;


    /**
     * Static copy of the application object, set in onCreate so code that has no Context can reach
     * it.
     */
    public static GlobalApp mApp ;
    /**
     * Replaced by each onCreate. The no-argument Handler binds to the creating thread's Looper,
     * here the main thread, so posted messages run where views may be touched.
     */
    public static Handler MSG_HANDLER;

    /**
     * Request code for the FOUND tone picker. onActivityResult uses it to move on to the LOST
     * picker.
     */
    public final int REQUEST_CODE_SOUND_FOUND = 3;
    /**
     * Request code for the LOST tone picker; its result finishes the tone setup.
     */
    public final int REQUEST_CODE_SOUND_LOST = 4;


    /**
     * The three permission request codes route each answer to its own branch in
     * onRequestPermissionsResult.
     */
    public final int MY_PERMISSIONS_REQUEST_WIFI_STATE = 22;
    public final int MY_PERMISSIONS_REQUEST_ACCESS_STORAGE = 23;
    public final static int MY_PERMISSIONS_REQUEST_LOCATION = 29;

    /**
     * Starts the repeating connection test from start_action and stops it from cancel_action.
     */
    ICAlertAlarmReceiver alarm = new ICAlertAlarmReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Theme state and preferences are loaded before anything reads them, because isDarkTheme
        // just below depends on them.
        GlobalApp.setDarkThemeStateInitialized(this.getClass().getSimpleName());
        GlobalApp.preferencesLoadAll(this);

        GlobalApp.preferencesLoadTimestamp();

        ((GlobalApp) this.getApplication()).updateNotificationChannels();

        if (GlobalApp.isDarkTheme()){
            // The theme must be set before setContentView, or the layout inflates with the default
            // theme.
            setTheme(R.style.AppTheme_Dark_NoActionBar);
            // Clears this screen's changed flag, since this instance already uses the current
            // theme; otherwise onResume would restart it again.
            GlobalApp.setDarkThemeStateChanged(this.getClass().getSimpleName(), false);
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        super.onCreate(savedInstanceState);

        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the current status on demand; the same method runs when a
                // MSG_DISPLAY_SNACKBAR message arrives.
                buildSnackbarConnectionStatus(view);
            }

        });

        MSG_HANDLER = new Handler() {
            public void handleMessage(Message msg) {
                // Only MSG_DISPLAY_SNACKBAR triggers a status snackbar; every other message is ignored.
                if (msg.what == GlobalApp.MSG_DISPLAY_SNACKBAR) {
                    // A snackbar needs a view to anchor on. When no view has focus,
                    // getCurrentFocus returns null and the message is dropped without a snackbar.
                    final View view = StatisticsActivity.this.getWindow().getCurrentFocus();
                    if (view != null) {
                        buildSnackbarConnectionStatus(view);
                    }
                }
            }
        };

        textData = findViewById(R.id.editTextSampleData);
        textData1 = findViewById(R.id.editTextTimeStamp);
        textData2 = findViewById(R.id.editTextTimeStamp2);

        mApp = (GlobalApp) this.getApplication();
        // Must follow the cast above, since mApp is null until then.
        mApp.onInitializeApp(getPackageManager());

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // An empty Criteria with enabledOnly false picks a provider even if it is switched off.
        // onResume and the location grant branch use the provider stored here.
        provider = locationManager.getBestProvider(new Criteria(), false);

        // Begins the permission chain: storage, then location, as described in
        // requestStoragePermissions.
        requestStoragePermissions();

        GlobalApp.logI(GlobalApp.getLogTag(), "StatisticsActivity - onCreate()");
    }

    @Override
    protected void onResume() {


        GlobalApp.setMainActivityPaused(false);
        // When the theme was changed elsewhere, this screen restarts itself so that onCreate of
        // the new instance applies it. The flag is cleared first so the new instance does not
        // restart again.
        if(GlobalApp.isDarkThemeStateChanged(this.getClass().getSimpleName())){
            GlobalApp.setDarkThemeStateChanged(this.getClass().getSimpleName(), false);

            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }

        ((GlobalApp) this.getApplication()).updateNotificationChannels();

        // Location updates run only while this screen is shown; onPause removes them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Asks for an update at most every 400 ms and only after a move of at least 1 metre.
            locationManager.requestLocationUpdates(provider, 400, 1, this);
        }

        super.onResume();
    }

    @Override
    protected void onPause(){

        GlobalApp.setMainActivityPaused(true);
        // Pairs with the request in onResume, so no location callbacks arrive while the screen is
        // hidden.
        locationManager.removeUpdates(this);
        // Saves the timestamp that onCreate reloads with preferencesLoadTimestamp.
        GlobalApp.preferencesSaveTimestamp();

        GlobalApp.logI(GlobalApp.getLogTag(), "StatisticsActivity paused.");

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Local copy that shadows the static mApp field; both refer to the same application
        // object.
        GlobalApp mApp = (GlobalApp) this.getApplication();

        switch (item.getItemId()) {
            case R.id.action_prefs:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.start_action:{
                boolean canContinue = true;

                // If both channels are enabled the start goes ahead directly. If either is not,
                // both tones must be known so the channels can be rebuilt; with a missing tone a
                // dialog is shown and the timer is not started.
                if(!mApp.isNotificationChannelEnabled(this,getString(R.string.CHANNEL_ID_FOUND)) ||
                        !mApp.isNotificationChannelEnabled(this,getString(R.string.CHANNEL_ID_LOST))){
                    if(GlobalApp.getRingtoneLost() == null || GlobalApp.getRingtoneFound() == null ){
                        canContinue = false;
                        GlobalApp.showDialog(this,"Notification Alerts Not Set","Please setup the 2 notification alerts in the Settings menu. Also enable or disable notifications vibrations.");
                    } else {
                        createNotificationChannels();
                    }
                }


                if(canContinue) {
                    // Resets the test state so the first run of the timer is treated as a fresh
                    // first attempt.
                    GlobalApp.setFirstStatusTest(true);
                    GlobalApp.setFirstConnectionAttempt(true);
                    GlobalApp.setSecondConnectionAttempt(false);
                    // The returned delta is not used here; only the reset on the next line matters
                    // for later timing.
                    GlobalApp.elapsedTimeDeltaMilliseconds();
                    GlobalApp.elapsedTimeDeltaMillisecondsReset(); // This resets last time stamp.
                    GlobalApp.setLogFileError("");
                    // Set before the alarm starts. onPrepareOptionsMenu reads this flag to grey
                    // out the start item.
                    GlobalApp.setSchedulerEnabled(true);
                    alarm.setAlarm(this);
                    GlobalApp.warningMessageShortTestInterval(this,true);
                }

                return true;
            }
            case R.id.cancel_action:
                // Stops the timer first, then runs the timing calculations on the three text
                // fields.
                alarm.cancelAlarm(this);

                long miliseconds = 0;
                try{
                    // Text that is not a plain whole number makes Long.valueOf throw. The catch
                    // only logs it, so the timestamp calculation below still runs.
                    miliseconds = Long.valueOf(textData.getText().toString());
                    GlobalApp.convertMillis(miliseconds);
                } catch (Exception e){
                    GlobalApp.logI(GlobalApp.getLogTag(),"Error retreiving test value. \n "+e.getMessage());
                }


                String s1 = textData1.getText().toString();
                long result1 = GlobalApp.calculateElapsedTimeFromTimeStamp(s1,false);
                long result2 = GlobalApp.calculateElapsedTimeFromTimeStamp(textData2.getText().toString(),false);

                // Example: if the first timestamp gives 1000 and the second 4000, result3 is 3000
                // ms and is passed to convertMillis. A second timestamp earlier than the first
                // gives a negative value.
                long result3 = result2 - result1;

                GlobalApp.convertMillis(result3);

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu ){

        // Start is enabled only while the scheduler flag is false, which stops a second timer from
        // being started on top of a running one.
        menu.findItem(R.id.start_action).setEnabled(!GlobalApp.isSchedulerEnabled());
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purpose of code: Stores URI's for notification tones; after the FOUND tone the LOST tone is picked.
        if(requestCode == REQUEST_CODE_SOUND_FOUND && resultCode == RESULT_OK) {
            // A null URI means the picker returned no tone, for example the silent choice. The
            // FOUND tone is then cleared and the LOST picker is not opened.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if(uri != null) {
                GlobalApp.setRingtoneFound(uri.toString());
                // Chains straight into the LOST picker. Its result arrives again here under
                // REQUEST_CODE_SOUND_LOST.
                pickNotification(GlobalApp.getRingtoneLost(),REQUEST_CODE_SOUND_LOST);
            } else {
                GlobalApp.setRingtoneFound(null);
            }
        }
        if(requestCode == REQUEST_CODE_SOUND_LOST && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if(uri != null) {
                GlobalApp.setRingtoneLost(uri.toString());
                // Both tones are saved and the channels built only after the LOST step, so a FOUND
                // pick alone is not written to preferences here.
                GlobalApp.preferencesSaveRingtones();
                createNotificationChannels();
            } else {
                GlobalApp.setRingtoneLost(null);
            }
        }
    }

    private void buildSnackbarConnectionStatus(View view) {
        // Purpose of code: Update the status snackbar on the screen.
        String s;

        // Example: with status CONNECTION_STATUS_LOST the text is the msg_internet_lost string, a
        // newline and the tested URL in brackets. An unknown status gives an error text and is
        // logged as an error.
        switch (GlobalApp.getConnectionStatus()) {
            case GlobalApp.CONNECTION_STATUS_WIFI_LOST:
                s = getString(R.string.msg_wifi_lost) + "\n(" + GlobalApp.getConnectionURL() + ")";
                break;
            case GlobalApp.CONNECTION_STATUS_LOST:
                s = getString(R.string.msg_internet_lost) + "\n(" + GlobalApp.getConnectionURL() + ")";
                break;
            case GlobalApp.CONNECTION_STATUS_FOUND:
                s = getString(R.string.msg_internet_found) + "\n(" + GlobalApp.getConnectionURL() + ")";
                break;
            default:
                s = "Error: Bad Connect Status!";
                GlobalApp.logE(GlobalApp.getLogTag(),s);
                break;
        }

        // With testing enabled, the status text gets the msg_testing_enabled prefix. With testing
        // disabled, only the disabled message is shown and the status built above is dropped.
        if (GlobalApp.isSchedulerEnabled()) {
            s = getString(R.string.msg_testing_enabled) + s;
            Snackbar.make(view, s, Snackbar.LENGTH_LONG).setAction("Action", null).show();
        } else {
            Snackbar.make(view, getString(R.string.msg_testing_disabled), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    public void deleteNotificationChannels(){

        // Notification channels exist only from Android O, so on older versions this does nothing.
        // Android keeps the sound of a channel that already exists, so these channels are removed
        // before new tones can take effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel(getString(R.string.CHANNEL_ID_FOUND));
            notificationManager.deleteNotificationChannel(getString(R.string.CHANNEL_ID_LOST));
        }
    }

    private void createNotificationChannels(){
        // Purpose of code: Creates the default, found and lost notification channels.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.channel_name_default);
            String description = getString(R.string.channel_description_default);

            // High importance lets these alerts make sound and show as heads-up notifications.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(getString(R.string.CHANNEL_ID_DEFAULT), name, importance);
            channel.setDescription(description);
            if(GlobalApp.isVibrateEnabled()){
                // Android reads this pattern as a delay and then alternating on and off times:
                // wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
                long[] pattern = {1000,1000,1000,1000,1000};
                channel.setVibrationPattern(pattern);
                channel.enableVibration(true);
            }
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.channel_name_found);
            String description = getString(R.string.channel_description_found);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel foundChannel = new NotificationChannel(getString(R.string.CHANNEL_ID_FOUND), name, importance);
            foundChannel.setDescription(description);

            // The same audio attributes are used for the FOUND and LOST channel sounds.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            // Uri.parse needs a non-null string, so the FOUND tone must be set before this runs.
            // start_action checks both tones before calling here.
            foundChannel.setSound(Uri.parse(GlobalApp.getRingtoneFound()), audioAttributes);

            if(GlobalApp.isVibrateEnabled()) {
                long[] pattern = {1000, 1000, 1000, 1000, 1000};
                foundChannel.setVibrationPattern(pattern);
                foundChannel.enableVibration(true);
            }

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(foundChannel);

            name = getString(R.string.channel_name_lost);
            description = getString(R.string.channel_description_lost);

            importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel lostChannel = new NotificationChannel(getString(R.string.CHANNEL_ID_LOST), name, importance);
            lostChannel.setDescription(description);

            // The LOST tone must be non-null for the same reason as the FOUND tone above.
            lostChannel.setSound(Uri.parse(GlobalApp.getRingtoneLost()), audioAttributes);

            if(GlobalApp.isVibrateEnabled()) {
                long[] pattern = {1000, 1000, 1000, 1000, 1000,};
                lostChannel.setVibrationPattern(pattern);
                lostChannel.enableVibration(true);
            }

            // The same NotificationManager as for the FOUND channel is used. Creating a channel
            // whose ID already exists does not replace its sound or vibration.
            notificationManager.createNotificationChannel(lostChannel);
        }
    }

    public void requestWifiStatePermissions(){
        // Get Permission status:
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_WIFI_STATE);

        // If the permission is missing, the system dialog is shown and the answer arrives in
        // onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_WIFI_STATE. If it is already
        // granted, a dialog just reports that.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_WIFI_STATE},
                    MY_PERMISSIONS_REQUEST_WIFI_STATE);
        } else {
            GlobalApp.showDialog(this
                    ,"WiFi State Permission"
                    ,"WiFi State Permission is ALREADY granted");
        }
    }

    public void requestStoragePermissions() {
        int permissionCheck;

        try {
            permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Requested at startup from onCreate; a denial only shows a dialog. Once granted, the
            // location permission is checked next, as after a grant.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_ACCESS_STORAGE);
            } else {
                checkLocationPermission();
            }
        } catch (Exception e) {
            // Any exception in this check or request becomes a short toast instead of a crash.
            GlobalApp.postToast(this, "Error in \"requestStoragePermissions()\"");
        }
    }

    /**
     * Returns true only when fine location is already granted. False means an explanation dialog
     * is now up and the system request waits for its OK button.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_location_permission)
                    .setMessage(R.string.text_location_permission)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The system permission request starts only from this button. Its
                            // answer arrives under MY_PERMISSIONS_REQUEST_LOCATION.
                            ActivityCompat.requestPermissions(StatisticsActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_LOCATION);
                        }
                    })
                    .create()
                    .show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        try {
            switch (requestCode) {
                // Each request here asks for a single permission, so only the first entry of
                // grantResults is checked.
                case MY_PERMISSIONS_REQUEST_WIFI_STATE: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_WIFI_STATE)
                                == PackageManager.PERMISSION_GRANTED) {

                            GlobalApp.showDialog(this
                                    , "WiFi State Permission"
                                    , "WiFi State Permission is granted");
                        }

                    } else {
                        // Permission denied. No functionality is available.
                        GlobalApp.showDialog(this
                                , "WiFi State Permission"
                                , "WiFi State Permission is denied!");
                    }
                    return;
                }

                case MY_PERMISSIONS_REQUEST_ACCESS_STORAGE: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        // A storage grant continues the chain to the location check, just as
                        // requestStoragePermissions does when storage was already granted.
                        checkLocationPermission();

                    } else {
                        // Permission denied. No functionality is available.
                        GlobalApp.showDialog(this
                                , "External Storage Permission"
                                , "External Storage Permission is denied!");
                    }
                    return;
                }
                case MY_PERMISSIONS_REQUEST_LOCATION: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {

                            // The provider is looked up again and updates start at once, because
                            // the request in onResume was skipped while the permission was
                            // missing.
                            provider = locationManager.getBestProvider(new Criteria(), false);
                            locationManager.requestLocationUpdates(provider, 400, 1, this);
                        }

                    } else {
                        // Permission denied. No functionality is available.
                        GlobalApp.showDialog(this
                                , "Device Location Permission"
                                , "Device Location Permission is denied!");
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // Exceptions from any branch are shown as a toast and not passed on.
            GlobalApp.postToast(this, "Error in \"onRequestPermissionsResult()\"");
        }
    }

    /**
     * Set in onCreate; provider may be looked up again after a location grant. Both are used by
     * onResume, onPause and the permission result.
     */
    LocationManager locationManager;
    String provider;

    @Override
    public void onLocationChanged(Location location) {
        try {
            // The location is only logged as latitude and longitude. Any exception, such as a null
            // location, becomes a toast.
            Double lat = location.getLatitude();
            Double lng = location.getLongitude();

            GlobalApp.logI("Location info: Lat", lat.toString());
            GlobalApp.logI("Location info: Lng", lng.toString());
        } catch (Exception e) {
            GlobalApp.postToast(this, "Error in \"onLocationChanged()\"");
        }
    }

    /**
     * Required by LocationListener. Status and provider changes are ignored, and updates keep
     * using the provider chosen earlier.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void pickNotification(String uri, int requestCode){
        // Purpose of code: For when the alert notification tone is to be changed
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Limits the picker to notification sounds.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        if(requestCode == REQUEST_CODE_SOUND_FOUND){
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Internet FOUND Tone");
            // The uri argument only decides whether a current tone is preselected. The preselected
            // URI itself is read from GlobalApp, FOUND here and LOST in the else branch.
            Uri uriTonePrev = uri == null ? null : Uri.parse(GlobalApp.getRingtoneFound());
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uriTonePrev);
        } else{
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Internet LOST Tone");
            Uri uriTonePrev = uri == null ? null : Uri.parse(GlobalApp.getRingtoneLost());
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uriTonePrev);
        }
        // The chosen tone comes back in onActivityResult under the same request code.
        startActivityForResult(intent, requestCode);
    }

    private void toggleTheme(boolean enableDarkTheme){

        // apply writes the preference in the background. The restart below then picks up the new
        // theme in onCreate.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext()).edit();
        editor.putBoolean(getString(R.string.key_dark_theme_enabled), enableDarkTheme);
        editor.apply();

        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void setSnackBarMessage(String message){

        // Anchors on the root content view, so unlike the handler's snackbar it does not need a
        // focused view.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).setAction("Action", null).show();

    }

}
