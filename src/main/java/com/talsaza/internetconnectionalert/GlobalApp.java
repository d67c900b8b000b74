package com.talsaza.internetconnectionalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GlobalApp extends Application {

    public static final int CONNECTION_STATUS_WIFI_LOST = 1;
    public static final int CONNECTION_STATUS_FOUND = 2;
    public static final int CONNECTION_STATUS_LOST = 3;
    public static final int CONNECTION_STATUS_STARTUP = 4;

    public static final int MSG_DISPLAY_SNACKBAR = 87;

    /**
     * Gates logD() and logI() only; logE() always logs.
     */
    private static final boolean LOGGING_ENABLED = true;  //Not a pref-setting for users.
    private static String versionName;


    private static Context appContext;
    private static int notifyID;

    //Set from user preferences
    private static boolean alertForLostWiFi;
    private static boolean darkTheme;
    /**
     * Per-screen flags keyed by name; true means the screen still has to apply a theme change.
     */
    private static Hashtable<String, Boolean> darkThemeStateChanged = new Hashtable<>();

    private static boolean mainActivityPaused = true;
    private static boolean notificationsEnabled = true;
    private static String ringtoneFound = null;
    private static String ringtoneLost = null;
    private static boolean vibrateEnabled = false;
    private static boolean schedulerEnabled;
    private static String connectionURL = "";
    private static int connectionStatus = CONNECTION_STATUS_STARTUP;
    private static int connectionStatusCountLowRSSI = 0;
    private static String lastGoodSSID = "";
    /**
     * calculateElapsedTimeFromTimeStamp() turns this blank value into 0.
     */
    private static String lastEventTimestamp = "";  //Blank rather than null, to avoid NPE
    private static boolean lastEventTimestampReset = false;
    private static boolean shortTestIntervalMode = false;
    /**
     * Milliseconds as a string: 120000 is two minutes.
     */
    private static String testInterval = "120000";
    private static String urlConnectReadTimeouts = "30000";
    private static String logRSSI;
    /**
     * Holds the inverse of the "CPU always on" preference.
     */
    private static boolean schedulerAlarmBasedTiming = true;
    private static boolean weakWiFiRetries;

    private static PowerManager.WakeLock wakeLock = null;

    //Polling timers
    private static long mElapsedTimePrevious;
    private static long mElapsedTimeCurrent;
    private static long mElapsedTimeDelta;

    private static boolean firstStatusTest = true;
    private static boolean firstConnectionAttempt = true;
    private static boolean secondConnectionAttempt;
    private static boolean lastConnectionAttempt;

    //Log file strings.
    private static String logConnectionEvent;
    private static String logConnectionEventElapsedTime;
    private static String logConnectionEventElapsedTimeEpoch;
    private static String logAppRestart;
    private static String logError;

    //Private class member variables
    private static final String TAG = "Scheduling Demo";


    // ---- Toast message queue ----
    private static Handler mToastHandler;
    private static Runnable mToastRunnable;
    private static StringBuffer mToastBuffer;
    private static Context mContextToast;


    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else, because the static helpers in this class use appContext for
        // preferences, files, toasts and ringtones.
        appContext = getApplicationContext();

        // Marks the first CSV row written after process start as an app start or restart. The
        // value is cleared once it has been logged.
        setLogAppRestart("App start-restart");

        logI(getLogTag(), "Globalapp - onCreate()");
    }

    /**
     * Assigns values to globals, does other initialization type stuff that may
     * depend on inaccessible System resources at the time onCreate() runs.
     *
     * @param pm Package Manager for this app.
     */
    public void onInitializeApp(PackageManager pm) {

        // Log version info
        try {
            // If the lookup fails, versionName stays null and the CSV version column reads "null".
            versionName = pm.getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logE(GlobalApp.getLogTag(), "GlobalApp - Error getting versionName.");
        }

        //All the vars are static, no need to save and restore objects, etc. on config changes.

        // Declare and instantiate a Toast Handler, Runnable, and support variables. This handler is for Toast messages.
        mToastHandler = new Handler(getMainLooper());   // Use main looper to run callbacks
        // StringBuffer methods are synchronized. postToast() can append from worker threads while
        // the runnable reads and clears the buffer on the main thread.
        mToastBuffer = new StringBuffer("");
        // Text posted before this runnable runs is joined, with no separator, into a single toast.
        // That toast is shown with the context from the most recent postToast() call.
        mToastRunnable = new Runnable() {
            @Override
            public void run() {
                // Show the Toast with the string buffer and clear the buffer.
                String text = mToastBuffer.toString();
                Toast toast = Toast.makeText(mContextToast,
                        text, Toast.LENGTH_LONG);
                toast.show();

                // Only the text shown is removed, so text that a worker thread appended meanwhile
                // stays for the next toast.
                mToastBuffer.delete(0, text.length());
            }
        };

        // Initialize the wake lock for CPU-always-on scheduling.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is created here but not acquired; whoever uses getWakeLock() must acquire
        // and release it. If the power service is unavailable, the NullPointerException is caught
        // and wakeLock stays null.
        try {
            // PARTIAL_WAKE_LOCK
            // makes no guarantee about the state of the screen or keyboard backlight, but will
            // guarantee that the CPU is running while the lock is held.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ICA::WakelockTag");
        } catch(NullPointerException e) {
            // This works only because the toast handler and buffer are created above; moving the
            // wake-lock setup earlier would turn this report into a logged error.
            postToast(GlobalApp.getAppContext(),  "Error getting wakelock object: " + e.getMessage());
        }
    }

    // Toast related methods
    // The input content is to be displayed using Toast. Good to define this method once in global and
    // call it from other classes as needed - avoids code duplication
    public static void postToast(Context c, String content)
    {
        // Until onInitializeApp() has run, the handler and buffer are null. The
        // NullPointerException is caught and only logged, so no toast appears.
        try {
            // Save the context of the activity or fragment that's going to be used for the toast
            mContextToast = c;
            // Append the new content to the toast and trigger the Toast display
            mToastBuffer.append(content);
            // Posting to the main looper lets this method be called from any thread, because
            // toasts must be shown from a thread that has a looper.
            mToastHandler.post(mToastRunnable);
        } catch (Exception e) {
            logE(getLogTag(), "Error appending and posting toast.");
        }
    }

    /**
     * Access to application context.
     * @return App's context.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static int getNotifyID() {
        return notifyID;
    }

    public static void setNotifyID(int updateNotifyID) {
        notifyID = updateNotifyID;
    }

    public static boolean isSchedulerEnabled() {
        return schedulerEnabled;
    }

    public static void setSchedulerEnabled(boolean updateSchedulerEnabled) {
        schedulerEnabled = updateSchedulerEnabled;
    }

    public static boolean isLastConnectionAttempt() {
        return lastConnectionAttempt;
    }

    public static void setLastConnectionAttempt(boolean lastAttempt) {
        GlobalApp.lastConnectionAttempt = lastAttempt;
    }

    /**
     * Plays the specified alarm ringtone in background thread, for 2 secs
     * and then stops it.
     *
     * @param ringtone
     */
    public static void playAlarm(final Uri ringtone) {
        Thread alarmThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure, including a null Ringtone for an unusable URI, is caught and
                    // logged, and nothing is played.
                    Ringtone r = RingtoneManager.getRingtone(appContext, ringtone);
                    r.play();
                    // Ringtone.play() returns immediately, so this sleep sets the two-second play
                    // length. It runs on its own thread so that the caller is not blocked.
                    Thread.sleep(2000);
                    r.stop();

                } catch (Exception e) {
                    logE(GlobalApp.getLogTag(), "Error in playAlarm().");
                }
            }
        });
        alarmThread.start();
    }

    /**
     * Plays default notification ringtone in background thread, for 2 secs
     * and then stops it.
     */
    public static void playNotification() {
        // Same two-second pattern as playAlarm(), always using the default notification sound.
        Thread alarmThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(appContext, notification);
                    r.play();
                    Thread.sleep(2000);
                    r.stop();

                } catch (Exception e) {
                    logE(GlobalApp.getLogTag(), "Error in playNotification().");
                }
            }
        });
        alarmThread.start();
    }

    /**
     * Returns milliseconds since the value saved by the last elapsedTimeDeltaMillisecondsReset(),
     * measured on a clock that keeps running while the device sleeps. mElapsedTimePrevious starts
     * at 0, so before the first reset the result is the time since boot.
     */
    public static long elapsedTimeDeltaMilliseconds() {
        mElapsedTimeCurrent = SystemClock.elapsedRealtime(); //Includes time spent in sleep.
        mElapsedTimeDelta = mElapsedTimeCurrent - mElapsedTimePrevious;
        return mElapsedTimeDelta;
    }

    public static void elapsedTimeDeltaMillisecondsReset() {
        // This does not read the clock again. It copies the reading taken by the latest
        // elapsedTimeDeltaMilliseconds() call, so call that method first or the new baseline will
        // be stale.
        mElapsedTimePrevious = mElapsedTimeCurrent;
    }

    public static boolean isFirstStatusTest() {
        return firstStatusTest;
    }

    public static void setFirstStatusTest(boolean firstStatusTest) {
        GlobalApp.firstStatusTest = firstStatusTest;
    }

    public static boolean isFirstConnectionAttempt() {
        return firstConnectionAttempt;
    }

    public static void setFirstConnectionAttempt(boolean firstConnectionAttempt) {
        GlobalApp.firstConnectionAttempt = firstConnectionAttempt;
    }

    public static boolean isSecondConnectionAttempt() {
        return secondConnectionAttempt;
    }

    public static void setSecondConnectionAttempt(boolean secondConnectionAttempt) {
        GlobalApp.secondConnectionAttempt = secondConnectionAttempt;
    }

    /**
     * Calculate the elapsed time from the given timestamp to now, or the timestamp's epoch time.
     *
     * @param timestamp Timestamp in "yyyy-MM-dd HH:mm:ss" format.
     * @param toNow If true, return the elapsed time from the timestamp to now; otherwise the
     *              timestamp as epoch milliseconds.
     * @return Milliseconds, or 0 if the timestamp could not be parsed.
     */
    public static long calculateElapsedTimeFromTimeStamp(String timestamp, boolean toNow) {
        // Build an epoch timestamp from the stored formatted timestamp.
        SimpleDateFormat formatInputTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateInputTimestamp = null;
        try {
            // Uses the default time zone, the same one getNow() formats in, so a value from
            // getNow() round-trips. A blank or unparseable string makes the result 0. A null
            // string makes parse() throw NullPointerException, which is not caught here.
            dateInputTimestamp = formatInputTimestamp.parse(timestamp);
        } catch (ParseException e) {
        }

        // Convert elapsed time from the epoch date extracted from the formatted timestamp
        long elapsedTimeMillis = 0;
        // With toNow false the result is epoch milliseconds; with toNow true it is the age of the
        // timestamp and becomes negative for a timestamp in the future.
        if (dateInputTimestamp != null) {
            if (toNow) {
                elapsedTimeMillis = System.currentTimeMillis() - dateInputTimestamp.getTime();
            } else {
                elapsedTimeMillis = dateInputTimestamp.getTime();
            }
        }

        return(elapsedTimeMillis);
    }

    /**
     * Formats a duration in milliseconds as days:hours:minutes:seconds.
     *
     * @param milliSeconds Duration to be formatted.
     * @return Formatted time string for the input milliseconds.
     */
    public static String convertMillis(long milliSeconds) {
        String result = "";

        //add up the units of time in time format
        milliSeconds += 500;
        long days = TimeUnit.MILLISECONDS.toDays(milliSeconds);
        long hours = TimeUnit.MILLISECONDS.toHours(milliSeconds) -
                TimeUnit.DAYS.toHours(days);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliSeconds) -
                TimeUnit.DAYS.toMinutes(days) -
                TimeUnit.HOURS.toMinutes(hours);
        // 500 ms were added above, so half a second rounds up and carries into the larger units.
        // Example: 90,061,500 ms is 1 day, 1 hour, 1 minute and 1.5 s, which prints as
        // "1:01:01:02". Days use a minimum width of one and grow as needed; the other fields are
        // padded to two digits.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                TimeUnit.DAYS.toSeconds(days) -
                TimeUnit.HOURS.toSeconds(hours) -
                TimeUnit.MINUTES.toSeconds(minutes);

        //results text format
        result = String.format(Locale.getDefault(), "%01d:%02d:%02d:%02d", days, hours, minutes, seconds );
        logI(getLogTag(), "Elapsed Time: " + result);

        return (result);
    }

    /**
     * Writes the entry to the named log file. If date-addition is enabled, the current date and time
     * are prepended to the log line.
     *
     * @param logFileName Filename of the log file to be updated.
     * @param newEntry Log file entry to write, without timestamp. A timestamp can automatically be
     *                 added by this function.
     * @param addDate Determines whether or not to add a date/time-stamp to the log entry.
     */
    public static void appendLogFile(String logFileName, String newEntry, boolean addDate) {
        try {

            if (addDate) {
                // The timestamp and the entry are separated by a comma so that the line stays
                // comma-separated.
                newEntry = getNow() + "," + newEntry;
            }

            // Writes to an app-private file in internal storage. MODE_APPEND keeps earlier
            // content, and no line ending is added, so newEntry must include its own.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(appContext.openFileOutput(logFileName, Context.MODE_APPEND));
            outputStreamWriter.write(newEntry);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            logE(getLogTag(), "Log File write failed: " + e.toString());
        }
    }

    /**
     * Returns (and creates if missing) the public album DCIM directory for the specified album name.
     *
     * @param albumName
     * @return The public album DCIM directory for the specified album name.
     */
    public File getPublicAlbumStorageDir(String albumName) {
        // Get the directory for the user's public DCIM album.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), albumName);
        // mkdirs() also returns false when the directory already exists, so this message is logged
        // for an existing album as well.
        if (!file.mkdirs()) {
            logE(getLogTag(), "Directory not created");
        }
        return file;
    }

    public static String getLogFileExternalFolderPath(String logFileName){
        // Must name the same folder that appendLogFileExternalFolder() writes into.
        return new File(Environment.getExternalStorageDirectory()+"/InternetConnectionAlert").getAbsolutePath()
                + "/" + logFileName;
    }

    /**
     * Appends a line with the current log values to the CSV file. If the file doesn't exist, a
     * header row is written first.
     * Permissions are required to read or write to this location in storage.
     *
     * @param csvFileName Name to use for the CSV file.
     * @param includeDate Whether to start the line with the current date and time.
     * @param showPath Whether to show the log file path in a toast.
     */
    public static void appendLogFileExternalFolder(String csvFileName, boolean includeDate, boolean showPath){

        // Must stay the same folder that getLogFileExternalFolderPath() builds. Writing here needs
        // storage permission.
        File talsaZaFolder = new File(Environment.getExternalStorageDirectory()+"/InternetConnectionAlert");

        if (!talsaZaFolder.exists()) {
            // mkdir() creates only the last directory level, so the external storage root must
            // already exist.
            if (!talsaZaFolder.mkdir()) {
                logE(getLogTag(), "Directory could not be created.");
                postToast(getAppContext(), "Directory could not be created.");
                return;
            }else {
                logE(getLogTag(), "Directory created");
            }
        }

        File file = new File(talsaZaFolder, csvFileName);

        //If the file doesn't exist, we need to enter the CSV file header.
        byte[] bytes = new byte[2];
        // Read before the stream below is opened, because opening the stream creates the file; the
        // header decision depends on this value.
        boolean fileExists = file.exists();

        // Seek to the last (2) bytes of log file for EOL, if the file exists.
        if (fileExists) {
            RandomAccessFile logFileRandomAccess;
            try {
                logFileRandomAccess = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                postToast(GlobalApp.getAppContext(), "Error: could not open log file with RandomAccessFile.");
                return;
            }

            try {
                // Reads the final two bytes so the end-of-line check below can look at the last
                // one. An existing file shorter than two bytes is read from its start.
                logFileRandomAccess.seek(Math.max(0, file.length() - 2));
                logFileRandomAccess.read(bytes, 0, 2);
                logFileRandomAccess.close();
            } catch (IOException e) {
                postToast(GlobalApp.getAppContext(), "Error: could not seek in log file with RandomAccessFile.");
                return;
            }
            logI(getLogTag(), "Log file EOF bytes: " + bytes[0] + ", " + bytes[1]);
        }

        FileOutputStream fileStream;
        try {
            // Appends to an existing file and creates a new one otherwise. Failure to open, for
            // example without storage permission, aborts the write.
            fileStream = new FileOutputStream(file, fileExists); // True for append to existing file.
        } catch (FileNotFoundException e) {
            logE(getLogTag(), "Error: Stream not created");
            postToast(getAppContext(), "Could not append log file. (permissions?)");
            return;
        }

        try {

            if (!fileExists){
                fileStream.write("timestamp,event,elapsed time,restart status,RSSI,app version\n".getBytes());
            }else{
                //Only add EOL if its not there.
                if (bytes[1] != 0x0A) {
                    // bytes[1] is the last byte of the existing file and 0x0A is '\n'. Without
                    // this check, a file whose last line has no line ending would have the new row
                    // joined onto that line.
                    fileStream.write("\n".getBytes());
                }
            }

            String newEntry = "";
            if (includeDate) {
                newEntry = getNow();
            }

            // The row always has the same six fields as the header, in header order. When
            // includeDate is false the row starts with a comma, so the timestamp cell is left
            // empty and the columns still line up. A field that was never set is written as the
            // text "null".
            newEntry = newEntry + "," + getLogConnectionEvent() + "," + getLogConnectionEventElapsedTimeEpoch() +
                        "," + getLogAppRestart() + "," + GlobalApp.getLogRSSI() + "," + GlobalApp.getVersionName() + "\n";

            // getBytes() uses the platform default charset.
            fileStream.write(newEntry.getBytes());

            //"clear" the items vs set to null, to avoid NPEs
            setLogConnectionEvent("");
            // Clearing these after a successful write means a later row with no new values gets
            // empty cells instead of repeating this row's values. Only these four fields are
            // cleared; the epoch elapsed time, RSSI and version carry over to later rows.
            setLogConnectionEventElapsedTime("");
            setLogAppRestart("");
            setLogFileError("");

        } catch (IOException e) {
            logE(getLogTag(), "Error: log file stream write failed");
        } finally {
            try {
                fileStream.close();
            } catch (IOException e) {
                logE(getLogTag(), "Error: log file stream close failed");
                // A failed close returns early, so the file-path toast is not shown.
                return;
            }
        }

        //Showing the CSV file location
        if (showPath) {
            final String filePath = talsaZaFolder.getAbsolutePath() + "/" + csvFileName;
            postToast(getAppContext(),  "log file path: " + filePath);
        }
    }

    /**
     * Returns the current date and time to the caller. This method mimics the function of the SQL
     * getdate() function. Time returned in 24 hr format.
     *
     * @return The current date-time string.
     */
    public static String getNow() {
        // Produces "YYYY-MM-DD HH:MM:SS" in 24-hour local time (%T is hours:minutes:seconds). This
        // matches the pattern parsed by calculateElapsedTimeFromTimeStamp().
        final Time nowGet = new Time();
        nowGet.setToNow();

        // Convert to an SQL DateTime format
        return nowGet.format("%Y-%m-%d %T");
    }

    public static String getLogAppRestart() {
        return logAppRestart;
    }

    public static void setLogAppRestart(String currentAppRestart) {
        logAppRestart = currentAppRestart;
    }

    public static String getLogConnectionEvent() {
        return logConnectionEvent;
    }

    public static void setLogConnectionEvent(String currentEvent) {
        logConnectionEvent = currentEvent;
    }

    public static String getLogConnectionEventElapsedTime() {
        return logConnectionEventElapsedTime;
    }

    public static void setLogConnectionEventElapsedTime(String currentEventElapsedTime) {
        logConnectionEventElapsedTime = currentEventElapsedTime;
    }

    public static String getLogConnectionEventElapsedTimeEpoch() {
        return logConnectionEventElapsedTimeEpoch;
    }

    public static void setLogConnectionEventElapsedTimeEpoch(String currentEventElapsedTimeEpoch) {
        logConnectionEventElapsedTimeEpoch = currentEventElapsedTimeEpoch;
    }

    public static String getLogError() {
        return logError;
    }

    public static void setLogFileError(String currentError) {
        logError = currentError;
    }

    public static String getRingtoneFound() {
        return ringtoneFound;
    }

    public static void setRingtoneFound(String updateRingtoneFound) {
        ringtoneFound = updateRingtoneFound;
    }

    public static String getRingtoneLost() {
        return ringtoneLost;
    }

    public static void setRingtoneLost(String updateRingtoneLost) {
        ringtoneLost = updateRingtoneLost;
    }

    public static String getVersionName() {
        return versionName;
    }


    public static boolean isDarkTheme() {
        return darkTheme;
    }

    /**
     * Marks every registered screen as changed, but only when the theme actually flips. Setting
     * the same value again leaves all pending flags as they are.
     */
    public static void setDarkTheme(boolean updateDarkTheme) {
        //If the theme is changing, set all of the states to changed, and update
        if (darkTheme != updateDarkTheme) {
            // Replacing the value of an existing key does not change the Hashtable's structure, so
            // updating it while iterating its key set is allowed. Only keys already registered are
            // marked; a screen that registers later starts at false.
            for (String key : darkThemeStateChanged.keySet()) {
                darkThemeStateChanged.put(key, true);
            }
        }

        darkTheme = updateDarkTheme;
    }

    // Sets the toggle status of the DarkTheme state for a named fragment/activity.
    public static void setDarkThemeStateInitialized(String what) {
        // If variable for subject is null, create it with default value. Otherwise leave existing
        // forced dark-theme enabled state as is.
        if (darkThemeStateChanged.get(what) == null) {
            // This never overwrites an existing entry, so a true flag set by a theme change is
            // still there when the screen checks it again.
            darkThemeStateChanged.put(what, false);
        }
    }

    /**
     * Returns whether the UI changes for dark theme are needed for the named element.
     *
     * @param what The named element to check.
     *
     * @return True if the dark theme state changed for the named element.
     */
    public static Boolean isDarkThemeStateChanged(String what ) {

        // If variable for subject is null, set it to default value. Otherwise leave existing
        // forced dark-theme enabled state as is.
        if (darkThemeStateChanged.get(what) == null) {
            darkThemeStateChanged.put(what, false);
        }

        // The entry is guaranteed to exist here, so unboxing the result cannot hit a null.
        return darkThemeStateChanged.get(what);
    }

    public static void setDarkThemeStateChanged(String what, Boolean bool) {
        // Hashtable rejects null keys and values, so a null what or bool throws
        // NullPointerException.
        darkThemeStateChanged.put(what, bool);
    }

    public static boolean isAlertForLostWiFi() {
        return alertForLostWiFi;
    }

    public static void setAlertForLostWiFi(boolean updateAlertForLostWiFi) {
        alertForLostWiFi = updateAlertForLostWiFi;
    }

    public static boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public static void setNotificationsEnabled(boolean updateNotificationsEnabled) {
        notificationsEnabled = updateNotificationsEnabled;
    }

    public static boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public static void setVibrateEnabled(boolean updateVibrateEnabled) {
        vibrateEnabled = updateVibrateEnabled;
    }

    public static String getConnectionURL() {
        return connectionURL;
    }

    public static void setConnectionURL(String connectionURL) {
        GlobalApp.connectionURL = connectionURL;
    }

    public static int getConnectionStatus() {
        return connectionStatus;
    }

    public static void setConnectionStatus(int updateConnectionStatus) {
        connectionStatus = updateConnectionStatus;
    }

    public static int getConnectionStatusCountLowRSSI() {
        return connectionStatusCountLowRSSI;
    }

    public static void setConnectionStatusCountLowRSSI(int connectionStatusCountLowRSSI) {
        GlobalApp.connectionStatusCountLowRSSI = connectionStatusCountLowRSSI;
    }

    public static String getTestInterval() {
        return testInterval;
    }

    public static void setTestInterval(String testInterval) {
        GlobalApp.testInterval = testInterval;
    }

    public static String getUrlConnectReadTimeouts() {
        return urlConnectReadTimeouts;
    }

    public static void setUrlConnectReadTimeouts(String urlConnectReadTimeouts) {
        GlobalApp.urlConnectReadTimeouts = urlConnectReadTimeouts;
    }

    public static boolean isMainActivityPaused() {
        return mainActivityPaused;
    }

    public static void setMainActivityPaused(boolean updateMainActivityPaused) {
        mainActivityPaused = updateMainActivityPaused;
    }

    public static String getLastGoodSSID() {
        return lastGoodSSID;
    }

    public static void setLastGoodSSID(String updateLastGoodSSID) {
        lastGoodSSID = updateLastGoodSSID;
    }

    public static String getLastEventTimestamp() {
        return lastEventTimestamp;
    }

    public static void setLastEventTimestamp(String updateLastEventTimestamp) {
        lastEventTimestamp = updateLastEventTimestamp;
    }

    public static boolean isLastEventTimestampReset() {
        return lastEventTimestampReset;
    }

    public static void setLastEventTimestampReset(boolean lastEventTimestampReset) {
        GlobalApp.lastEventTimestampReset = lastEventTimestampReset;
    }

    //Short interval mode is used when the user has selected a test interval under one minute.
    //In this mode testing ends automatically after five minutes.
    public static boolean isShortTestIntervalMode() {
        return shortTestIntervalMode;
    }

    public static void setShortTestIntervalMode(boolean shortTestIntervalMode) {
        GlobalApp.shortTestIntervalMode = shortTestIntervalMode;
    }

    public static boolean isSchedulerAlarmBasedTiming() {
        return schedulerAlarmBasedTiming;
    }

    public static void setSchedulerAlarmBasedTiming(boolean schedulerAlarmBasedTiming) {
        GlobalApp.schedulerAlarmBasedTiming = schedulerAlarmBasedTiming;
    }

    public static boolean isWeakWiFiRetries() {
        return weakWiFiRetries;
    }

    public static void setWeakWiFiRetries(boolean weakWiFiRetries) {
        GlobalApp.weakWiFiRetries = weakWiFiRetries;
    }

    public static String getLogRSSI() {
        return logRSSI;
    }

    public static void setLogRSSI(String logRSSI) {
        GlobalApp.logRSSI = logRSSI;
    }

    /**
     * Return the Wake-Lock object for this app to the caller.
     *
     * @return Wake-lock object for app use.
     */
    public static PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    /**
     * Logs a debug message to log. If logging is disabled, the message will not be sent to log.
     * @param tag Log TAG
     * @param message Message to log
     */
    public static void logD(String tag, String message) {

        if (LOGGING_ENABLED) {
            Log.d(tag, message);
        }
    }

    /**
     * Logs an error message to log. Error messages are always logged.
     * @param tag Log TAG
     * @param message Message to log
     */
    public static void logE(String tag, String message) {

            Log.e(tag, message);
    }

    /**
     * Logs an info message to log. If logging is disabled, the message will not be sent to log.
     * @param tag Log TAG
     * @param message Message to log
     */
    public static void logI(String tag, String message) {

        if (LOGGING_ENABLED) {
            Log.i(tag, message);
        }
    }

    /**
     * Loads the last event timestamp from the app preferences, defaulting to now.
     */
    public static void preferencesLoadTimestamp() {

        // Get the app preferences, if they have been saved by this app.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        String prefKey = getAppContext().getString(R.string.key_last_event_timestamp);
        // The default passed to getString() is never used, because the key is known to exist here;
        // the else branch covers a first run.
        if (settings.contains(prefKey)) {
            String timestamp = getNow();
            timestamp = settings.getString(prefKey, timestamp);
            setLastEventTimestamp(timestamp);
        } else {
            setLastEventTimestamp(getNow());
        }
    }

    /**
     * Saves the last event timestamp to the app preferences.
     */
    public static void preferencesSaveTimestamp() {

        // Get object to update the global settings for this app in key-value format and save them on this app.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        // commit() writes synchronously on the calling thread, and its success result is ignored.
        SharedPreferences.Editor prefsEditor = settings.edit();

        // Add the timestamp of the latest connectivity-error/found event to this app instance global app settings
        prefsEditor.putString(getAppContext().getString(R.string.key_last_event_timestamp), getLastEventTimestamp());

        // Save the preference.
        prefsEditor.commit();

    }

    public static void preferencesLoadAll(Activity caller) {

        SharedPreferences settings;
        String stringPref;

        // Access String and Boolean variables, using the static method
        settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());

        stringPref = getAppContext().getString(R.string.key_connection_url);
        // Every preference is read only if its key exists. A missing key keeps the current static
        // value, for example testInterval "120000", except the URL, which falls back to the
        // resource default.
        if (settings.contains(stringPref)){
            setConnectionURL(settings.getString(stringPref, getAppContext().getString(R.string.default_connection_URL)));
        } else {
            setConnectionURL(getAppContext().getString(R.string.default_connection_URL));
        }

        stringPref = getAppContext().getString(R.string.key_testing_interval);
        if (settings.contains(stringPref)){
            String updateTestInterval = settings.getString(stringPref, "120000");
            setTestInterval(updateTestInterval);
        }

        stringPref = getAppContext().getString(R.string.key_url_timeouts);
        if (settings.contains(stringPref)){
            String updateUrlConnectReadTimeouts = settings.getString(stringPref, "30000");
            setUrlConnectReadTimeouts(updateUrlConnectReadTimeouts);
        }

        boolean flag;
        flag = false;

        stringPref = getAppContext().getString(R.string.key_alert_for_lost_wifi);
        if (settings.contains(stringPref)){
            setAlertForLostWiFi(settings.getBoolean(stringPref, flag));
        }

        stringPref = getAppContext().getString(R.string.key_cpu_always_on);
        if (settings.contains(stringPref)){
            // The stored preference means "CPU always on", so it is inverted: true there selects
            // wake-lock timing rather than alarm-based timing.
            setSchedulerAlarmBasedTiming(!settings.getBoolean(stringPref, flag));
        }

        stringPref = getAppContext().getString(R.string.key_weak_wifi_retries);
        if (settings.contains(stringPref)){
            setWeakWiFiRetries(settings.getBoolean(stringPref, flag));
        }

        stringPref = getAppContext().getString(R.string.key_dark_theme_enabled);
        if (settings.contains(stringPref)) {
            boolean darkThemeEnabled = settings.getBoolean(stringPref, flag);
            // Going through setDarkTheme() means that loading a different stored theme marks all
            // registered screens for a redraw.
            setDarkTheme(darkThemeEnabled);
        }

        stringPref = getAppContext().getString(R.string.key_notifications_enable);
        if (settings.contains(stringPref)){
            setNotificationsEnabled(settings.getBoolean(stringPref, flag));
        }

        // Becomes true if either ringtone key has been stored, even when the stored value is null.
        boolean ringtoneSet = false;

        stringPref = getAppContext().getString(R.string.key_notifications_ringtone_found);
        if (settings.contains(stringPref)){

            setRingtoneFound(settings.getString(stringPref, null));
            ringtoneSet = true;
        }

        stringPref = getAppContext().getString(R.string.key_notifications_ringtone_lost);
        if (settings.contains(stringPref)){
            setRingtoneLost(settings.getString(stringPref, null));
            ringtoneSet = true;
        }

        stringPref = getAppContext().getString(R.string.key_vibrate);
        if (settings.contains(stringPref)){
            setVibrateEnabled(settings.getBoolean(stringPref, flag));
        }

        //If no ringtone preference has been saved, warn about the looping alarm.
        if (!ringtoneSet) {
            // Needs an Activity because the dialog is attached to the caller's window.
            showDialog(caller, "Looping alarm warning", caller.getString(R.string.looping_alarm_warning));
        }

    }

    /**
     * Updates shared application preferences with user setting value for a named preference.
     *
     * @param key The key name used for the preference that is to be updated.
     * @param value The preference value to be stored.
     */
    public static void preferencesSave(String key, String value) {

        // Get object to update the global settings for this app in key-value format and save them on this app.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        SharedPreferences.Editor prefsEditor = settings.edit();

        // Add the string preference to this app instance global app settings
        prefsEditor.putString(key, value);

        // Save the preference.
        prefsEditor.commit();
    }

    /**
     * Updates shared application preferences with user setting value for a named preference.
     *
     * @param key The key name used for the preference that is to be updated.
     * @param value The preference value to be stored.
     */
    public static void preferencesSave(String key, boolean value) {

        // Get object to update the global settings for this app in key-value format and save them on this app.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        SharedPreferences.Editor prefsEditor = settings.edit();

        // Add the Boolean preference to this app instance global app settings
        prefsEditor.putBoolean(key, value);

        // Save the preference.
        prefsEditor.commit();
    }

    /**
     * Detects whether a notification channel used by this app is enabled.
     *
     * @param context This app context.
     * @param CHANNEL_ID The ID of the channel, whose state is questioned.
     *
     * @return True if the notification channel is enabled, otherwise false.
     */
    public boolean isNotificationChannelEnabled(Context context, String CHANNEL_ID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!TextUtils.isEmpty(CHANNEL_ID)) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel;
                try {
                    channel = manager.getNotificationChannel(CHANNEL_ID);
                } catch (NullPointerException e) {
                    return false;
                }

                // On API 26+ three things must all hold: the channel exists, its importance is not
                // NONE, and notifications are enabled for the whole app. An empty channel ID
                // returns false.
                return channel != null
                        && channel.getImportance() != NotificationManager.IMPORTANCE_NONE
                        && NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
            return false;
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    /**
     * Reads the ringtone of each notification channel of this app into the app preferences.
     *
     * @return True if any ringtone preference was altered, otherwise false.
     */
    public boolean updateNotificationChannels() {

        boolean updateCount = false;

        // Notification channels exist on API level 26+ only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel;

            // Update the Channel - CHANNEL_ID_FOUND
            try {
                channel = notificationManager.getNotificationChannel(getString(R.string.CHANNEL_ID_FOUND));
            } catch (NullPointerException e) {
                return updateCount;
            }

            //Set the notification ringtone based on that from the notification channel and update the
            // app preferences with the updated value.
            if (channel != null) {
                // An app cannot change a channel's sound after creating the channel, but the user
                // can in system settings. This copies the channel's current sound back into the
                // app preferences.
                // A channel whose sound the user turned off has none.
                String sound = channel.getSound() == null ? null : channel.getSound().toString();
                updateCount = !TextUtils.equals(getRingtoneFound(), sound);
                setRingtoneFound(sound);
            }

            // Update the Channel - CHANNEL_ID_LOST
            try {
                channel = notificationManager.getNotificationChannel(getString(R.string.CHANNEL_ID_LOST));
            } catch (NullPointerException e) {
                return updateCount;
            }

            //Set the notification ringtone based on that from the notification channel and update the
            // app preferences with the updated value.
            if (channel != null) {
                String sound = channel.getSound() == null ? null : channel.getSound().toString();
                updateCount = TextUtils.equals(getRingtoneLost(), sound) ? updateCount : true;  //if the preferences match the current notification channel, no preferences were updated(return false). Otherwise, return true.
                setRingtoneLost(sound);
            }

            //Save user preferences with any updated notification channel ringtone properties.
            preferencesSaveRingtones();
        }
        // Below API 26 this always returns false and saves nothing.
        return updateCount;
    }

    /**
     * Updates shared application preferences with user setting values for each notification ringtone.
     */
    public static void preferencesSaveRingtones() {

        // Get object to update the global settings for this app in key-value format and save them on this app.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        // Both ringtone values are written on every call, including null values.
        SharedPreferences.Editor prefsEditor = settings.edit();

        // Add the string preference to this app instance global app settings
        prefsEditor.putString(getAppContext().getString(R.string.key_notifications_ringtone_found), getRingtoneFound());
        prefsEditor.putString(getAppContext().getString(R.string.key_notifications_ringtone_lost), getRingtoneLost());

        // Save the preferences.
        prefsEditor.commit();
    }

    /**
     * Displays a message if a short testing interval has been specified by the user via the settings
     * screen.
     *
     * @param caller The context of the calling activity.
     * @param showMessage
     */
    public static void warningMessageShortTestInterval(Activity caller, boolean showMessage) {
        final int oneMinute = 60000;
        int testIntervalIntegerValue = 0;

        try {
            // The interval is stored in milliseconds as a string. If it does not parse, the value
            // stays 0, which is under one minute, so short-interval mode is switched on.
            testIntervalIntegerValue = Integer.parseInt(GlobalApp.getTestInterval());
        }
        catch(NumberFormatException e)
        {
            postToast(GlobalApp.getAppContext(), "Error parsing test interval!");
        }

        // Example: "30000" (30 s) turns short mode on, while the default "120000" (2 min) turns it
        // off. The mode flag is updated even when showMessage is false.
        if (testIntervalIntegerValue < oneMinute) {
            if (showMessage)
                showDialog(caller, "Short test-interval warning", "For short \"diagnostic\" test-intervals, testing will end automatically, after 5 minutes.");
            GlobalApp.setShortTestIntervalMode(true);
        }
        else {
            GlobalApp.setShortTestIntervalMode(false);
        }
    }

    /**
     * Timeout scheduler mode for small testing intervals. For obvious reasons, this mode is triggered
     * automatically, if a short test interval has been selected.
     *
     * @return True if timeout period has elapsed, otherwise false.
     */
    public static boolean isShortTestIntervalTimedOut() {
        // 300,000 ms is five minutes, counted from the last elapsed-time reset.
        final long shortTestIntervalMaxCountDown = 300000;  //five minutes

        // Because && short-circuits, the elapsed-time reading runs only in short-interval mode.
        // Only then is mElapsedTimeCurrent refreshed, and only then can the scheduler be switched
        // off here.
        if (GlobalApp.isShortTestIntervalMode() && GlobalApp.elapsedTimeDeltaMilliseconds() > shortTestIntervalMaxCountDown) {

            // Timing out also disables the scheduler, so callers must not expect further tests
            // after a true result.
            GlobalApp.setSchedulerEnabled(false);
            postToast(getAppContext(), "Testing ended automatically, for short test-intervals.");
            GlobalApp.logI(GlobalApp.getLogTag(), "Testing ended automatically, for short test-intervals.");
            GlobalApp.playAlarm(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the current SSID, RSSI and supplicant state of the wifi connection for this app.
     *
     * @return String array or null if Wifi info could not be obtained. Values in array by position:
     *             0: SSID
     *             1: RSSI
     *             2: Supplicant state
     */
    static public String[] getWiFiInfo() {

        final WifiInfo wifiInfo;
        // WIFI_SERVICE is the Context constant inherited through Application. A null manager
        // surfaces as the NullPointerException caught below, and the method then returns null.
        final WifiManager wifiManager = (WifiManager) GlobalApp.getAppContext().getApplicationContext().getSystemService(WIFI_SERVICE);
        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (NullPointerException e) {
            logE(GlobalApp.getLogTag(), "Error getting WiFiManager.getConnectioninfo()");
            return null;
        }

        // Below API 29 the SSID comes from the configured network that has the same network ID,
        // and it is null if none matches. From API 29 it comes from the connection info itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Look up the SSID through the configured networks, by network ID.
            String ssidOnly = findSSIDForWifiInfo(wifiManager, wifiInfo);

            return new String[] {ssidOnly, String.valueOf(wifiInfo.getRssi()), wifiInfo.getSupplicantState().toString()};

        } else {
            return new String[] {wifiInfo.getSSID(), String.valueOf(wifiInfo.getRssi()), wifiInfo.getSupplicantState().toString()};
        }
    }

    /**
     * Finds the SSID of the configured network whose network ID matches the given connection info.
     *
     * @param wifiManager
     * @param info
     * @return The matching SSID, or null if none is found.
     */
    private static String findSSIDForWifiInfo(WifiManager wifiManager, WifiInfo info) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // A null list of configured networks is treated as no match. The first configuration with
        // a matching network ID wins.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                WifiConfiguration wifiConfiguration = list.get(i);
                if (wifiConfiguration.networkId == info.getNetworkId()) {
                    return wifiConfiguration.SSID;
                }
            }
        }
        return null;
    }

    public static PendingIntent createPendingIntentToRevealActivity(Context context) {
        // ACTION_MAIN with CATEGORY_LAUNCHER makes the notification tap behave like a launcher
        // tap. FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
        // context.
        Intent notificationIntent = new Intent(GlobalApp.getAppContext(), StatisticsActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE satisfies the rule that PendingIntents declare their mutability from API
        // 31. An equal intent with the same request code resolves to this same PendingIntent.
        return PendingIntent.getActivity(context, 23, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static String getApplicationName() {
        ApplicationInfo applicationInfo = getAppContext().getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label was given as a literal string instead of a resource; only
        // then is nonLocalizedLabel used.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getAppContext().getString(stringId);
    }

    public static void buildDialog(View zoomView, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(zoomView);
        //below line is just like a heading to your alert dialog box
        builder.setTitle("Title of alert dialog");
        //below line is use to set icon for our alert dialog box
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(context, "button pressed", Toast.LENGTH_SHORT).show();
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        //finally displaying our alert dialog box so that the user can see it on the screen
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void showDialog(Activity caller, String title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(caller);

        // A null title is skipped, so the dialog shows only the message.
        if (title != null) builder.setTitle(title);

        builder.setMessage(message);
        // A null listener makes OK simply dismiss the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Returns the constant TAG for logging and debugging purposes.
     *
     * @return Log TAG
     */
    public static String getLogTag() {
        return TAG;
    }

}
