package com.talsaza.internetconnectionalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Drives the app as Android joins it: launcher start, menu clicks, stored preferences. */
final class AppTestSupport {

    static final String TONE_FOUND = "content://media/internal/audio/media/11";
    static final String TONE_LOST = "content://media/internal/audio/media/12";

    /** The connection test service while Android keeps it running. */
    private static ServiceController<ICAlertConnectTestService> service;

    private AppTestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String string(int id) {
        return app().getString(id);
    }

    /**
     * A new app process: GlobalApp keeps its state in statics, and FileProvider caches the
     * storage folders of each test's device; both outlive one test in Robolectric's sandbox.
     */
    static void resetGlobalApp() {
        clearStaticMap(GlobalApp.class, "darkThemeStateChanged");
        clearStaticMap(android.support.v4.content.FileProvider.class, "sCache");
        GlobalApp.setSchedulerEnabled(false);
        GlobalApp.setConnectionStatus(GlobalApp.CONNECTION_STATUS_STARTUP);
        GlobalApp.setFirstStatusTest(true);
        GlobalApp.setFirstConnectionAttempt(true);
        GlobalApp.setSecondConnectionAttempt(false);
        GlobalApp.setLastConnectionAttempt(false);
        GlobalApp.setLastGoodSSID("");
        GlobalApp.setAlertForLostWiFi(false);
        GlobalApp.setWeakWiFiRetries(false);
        GlobalApp.setSchedulerAlarmBasedTiming(true);
        GlobalApp.setNotificationsEnabled(true);
        GlobalApp.setVibrateEnabled(false);
        GlobalApp.setRingtoneFound(null);
        GlobalApp.setRingtoneLost(null);
        GlobalApp.setTestInterval("120000");
        GlobalApp.setUrlConnectReadTimeouts("30000");
        GlobalApp.setShortTestIntervalMode(false);
        GlobalApp.setLastEventTimestampReset(false);
        GlobalApp.setDarkTheme(false);
        GlobalApp.setLogAppRestart("App start-restart");
    }

    private static void clearStaticMap(Class<?> owner, String field) {
        try {
            java.lang.reflect.Field map = owner.getDeclaredField(field);
            map.setAccessible(true);
            ((java.util.Map<?, ?>) map.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void store(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(string(key), value).commit();
    }

    static void store(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(string(key), value).commit();
    }

    static void storeRingtones() {
        store(R.string.key_notifications_ringtone_found, TONE_FOUND);
        store(R.string.key_notifications_ringtone_lost, TONE_LOST);
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app().getPackageName(), StatisticsActivity.class.getName());
    }

    /** A fresh app start: the launcher opens the main screen. */
    static ActivityController<StatisticsActivity> launchMainScreen() {
        resetGlobalApp();
        service = null;
        // The device's clock shows today's date, and its sounds play.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        return launch(launcherIntent());
    }

    static ActivityController<StatisticsActivity> launch(Intent intent) {
        ActivityController<StatisticsActivity> controller =
                Robolectric.buildActivity(StatisticsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Opens the toolbar's overflow menu, which prepares it as Android does, and returns an item. */
    static MenuItem menuItem(StatisticsActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();
        ShadowLooper.idleMainLooper();
        MenuItem item = toolbar.getMenu().findItem(id);
        toolbar.hideOverflowMenu();
        return item;
    }

    static void clickMenu(StatisticsActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogTitle() {
        AlertDialog dialog = latestDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    static String snackbarText(android.app.Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Runs the main looper until the condition holds; the app's worker threads post to it. */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf(alarmManager()).peekNextScheduledAlarm();
    }

    /**
     * Fires the alarm that the app set, as AlarmManager does, which drops it; the receiver's request to start
     * the connection test service is carried out as Android does (create once, then start).
     */
    static void fireAlarm() throws PendingIntent.CanceledException {
        shadowOf(alarmManager()).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf((Application) app()).getNextStartedService();
        if (start == null) {
            return;
        }
        if (service == null) {
            service = Robolectric.buildService(ICAlertConnectTestService.class, start).create();
        }
        service.withIntent(start).startCommand(0, 1);
    }

    /** Fires the alarm and waits until that test run has ended: the service lets the wake lock go. */
    static void runScheduledTest() throws PendingIntent.CanceledException {
        fireAlarm();
        waitFor(() -> !GlobalApp.getWakeLock().isHeld(), 10000);
        ShadowLooper.idleMainLooper();
    }

    /** Start's first alarm only marks the start; the second makes the first connection test. */
    static void runFirstConnectionTest() throws PendingIntent.CanceledException {
        runScheduledTest();
        runScheduledTest();
    }

    /** How long from now until the app's next alarm. */
    static long alarmDelay() {
        return nextAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
    }

    /** Carries out a stopService() call that the app made. */
    static void deliverStop() {
        Intent stop = shadowOf((Application) app()).getNextStoppedService();
        if (stop != null && service != null) {
            destroyService();
        }
    }

    /** Android destroys the running service on its own, as it may to reclaim memory. */
    static void destroyService() {
        service.destroy();
        service = null;
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static List<String> csvLog() throws IOException {
        java.io.File log = new java.io.File(GlobalApp.getLogFileExternalFolderPath(string(R.string.log_file_name)));
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : List.of();
    }

    /** The Internet: an HTTP server on the loopback address that answers with a settable status. */
    static final class LoopbackServer implements AutoCloseable {
        private final HttpServer server;
        volatile int status = 200;
        final AtomicInteger requests = new AtomicInteger();

        LoopbackServer() throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                int answer = status;
                requests.incrementAndGet();
                exchange.sendResponseHeaders(answer, -1);
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
