/*
 * Checks and reports internet connectivity from a background IntentService. Each delivered intent
 * first promotes the service to the foreground with an ongoing high-priority notification, then
 * blocks its worker thread for 20 seconds. isOnline classifies the connection in three steps: it
 * reads the active network from ConnectivityManager, checks GlobalApp's WiFi alert setting and
 * WiFi info, and then sends an HTTP probe to GlobalApp's configured URL. sendNotificationCompat
 * turns a found or lost result into an alert, using GlobalApp's ringtone and vibrate settings.
 * loadFromNetwork, downloadUrl and readIt form a chain that fetches a page as one string.
 */
package com.talsaza.internetconnectionalert;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

//
// Instance data
//

public class ICAlertSchedulingService extends IntentService {

    public static final String TAG = "Scheduling Demo";
    public static final String URL = "http://www.google.com";
    public static final String SEARCH_STRING = "doodle";
    /**
     * The foreground notification and sendNotificationX both post with this id, so a
     * sendNotificationX post updates the foreground notification rather than adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;


    //
    // Constructors
    //

    public ICAlertSchedulingService() {
        // IntentService uses this name to label its single worker thread, on which onHandleIntent
        // runs one intent at a time.
        super("SchedulingService");
    }

    //
    //  Methods to implement / override
    //


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
//
// This creates (technically relaunches) a Foreground service, to remain running for the duration of our task
//
        startForeground(NOTIFICATION_ID, createNotification());

        // This runs after startForeground, so the whole blocking wait happens while the service is
        // in the foreground; IntentService stops itself once its queue is empty.
        doIntensiveWork();
    }

    //
    // Class and private methods
    //
    protected void doIntensiveWork() {
        // Sleeps 20 s on the worker thread. An interrupt ends the wait early and is only printed,
        // so onHandleIntent still returns normally.
        try {
            Thread.sleep(20000);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    private void sendSnackbarMessage() {
        // Hands a message to StatisticsActivity's static handler: what selects snackbar display,
        // and obj carries the Integer 4, which is interpreted by that handler.
        Message msg = new Message();
        msg.what = GlobalApp.MSG_DISPLAY_SNACKBAR;
        msg.obj = 4;
        StatisticsActivity.MSG_HANDLER.sendMessage(msg);
    }

    private void sendNotificationX(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens StatisticsActivity; both the request code and the flags
        // are 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, StatisticsActivity.class), 0);

        // The single-argument Builder sets no channel. BigTextStyle shows the full msg when
        // expanded, and setContentText gives the collapsed line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(getString(R.string.connection_alert))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg)).setContentText(msg);

        builder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    // Creates a Notification to put our Android Service into the foreground
    //
    private Notification createNotification() {

        NotificationCompat.Builder notificationBuilder = null;

        try {
            // Uses the found channel and the app's launcher icon; setOngoing stops the user from
            // swiping it away while the service runs.
            notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.CHANNEL_ID_FOUND))
                    .setSmallIcon(GlobalApp.getAppContext().getApplicationInfo().icon)
                    .setContentTitle("Connection Alert")
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        } catch (Exception e) {
            GlobalApp.logE(GlobalApp.getLogTag(), "createNotification error: " + e.getMessage());
            GlobalApp.postToast(GlobalApp.getAppContext(), "createNotification error: " + e.getMessage());
        }

// Build the notification
        return notificationBuilder.build();
    }

    /**
     * found picks the found channel and message. Otherwise the lost channel is used, with text
     * chosen by GlobalApp's connection status. sinceLast is appended after "   Elapsed: ", so
     * found=true with "00:05" gives msg_internet_found + "   Elapsed: 00:05".
     */
    private void sendNotificationCompat(boolean found, String sinceLast) {
        try {
            NotificationCompat.Builder mBuilder;
            if (found) {
                mBuilder = new NotificationCompat.Builder(this, this.getString(R.string.CHANNEL_ID_FOUND))
                        .setSmallIcon(GlobalApp.getAppContext().getApplicationInfo().icon)
                        .setContentTitle("Connection Alert")
                        .setContentText(this.getString(R.string.msg_internet_found) + "   Elapsed: " + sinceLast)
                        .setOngoing(true);

                if (GlobalApp.isVibrateEnabled()) {
                    // The first value is the delay and the rest alternate on and off: wait 1 s,
                    // buzz 1 s, pause 1 s, buzz 1 s, pause 1 s, which gives two buzzes over 5 s.
                    mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                }
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                // A stored ringtone string is parsed as a URI; without one, the system default
                // sound is used.
                if (GlobalApp.getRingtoneFound() != null) {
                    mBuilder.setSound(Uri.parse(GlobalApp.getRingtoneFound()));
                } else {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                }

            } else {
                mBuilder = new NotificationCompat.Builder(this, this.getString(R.string.CHANNEL_ID_LOST))
                        .setSmallIcon(GlobalApp.getAppContext().getApplicationInfo().icon)
                        .setContentTitle("Connection Alert")
                        .setOngoing(true);
                // Only the WIFI_LOST status gets the WiFi message; every other lost status gets
                // the internet-lost text.
                if (GlobalApp.getConnectionStatus() == GlobalApp.CONNECTION_STATUS_WIFI_LOST) {   // WiFi lost
                    mBuilder.setContentText(this.getString(R.string.msg_wifi_lost) + "   Elapsed: " + sinceLast);
                } else {
                    mBuilder.setContentText(this.getString(R.string.msg_internet_lost)
                            + "   Elapsed: " + sinceLast);
                }
                if (GlobalApp.isVibrateEnabled()) {
                    mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                }
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                if (GlobalApp.getRingtoneLost() != null) {
                    mBuilder.setSound(Uri.parse(GlobalApp.getRingtoneLost()));
                } else {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }

            // Uses the application context, so posting does not depend on this service instance.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(GlobalApp.getAppContext());

            // Fixed id 0, so each new notification replaces the previous one
            notificationManager.notify(0, mBuilder.build());

        } catch (Exception ex) {
            // Any build or post failure is logged and toasted here, so the caller never sees an
            // exception.
            GlobalApp.logE(GlobalApp.getLogTag(), "Notification error: " + ex.getMessage());
            GlobalApp.postToast(GlobalApp.getAppContext(), "Notification error: " + ex.getMessage());
        }
    }

    // Check internet connectivity
    // Returns 1 = no WiFi, 2 = online, 3 = unknown / not available
    public int isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = null;

// The getActiveNetworkInfo() call will cause a NullPointerException to be thrown on a device that is not actively connected to a network.
        try {
            // If this throws anything other than NullPointerException, netInfo stays null and the
            // method ends at the final return CONNECTION_STATUS_LOST.
            netInfo = cm.getActiveNetworkInfo();
        } catch (NullPointerException npe) {
            GlobalApp.postToast(GlobalApp.getAppContext(), getString(R.string.log_error_network_info));
            GlobalApp.setLogFileError(getString(R.string.log_error_network_info));
            GlobalApp.logE(GlobalApp.getLogTag(), getString(R.string.log_error_network_info));
            return GlobalApp.CONNECTION_STATUS_LOST;
        } catch (Exception e) {
            // Assume host is down (event is recorded in the logfile)
            GlobalApp.setLogFileError("Exception" + e.getLocalizedMessage());
            e.printStackTrace();
        }

        // This runs before the netInfo test. When WiFi alerts are on and index 0 of GlobalApp's
        // WiFi info is null, WIFI_LOST is returned even if a network is connected.
        if (GlobalApp.isAlertForLostWiFi()) {     // Need to check for WiFi connection / availability?
            if (GlobalApp.getWiFiInfo()[0] == null) {  // Have no local WiFi information
                return GlobalApp.CONNECTION_STATUS_WIFI_LOST;
            }
        }

        // Only a connected active network gets the HTTP probe; a null or disconnected netInfo
        // falls to the final LOST.
        if (netInfo != null && netInfo.isConnected()) {
            HttpURLConnection urlc = null;
            try {
                URL url = new URL(GlobalApp.getConnectionURL());
                urlc = (HttpURLConnection) url.openConnection();
                // Connecting and reading the response are each bounded to 5 s.
                urlc.setConnectTimeout(5 * 1000); // 5 s
                urlc.setReadTimeout(5 * 1000); // 5 s
                urlc.connect();
                // Any other code, such as 204 or 500, is treated as lost.
                if (urlc.getResponseCode() == 200) { // 200 = "OK" code (http connection is fine).
                    return GlobalApp.CONNECTION_STATUS_FOUND;
                }
                else {
                    return GlobalApp.CONNECTION_STATUS_LOST;
                }
            } catch (MalformedURLException mue) {
                // Each of these catches falls through to return CONNECTION_STATUS_LOST.
                GlobalApp.setLogFileError("MalformedURLException");
                GlobalApp.logE(GlobalApp.getLogTag(), "MalformedURLException");
            } catch (SocketTimeoutException ste) {
                GlobalApp.setLogFileError("SocketTimeoutException " + ste.getLocalizedMessage());
                GlobalApp.logE(GlobalApp.getLogTag(), "SocketTimeoutException " + ste.getLocalizedMessage());
            } catch (IOException e) {
                GlobalApp.setLogFileError("IOException " + e.getLocalizedMessage());
                GlobalApp.logE(GlobalApp.getLogTag(), "isOnline() - IOException");
            } catch (Exception e) {
                GlobalApp.setLogFileError("Exception " + e.getLocalizedMessage());
                GlobalApp.logE(GlobalApp.getLogTag(), "isOnline() - General Exception");
            } finally {
                // The finally block runs on both returns above too, so the connection is released
                // on every path.
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
        }
        return GlobalApp.CONNECTION_STATUS_LOST;
    }

    // Given a URL, establishes an HttpUrlConnection and retrieves
    // the web page content as a InputStream, which it returns as
    // a string.
    private String loadFromNetwork(String urlString) throws IOException {
        // The stream is closed in finally even when readIt throws; IOExceptions from downloadUrl
        // or readIt still propagate to the caller.
        InputStream stream = null;
        String str = "";
        try {
            stream = downloadUrl(urlString);
            str = readIt(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return str;
    }

    // Given a string representation of a URL, sets up a
    // connection and gets an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
        // Allows 15 s to connect and 10 s per read. getInputStream throws an IOException for HTTP
        // error statuses, and that exception reaches loadFromNetwork.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        return conn.getInputStream();
    }

    // Reads an InputStream and converts it to a String.
    private String readIt(InputStream stream) throws IOException {
        StringBuilder returnedData = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String currentLine = "";
        // readLine strips line terminators and nothing is added back, so "a\nb" comes back as
        // "ab".
        while ((currentLine = reader.readLine()) != null) {
            returnedData.append(currentLine);
        }
        reader.close();
        return returnedData.toString();
    }
}
