/*
 * Runs an Android foreground service that periodically checks whether the device can reach the
 * Internet and alerts the user when connectivity changes. onStartCommand starts a worker thread
 * whose loop calls onTestConnection either once (alarm-based timing, after which it asks
 * ICAlertAlarmReceiver to rearm) or repeatedly with Thread.sleep between tests, until the
 * scheduler is disabled or onDestroy interrupts the thread. Each test gets its status from
 * isOnline (an optional Wi-Fi check, the active network, then an HTTP request that must answer
 * 200). On weak Wi-Fi, processWeakWiFiRetries may retry a failed test. Status, timestamps,
 * first/last-attempt flags and settings live in static GlobalApp state, which this service reads
 * and writes so that alerts fire only on transitions. Alerts go out as notifications, or, when
 * notifications are disabled, as a message to StatisticsActivity's handler.
 */
package com.talsaza.internetconnectionalert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * onCreate puts the service in the foreground before any test runs, onStartCommand spawns the
 * testing thread, and onDestroy interrupts it; clients cannot bind to it.
 */
public class ICAlertConnectTestService extends Service {

    // Log tag
    public static final String TAG = "Scheduling Demo";

    // Default URL for testing Internet connectivity
    public static final String URL = "http://www.google.com";
    public static final String SEARCH_STRING = "doodle";

    // ID for the two notifications that show, one when the service is started and the other when
    // an event happens like gaining Internet or losing Internet access
    public static final int NOTIFY_ID_SERVICE = 1;
    public static final int NOTIFY_ID_EVENT = 2;

    private NotificationManager mNotificationManager;

    /**
     * Holds the latest worker thread started by onStartCommand; each start replaces the reference,
     * so onDestroy interrupts only the most recent thread.
     */
    private Thread testingThread;

    public ICAlertConnectTestService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // startForeground ties the service notification (id NOTIFY_ID_SERVICE, default channel,
        // default priority) to the service's lifetime, so the process is less likely to be killed
        // while tests run in the background.
        startForeground(NOTIFY_ID_SERVICE, createNotification(getString(R.string.CHANNEL_ID_DEFAULT), getString(R.string.notification_title_default), getString(R.string.msg_Service_is_enabled), Notification.CATEGORY_SERVICE, NotificationCompat.PRIORITY_DEFAULT, false).build());

        GlobalApp.logI(GlobalApp.getLogTag(), "ICAlertConnectTestService - onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A new thread is created on every start command, including the restart with a null intent
        // that START_STICKY brings. Tests run off the main thread because isOnline does blocking
        // network I/O.
        testingThread = new Thread() {
            @Override
            public void run() {
                connectionTestMainLoop();
            }
        };

        testingThread.start();

        GlobalApp.logI(GlobalApp.getLogTag(), "ICAlertConnectTestService - onStartCommand()");

        return Service.START_STICKY; // START_STICKY: The service is restarted if it gets terminated.
                                   // A Null intent is delivered to the service.
    }

    @Override
    public void onDestroy() {
        // The interrupt ends the thread's current Thread.sleep() early, and with it loop mode's loop.
        testingThread.interrupt();

        GlobalApp.logI(GlobalApp.getLogTag(), "ICAlertConnectTestService - onDestroy()");

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { //Client to communicate with the Service
                                           //If the service do not provide binding we should return null
        return null;
    }

    private void connectionTestMainLoop () {

        // With alarm-based timing each service start runs exactly one test, and the alarm receiver
        // schedules the next start below. Otherwise this thread keeps time itself with
        // Thread.sleep.
        if (GlobalApp.isSchedulerAlarmBasedTiming()) {
            onTestConnection(null);
        } else {
            do {

                onTestConnection(null);

                long intervalMillis;
                try {
                    // The interval is a string of milliseconds, so "300000" gives a five-minute
                    // wait. A non-numeric value falls back to 120000 ms (2 minutes) and posts a
                    // toast on every pass.
                    intervalMillis = Integer.parseInt(GlobalApp.getTestInterval());
                } catch (NumberFormatException e) {
                    intervalMillis = 2 * 60 * 1000; // 2 minutes
                    GlobalApp.postToast(GlobalApp.getAppContext(), "connectionTestMainLoop() - Error parsing test interval!");
                }

                try {
                    Thread.sleep(intervalMillis);
                } catch (InterruptedException e) {
                    GlobalApp.logI(GlobalApp.getLogTag(),"CPU awake mode thread.Sleep() interrupted in scheduler loop.");
                    // The interrupt comes from onDestroy(): the loop ends with its service, and a
                    // restarted service runs a new thread.
                    Thread.currentThread().interrupt();
                    break;
                }

                // Once the short test interval has timed out, the activity is revealed through its
                // PendingIntent. When the send finishes, the callback removes the service
                // notification and calls stopSelf, which leads to onDestroy; its interrupt ends
                // the next sleep and so the loop.
                if (GlobalApp.isShortTestIntervalTimedOut()) {
                    try {
                        GlobalApp.createPendingIntentToRevealActivity(this).send(0, new PendingIntent.OnFinished() {
                            @Override
                            public void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode, String resultData, Bundle resultExtras) {
                                GlobalApp.logI(GlobalApp.getLogTag(), getClass().getSimpleName() + " - send Activity Launch Intent, stop Service");
                                // stopForeground(true) removes the service notification before
                                // stopSelf, so no notification is left behind once the service
                                // stops.
                                stopForeground(true);
                                stopSelf();
                            }
                        }, null);
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent is only logged, so the service keeps running
                        // and the timeout check repeats on the next pass.
                        GlobalApp.logE(GlobalApp.getLogTag(), getClass().getSimpleName() + "Error PendingIntent.send() to launching Activity.");
                    }
                }

                GlobalApp.logI(GlobalApp.getLogTag(),"CPU awake mode while-loop scheduler loop.");
            } while (GlobalApp.isSchedulerEnabled());
        }

        // Both settings are read again here rather than remembered from above, so settings changed
        // during the test or the loop take effect. A one-shot alarm-mode test rearms the alarm
        // only while the scheduler is still enabled.
        if (GlobalApp.isSchedulerEnabled() && GlobalApp.isSchedulerAlarmBasedTiming()) {
            // calling ICAlertAlarmReceiver.onReceive()
            sendBroadcast(new Intent(GlobalApp.getAppContext(),
                    ICAlertAlarmReceiver.class).setAction(ICAlertAlarmReceiver.RESTART_ALARM));
        }

        // The wake lock belongs to GlobalApp; it is released once this thread's work is done,
        // whether or not an alarm was rearmed, and the isHeld check skips the release when nothing
        // is held.
        if (GlobalApp.getWakeLock() != null && GlobalApp.getWakeLock().isHeld()) {
            GlobalApp.getWakeLock().release();
            GlobalApp.logI(GlobalApp.getLogTag(),"Wakelock released.");
        }
    }

    /**
     * Runs one connection test and turns it into at most one alert. Alerts are edge-triggered:
     * they fire on the first real test or when status flips between found and not found, with
     * GlobalApp's last-attempt flag carrying the previous result between calls.
     */
    protected void onTestConnection(Intent intent) {
        // before doing an Internet connection test warn the user if the "found" notification channel is disabled
        if (!((GlobalApp) this.getApplication()).isNotificationChannelEnabled(this, getString(R.string.CHANNEL_ID_FOUND))) {
            GlobalApp.postToast(GlobalApp.getAppContext(),
                    "One or more notification channels are disabled. This may cause the app to stop or behave enexpectedly.");
        }

        // On a call with the first-status flag set, only the flag is cleared at the end: no test
        // and no alert happen, so the next call is the first real test.
        if (GlobalApp.isFirstStatusTest()) {
            // nop
        } else { // not first test
            // After a reset request, elapsed time counts from now, and the new timestamp is saved
            // through preferencesSaveTimestamp before it is used below.
            if (GlobalApp.isLastEventTimestampReset()) {
                GlobalApp.setLastEventTimestampReset(false);
                GlobalApp.setLastEventTimestamp(GlobalApp.getNow());
                GlobalApp.preferencesSaveTimestamp();
            }

            // Both timestamps go through the same conversion, so their difference is the time
            // since the last alert. For example, 70000 − 10000 = 60000 is passed to convertMillis,
            // and the result is the "Elapsed" text of the alert.
            long lastTimestampMillis = GlobalApp.calculateElapsedTimeFromTimeStamp(GlobalApp.getLastEventTimestamp(), false);
            long nowMillis = GlobalApp.calculateElapsedTimeFromTimeStamp(GlobalApp.getNow(), false);
            GlobalApp.setLogConnectionEventElapsedTimeEpoch(GlobalApp.convertMillis(nowMillis - lastTimestampMillis));

            // With weak-Wi-Fi retries enabled, a failed result may be replaced by up to three
            // re-tests, each 20 s apart, so this call can block for about a minute longer.
            if (GlobalApp.isWeakWiFiRetries())
            {
                GlobalApp.setConnectionStatus(processWeakWiFiRetries(isOnline()));
            } else
            {
                GlobalApp.setConnectionStatus(isOnline());
            }

            // The found alert fires only when this is the first attempt or the previous attempt
            // was not found. Lost then found alerts; found then found only logs. The event
            // timestamp and log file are updated only when an alert fires, so the elapsed time
            // measures time since the last change.
            if (GlobalApp.getConnectionStatus() == GlobalApp.CONNECTION_STATUS_FOUND) {   // Connected = available
                if (!GlobalApp.isFirstConnectionAttempt() && GlobalApp.isLastConnectionAttempt()) {
                    // do nothing, just log
                } else { // send "Found Internet" notification/message

                    GlobalApp.setLogConnectionEvent(getString(R.string.msg_internet_found));

                    if (GlobalApp.isNotificationsEnabled()) {
                        sendNotificationCompat(true, GlobalApp.getLogConnectionEventElapsedTimeEpoch());
                    } else {
                        sendSnackbarMessage();
                    }

                    GlobalApp.setLastEventTimestamp(GlobalApp.getNow());
                    GlobalApp.appendLogFileExternalFolder(getString(R.string.log_file_name), true, GlobalApp.isFirstConnectionAttempt());

                }

                GlobalApp.setLastConnectionAttempt(true);
                GlobalApp.logI(TAG, getString(R.string.msg_internet_found));
            } else {     // Connection lost or never connected
                // This mirrors the found case: the lost alert fires on the first attempt or when
                // the previous attempt was found, and repeated failures stay silent. Wi-Fi lost
                // and Internet lost share the same flag, so switching from one failure kind to the
                // other raises no alert.
                if (!GlobalApp.isFirstConnectionAttempt() && !GlobalApp.isLastConnectionAttempt()) {
                    // do nothing
                } else { // send "Lost Internet" notification/message

                    // The status itself, not just the alert text, tells the two failure kinds
                    // apart; sendNotificationCompat reads it again to choose its text.
                    if (GlobalApp.getConnectionStatus() == GlobalApp.CONNECTION_STATUS_WIFI_LOST) { // WiFi lost
                        GlobalApp.setLogConnectionEvent(getString(R.string.msg_wifi_lost));
                    } else { // Internet lost
                        GlobalApp.setLogConnectionEvent(getString(R.string.msg_internet_lost));
                    }

                    if (GlobalApp.isNotificationsEnabled()) {
                        sendNotificationCompat(false, GlobalApp.getLogConnectionEventElapsedTimeEpoch());
                    } else {
                        sendSnackbarMessage();
                    }

                    GlobalApp.setLastEventTimestamp(GlobalApp.getNow());
                    GlobalApp.appendLogFileExternalFolder(getString(R.string.log_file_name), true, GlobalApp.isFirstConnectionAttempt());
                }

                GlobalApp.setLastConnectionAttempt(false);
                GlobalApp.logI(TAG, getString(R.string.msg_internet_lost));
            }

            // Cleared only after a real test, once the alert decision has read it, so the first
            // real test always alerts with whatever status it finds.
            GlobalApp.setFirstConnectionAttempt(false);
        }

        GlobalApp.setFirstStatusTest(false);

        GlobalApp.logI(GlobalApp.getLogTag(), "ICAlertConnectTestService - connection tested");
    }

    /**
     * Retries a failed test when Wi-Fi is weak, to ride out a hand-off between access points. It
     * retries only when RSSI is below -75 dBm, some SSID has tested good before, Wi-Fi-loss alerts
     * are off, the current test failed and the previous one succeeded. Otherwise it returns the
     * status it was given.
     */
    private int processWeakWiFiRetries(int connectionStatus) {
        int i = 0;
        int rssi;

        try {
            // Index 1 of getWiFiInfo is the RSSI string. A parse failure gives 0, which is not
            // below -75, so no retry happens.
            rssi = Integer.parseInt(GlobalApp.getWiFiInfo()[1]);
        } catch (NumberFormatException e) {
            rssi = 0;
            GlobalApp.postToast(GlobalApp.getAppContext(), "Error parsing RSSI string");
        }

        if ((rssi < -75)                           // Weak WiFi
                && (GlobalApp.getLastGoodSSID() != null)      // At least connected once
                && (!GlobalApp.isAlertForLostWiFi())                                     // NOT "Alert for lost WiFi"
                && (connectionStatus != GlobalApp.CONNECTION_STATUS_FOUND)            // Retrying on failed Internet, but may or may not be connected to WiFi
                && (GlobalApp.isLastConnectionAttempt())       // Positive
            ) {
            // The loop stops when a test finds the Internet, after three tries (i = 0, 1, 2), when
            // the scheduler is disabled, or when the short interval times out. For example,
            // failures on tries 0 and 1 and success on try 2 return FOUND after about 60 s.
            do {
                try {
                    // A parse failure here keeps the previous reading, which affects only the
                    // logged value; the loop decision uses connectionStatus and the counter.
                    rssi = Integer.parseInt(GlobalApp.getWiFiInfo()[1]);
                } catch (NumberFormatException e) {
                    GlobalApp.postToast(GlobalApp.getAppContext(), "Error parsing RSSI string");
                }

                GlobalApp.logI(GlobalApp.getLogTag(), "Weak WiFi retry: " + i + " RSSI: " + rssi);
                GlobalApp.postToast(GlobalApp.getAppContext(), "Weak WiFi retry: " + i + " RSSI: " + rssi);

                // sleep 20 seconds
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    GlobalApp.logI(GlobalApp.getLogTag(),"WiFi hand-off thread.Sleep() interrupted in retry loop.");
                    // After an interrupt the flag stays set, so any remaining sleeps here throw at
                    // once and the main loop's next sleep breaks it out, which ends the thread
                    // promptly.
                    Thread.currentThread().interrupt();
                }

                connectionStatus = isOnline();
                i++;
            } while (!GlobalApp.isShortTestIntervalTimedOut() && GlobalApp.isSchedulerEnabled() && connectionStatus != GlobalApp.CONNECTION_STATUS_FOUND && i < 3);

        } // Weak WiFi

        return connectionStatus;
    }

    /**
     * Sends the message to StatisticsActivity's static handler, which handles it on that handler's
     * own thread; obj carries the integer 4 as the payload.
     */
    private void sendSnackbarMessage() {
        Message msg = new Message();
        msg.what = GlobalApp.MSG_DISPLAY_SNACKBAR;
        msg.obj = 4;
        StatisticsActivity.MSG_HANDLER.sendMessage(msg);
    }

    /**
     * Shared builder for the service and alert notifications. Tapping opens the activity through
     * createPendingIntentToRevealActivity, the ticker repeats the text, and the small icon depends
     * on the API level. If building throws, the exception is logged and null is returned.
     */
    private NotificationCompat.Builder createNotification(String CHANNEL_ID, String title, String message, String category, int priority, boolean ongoing)
    {
        NotificationCompat.Builder nb = null;
        try {
            nb = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title) // (R.string.notification_title_default) //"Status Alert"
                    .setCategory(category)  // CATEGORY_SERVICE, CATEGORY_EVENT, CATEGORY_MESSAGE, CATEGORY_STATUS
                    .setContentText(message)
                    .setTicker(message)
                    .setOngoing(ongoing)
                    .setContentIntent(GlobalApp.createPendingIntentToRevealActivity(this))
                    .setPriority(priority);

            // From Lollipop (API 21) a status-bar drawable is used; earlier versions get the
            // launcher mipmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nb.setSmallIcon(R.drawable.ic_stat_checkered);
            } else {
                nb.setSmallIcon(R.mipmap.ic_launcher_checkered_round);
            }
        } catch (Exception e) {
            GlobalApp.logE(GlobalApp.getLogTag(), "createNotification error: " + e.getMessage());
        }
        return nb;
    }

    /**
     * Variant that posts under NOTIFY_ID_SERVICE, so its alert replaces the foreground service
     * notification instead of appearing beside it. Priority is always high, and the channel
     * follows the found/lost flag.
     */
    private void postNotification(boolean found, String elapsed)
    {

        try {
            NotificationCompat.Builder notificationCompat = createNotification (getString(R.string.CHANNEL_ID_FOUND), getString(R.string.notification_title_default), getString(R.string.msg_internet_found) + "   Elapsed: " + elapsed, Notification.CATEGORY_STATUS, NotificationCompat.PRIORITY_HIGH, false);

            if (found) {
                if (GlobalApp.isVibrateEnabled()) {
                    long[] pattern = {1000, 1000, 1000, 1000, 1000};
                    notificationCompat.setVibrate(pattern);
                }
                if (GlobalApp.getRingtoneFound() != null) {
                    notificationCompat.setSound(Uri.parse(GlobalApp.getRingtoneFound()));
                } else {
                    notificationCompat.setDefaults(NotificationCompat.DEFAULT_SOUND);
                }
            } else { //connection lost
                // The lost case rebuilds on the lost channel, replacing the found builder created
                // above. The text is then set again according to whether Wi-Fi or the Internet was
                // lost.
                notificationCompat = createNotification (getString(R.string.CHANNEL_ID_LOST), getString(R.string.notification_title_default), getString(R.string.msg_internet_lost) + "   Elapsed: " + elapsed, Notification.CATEGORY_STATUS, NotificationCompat.PRIORITY_HIGH, false);

                if (GlobalApp.getConnectionStatus() == GlobalApp.CONNECTION_STATUS_WIFI_LOST) {
                    notificationCompat.setContentText(getString(R.string.msg_wifi_lost) + "   Elapsed: " + elapsed);
                } else {
                    notificationCompat.setContentText(getString(R.string.msg_internet_lost) + "   Elapsed: " + elapsed);
                }

                if (GlobalApp.getRingtoneLost() != null) {
                    notificationCompat.setSound(Uri.parse(GlobalApp.getRingtoneLost()));
                } else {
                    notificationCompat.setDefaults(NotificationCompat.DEFAULT_SOUND);
                }
            }

            if (GlobalApp.isVibrateEnabled()) {
                long[] pattern = {1000, 1000, 1000, 1000, 1000};
                notificationCompat.setVibrate(pattern);
            }

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(GlobalApp.getAppContext());

            notificationManagerCompat.notify(NOTIFY_ID_SERVICE, notificationCompat.build());

        } catch (Exception e) {
            GlobalApp.logE(GlobalApp.getLogTag(), "Notification error: " + e.getMessage());
        }
    }

    /**
     * Variant that builds its own notifications with the application icon and a literal title, and
     * always posts under id 0, so each alert replaces the previous one. The GlobalApp notify id is
     * incremented afterwards, even if posting failed, but it is not used as the posting id.
     */
    private void sendNotificationCompat2(boolean found, String elapsed)
    {
        int id = GlobalApp.getNotifyID();

        try {
            NotificationCompat.Builder notificationCompat;

            if (found) {
                notificationCompat = new NotificationCompat.Builder(this, getString(R.string.CHANNEL_ID_FOUND))
                        .setSmallIcon(GlobalApp.getAppContext().getApplicationInfo().icon)
                        .setContentTitle("Connection Alert")
                        .setContentText(getString(R.string.msg_internet_found) + "   Elapsed: " + elapsed);

                if (GlobalApp.isVibrateEnabled()) {
                    long[] pattern = {1000, 1000, 1000, 1000, 1000};
                    notificationCompat.setVibrate(pattern);
                }

                notificationCompat.setPriority(NotificationCompat.PRIORITY_HIGH);

                if (GlobalApp.getRingtoneFound() != null) {
                    notificationCompat.setSound(Uri.parse(GlobalApp.getRingtoneFound()));
                } else {
                    notificationCompat.setDefaults(NotificationCompat.DEFAULT_SOUND);
                }
            } else { //connection lost
                notificationCompat = new NotificationCompat.Builder(this, getString(R.string.CHANNEL_ID_LOST))
                        .setSmallIcon(GlobalApp.getAppContext().getApplicationInfo().icon)
                        .setContentTitle("Connection Alert");

                if (GlobalApp.getConnectionStatus() == GlobalApp.CONNECTION_STATUS_WIFI_LOST) {
                    notificationCompat.setContentText(getString(R.string.msg_wifi_lost) + "   Elapsed: " + elapsed);
                } else {
                    notificationCompat.setContentText(getString(R.string.msg_internet_lost) + "   Elapsed: " + elapsed);
                }

                if (GlobalApp.isVibrateEnabled()) {
                    long[] pattern = {1000, 1000, 1000, 1000, 1000};
                    notificationCompat.setVibrate(pattern);
                }

                notificationCompat.setPriority(NotificationCompat.PRIORITY_HIGH);

                if (GlobalApp.getRingtoneLost() != null) {
                    notificationCompat.setSound(Uri.parse(GlobalApp.getRingtoneLost()));
                } else {
                    notificationCompat.setDefaults(NotificationCompat.DEFAULT_SOUND);
                }
            }

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(GlobalApp.getAppContext());

            notificationManagerCompat.notify(0, notificationCompat.build());
        } catch (Exception e) {
            GlobalApp.logE(GlobalApp.getLogTag(), "Notification error: " + e.getMessage());
            GlobalApp.postToast(GlobalApp.getAppContext(), "Notification error: " + e.getMessage());
        }

        // increment notification id
        GlobalApp.setNotifyID(++id);
    }

    /**
     * Alert poster used by onTestConnection. The channel follows the found flag. Found alerts use
     * the found ringtone or the default sound. Lost alerts use the lost ringtone or the default
     * sound, and for Wi-Fi loss both text and ticker switch to the Wi-Fi message.
     */
    private void sendNotificationCompat(boolean found, String elapsed)
    {
        int id = GlobalApp.getNotifyID();
        int priority;
        //PRIORITY_HIGH pre-Nougat (23) - NOP
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) // Marshmellow (23)
        {
            priority = NotificationCompat.PRIORITY_DEFAULT;
        } else {
            priority = NotificationCompat.PRIORITY_HIGH;
        }

        try {
            NotificationCompat.Builder notificationCompat = createNotification (getString(R.string.CHANNEL_ID_FOUND), getString(R.string.notification_title_default), getString(R.string.msg_internet_found) + "   Elapsed: " + elapsed, Notification.CATEGORY_STATUS, priority, false);

            if (found) {
                if (GlobalApp.isVibrateEnabled()) {
                    long[] pattern = {1000, 1000, 1000, 1000, 1000};
                    notificationCompat.setVibrate(pattern);
                }
                if (GlobalApp.getRingtoneFound() != null) {
                    notificationCompat.setSound(Uri.parse(GlobalApp.getRingtoneFound()));
                } else {
                    notificationCompat.setDefaults(NotificationCompat.DEFAULT_SOUND);
                }
            } else { //connection lost
                // The lost builder starts with the Internet-lost text, which is kept unless the
                // status is Wi-Fi lost.
                notificationCompat = createNotification (getString(R.string.CHANNEL_ID_LOST), getString(R.string.notification_title_default), getString(R.string.msg_internet_lost) + "   Elapsed: " + elapsed, Notification.CATEGORY_STATUS, priority, false);

                if (GlobalApp.getConnectionStatus() == GlobalApp.CONNECTION_STATUS_WIFI_LOST) {
                    notificationCompat.setContentText(getString(R.string.msg_wifi_lost) + "   Elapsed: " + elapsed);
                    notificationCompat.setTicker(getString(R.string.msg_wifi_lost) + "   Elapsed: " + elapsed);
                }

                if (GlobalApp.getRingtoneLost() != null) {
                    notificationCompat.setSound(Uri.parse(GlobalApp.getRingtoneLost()));
                } else {
                    notificationCompat.setDefaults(NotificationCompat.DEFAULT_SOUND);
                }
            }

            // The vibration pattern alternates wait and vibrate times in ms: five 1000s mean wait,
            // buzz, wait, buzz, wait, so 2 s of vibration over 5 s. It is applied for both
            // outcomes, so found alerts get the same pattern set twice.
            if (GlobalApp.isVibrateEnabled()) {
                long[] pattern = {1000, 1000, 1000, 1000, 1000};
                notificationCompat.setVibrate(pattern);
            }

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(GlobalApp.getAppContext());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) // Lollipop (21) - Marshmellow (23)
            {
                // Both branches post under NOTIFY_ID_EVENT, so the event alert appears beside the
                // foreground service notification and each alert replaces the previous one.
                notificationManagerCompat.notify(NOTIFY_ID_EVENT, notificationCompat.build());
            }
            else // Pre-Lollipop (P) or Post-Marshmellow
            {
                notificationManagerCompat.notify(NOTIFY_ID_EVENT, notificationCompat.build());
            }
        } catch (Exception e) {
            GlobalApp.logE(GlobalApp.getLogTag(), "Notification error: " + e.getMessage());
            GlobalApp.postToast(GlobalApp.getAppContext(), "Notification error: " + e.getMessage());
        }

        // increment notification id
        GlobalApp.setNotifyID(++id);
    }

    // Returns 1 = WiFi lost, 2 = Internet available, 3 = no Internet access
    public int isOnline() {

        String[] wiFiInfo = GlobalApp.getWiFiInfo();
        String ssid = wiFiInfo[0];
        String rssi = wiFiInfo[1];

        int returnValue = GlobalApp.CONNECTION_STATUS_LOST;

        if (GlobalApp.isAlertForLostWiFi())
        { // Check if WiFi connected first then test Internet access; otherwise return WIFI_LOST
            if (isWifiNetworkConnected())
            {
                // do nothing - fall through to Internet access test
            }
            else
            {
                // WIFI not connected
                return GlobalApp.CONNECTION_STATUS_WIFI_LOST;
            }
        }

        int timeout;
        try {
            // One value, in ms, serves as both connect and read timeout. "10000" allows up to 10 s
            // for each, so a test may block about 20 s; a non-numeric value falls back to 30000 ms
            // each.
            timeout = Integer.parseInt(GlobalApp.getUrlConnectReadTimeouts());
        } catch (NumberFormatException e) {
            timeout = 30 * 1000;
            GlobalApp.postToast(GlobalApp.getAppContext(), "connectionTestMainLoop() - Error parsing url timeouts!");
        }

        //checkout if we are in the UI thread - one way to do it
        if (Looper.myLooper() == Looper.getMainLooper()) {
            GlobalApp.logE(GlobalApp.getLogTag(), "Running on Main Thread.");
        }

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        try {
            // A failure here leaves networkInfo null, so the code falls into the LOST branch
            // below.
            networkInfo = connManager.getActiveNetworkInfo();
        } catch  (NullPointerException npe) {
            GlobalApp.postToast(GlobalApp.getAppContext(), getString(R.string.log_error_network_info));
            GlobalApp.setLogFileError(getString(R.string.log_error_network_info));
            GlobalApp.logE(GlobalApp.getLogTag(), getString(R.string.log_error_network_info));
            returnValue = GlobalApp.CONNECTION_STATUS_LOST;
        } catch (Exception e) {
            GlobalApp.setLogFileError("isOnline() - Exception getActiveNetworkInfo()" + e.getLocalizedMessage());
        }

        if (networkInfo != null && networkInfo.isConnected()) {

            //network is available and device is connected - may not have Internet access
            HttpURLConnection urlc = null;
            try {
                // The address comes from getConnectionURL, not the URL constant. The type URL here
                // still resolves to java.net.URL, because field names and type names live in
                // separate namespaces in Java.
                URL url = new URL(GlobalApp.getConnectionURL());
                urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(timeout);
                urlc.setReadTimeout(timeout);
                GlobalApp.logI(GlobalApp.getLogTag(), "Pending: urlc.connect()");
                urlc.connect();
                // Only exactly 200 counts as found. A 204, an unfollowed redirect such as http to
                // https (HttpURLConnection does not follow cross-protocol redirects), or a captive
                // portal's other code counts as LOST.
                if (urlc.getResponseCode() == 200) {
                    // The SSID and RSSI were read before the request, so the stored values are
                    // those from the start of the test. The last good SSID feeds
                    // processWeakWiFiRetries' "connected at least once" condition.
                    GlobalApp.setLastGoodSSID(ssid);
                    GlobalApp.setLogRSSI(rssi);
                    returnValue = GlobalApp.CONNECTION_STATUS_FOUND;
                } else {
                    returnValue = GlobalApp.CONNECTION_STATUS_LOST;
                }
            } catch (MalformedURLException mue) {
                GlobalApp.setLogFileError("URL Connect: MalformedURLException");
                GlobalApp.logE(GlobalApp.getLogTag(), "URL Connect: MalformedURLException" + mue.getLocalizedMessage());
                returnValue = GlobalApp.CONNECTION_STATUS_LOST;
            } catch (SocketTimeoutException ste) {
                GlobalApp.setLogFileError("URL Connect: SocketTimeoutException ");
                GlobalApp.logE(GlobalApp.getLogTag(), "URL Connect: SocketTimeoutException " + ste.getLocalizedMessage());
                returnValue = GlobalApp.CONNECTION_STATUS_LOST;
            } catch (IOException ioe) {
                GlobalApp.setLogFileError("IOException ");
                GlobalApp.logE(GlobalApp.getLogTag(), "URL Connect: IOException" + ioe.getLocalizedMessage());
                returnValue = GlobalApp.CONNECTION_STATUS_LOST;
            } catch (Exception e) {
                GlobalApp.setLogFileError("URL Connect: Unknown Exception " + e.getLocalizedMessage());
                GlobalApp.logE(GlobalApp.getLogTag(), "URL Connect: General Exception" + e.getLocalizedMessage());
                returnValue = GlobalApp.CONNECTION_STATUS_LOST;
            } finally {
                // Runs after success and after every caught exception, so no connection is left
                // open whatever the outcome.
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
        } else {
            returnValue = GlobalApp.CONNECTION_STATUS_LOST;
        }

        return returnValue;
    }

    //For Android < 28, we can get reasonable status of WiFi by testing SSID string vs 'unknown-ssid'
    //For Android >= 28, we check the supplicant state for 'COMPLETED'
    public boolean isWifiNetworkConnected ()
    {
        try {
            String[] wiFiInfo = GlobalApp.getWiFiInfo();
            String ssid = wiFiInfo[0];
            String supplicantState = wiFiInfo[2];

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                if (ssid != null && !ssid.toUpperCase().contains("UNKNOWN_SSID")) { //TODO: create R.string for 'unknown-ssid"
                    return true;
                } else {
                    // WiFi disabled or underlying network is disconnected
                    return false;
                }
            } else {
                if (supplicantState != null && supplicantState.toUpperCase().contains("COMPLETED")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            GlobalApp.postToast(GlobalApp.getAppContext(),"Error in \"isWifiNetworkConnected()\"");
        }

        // on error WiFi is treated as connected
        return true;
    }

} //ICAlertConnectTestService
