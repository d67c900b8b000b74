/*
 * Drives StatisticsActivity through AppTestSupport as a user would: launch from the launcher,
 * toolbar menu clicks, the floating button and answers to permission requests. It then checks
 * dialogs, snackbars, alarms, notification channels and location listeners. Each test begins with
 * launchMainScreen, which resets GlobalApp's static state, so preferences stored before it are
 * what the screen loads. Menu state is read through menuItem, which opens the overflow so the
 * activity prepares the items first.
 */
package com.talsaza.internetconnectionalert;

import static com.talsaza.internetconnectionalert.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void appOpensItsMainScreen() {
        StatisticsActivity activity = launchMainScreen().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Internet Connection Alert", toolbar.getTitle());
        assertNotNull(activity.findViewById(R.id.fab));
        assertTrue(menuItem(activity, R.id.start_action).isEnabled());
        // With no alert tones stored, the launch itself opens this warning; in the next test,
        // stored tones leave no dialog.
        assertEquals("Looping alarm warning", dialogTitle());
    }

    @Test
    public void openingLoadsStoredSettingsAndThemeWithoutTheToneWarning() {
        storeRingtones();
        store(R.string.key_dark_theme_enabled, true);
        // Stored before launch, so the activity's startup read of preferences is what fills
        // GlobalApp.
        store(R.string.key_connection_url, "http://127.0.0.1:1/stored");

        StatisticsActivity activity = launchMainScreen().get();

        assertNull(dialogTitle());
        assertEquals(R.style.AppTheme_Dark_NoActionBar, activity.getThemeResId());
        assertEquals("http://127.0.0.1:1/stored", GlobalApp.getConnectionURL());
        assertEquals(TONE_LOST, GlobalApp.getRingtoneLost());
    }

    @Test
    public void fabShowsTheStatusSnackbar() {
        StatisticsActivity activity = launchMainScreen().get();
        View fab = activity.findViewById(R.id.fab);

        // With the scheduler off, the snackbar only reports that testing is disabled.
        fab.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(string(R.string.msg_testing_disabled), snackbarText(activity));

        // GlobalApp's statics are set directly instead of running a test. No URL is stored, so the
        // message ends with the default URL in parentheses.
        GlobalApp.setSchedulerEnabled(true);
        GlobalApp.setConnectionStatus(GlobalApp.CONNECTION_STATUS_LOST);
        fab.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(string(R.string.msg_testing_enabled) + string(R.string.msg_internet_lost)
                + "\n(" + string(R.string.default_connection_URL) + ")", snackbarText(activity));
    }

    @Test
    public void startWithoutAlertTonesAsksForThemAndStaysOff() {
        StatisticsActivity activity = launchMainScreen().get();

        // Without tones, start stops at a dialog asking for them and leaves the menu usable for
        // another try.
        clickMenu(activity, R.id.start_action);

        assertEquals("Notification Alerts Not Set", dialogTitle());
        assertFalse(GlobalApp.isSchedulerEnabled());
        assertNull(nextAlarm());
        assertTrue(menuItem(activity, R.id.start_action).isEnabled());
    }

    @Test
    public void startCreatesTheChannelsAndSetsTheAlarm() {
        storeRingtones();
        StatisticsActivity activity = launchMainScreen().get();

        clickMenu(activity, R.id.start_action);

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(string(R.string.CHANNEL_ID_DEFAULT)));
        NotificationChannel found = nm.getNotificationChannel(string(R.string.CHANNEL_ID_FOUND));
        NotificationChannel lost = nm.getNotificationChannel(string(R.string.CHANNEL_ID_LOST));
        // Each event channel carries the stored tone of its event as its sound.
        assertEquals(TONE_FOUND, found.getSound().toString());
        assertEquals(TONE_LOST, lost.getSound().toString());
        assertTrue(GlobalApp.isSchedulerEnabled());
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // The first alarm is an exact wakeup on elapsed time, 2500 ms after start with a zero
        // window. It is aimed at ICAlertAlarmReceiver, not at the service.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(2500, alarmDelay());
        assertEquals(0, alarm.getWindowLengthMs());
        assertEquals(ICAlertAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Start is disabled while testing runs. No dialog appears, since tones are stored and the
        // interval is the 120000 ms default.
        assertFalse(menuItem(activity, R.id.start_action).isEnabled());
        assertNull(dialogTitle());
    }

    @Test
    public void startWithAShortIntervalWarns() {
        storeRingtones();
        // 30000 ms is below the 120000 ms default that resetGlobalApp sets; start still goes ahead
        // but warns and turns on short-interval mode.
        store(R.string.key_testing_interval, "30000");
        StatisticsActivity activity = launchMainScreen().get();

        clickMenu(activity, R.id.start_action);

        assertTrue(GlobalApp.isSchedulerEnabled());
        assertEquals("Short test-interval warning", dialogTitle());
        assertTrue(GlobalApp.isShortTestIntervalMode());
    }

    @Test
    public void cancelStopsTestingWithEmptyFields() throws Exception {
        storeRingtones();
        StatisticsActivity activity = launchMainScreen().get();
        clickMenu(activity, R.id.start_action);
        // Captured before cancelling, because nextAlarm() is null afterwards; it is fired below to
        // show that a late alarm does nothing.
        PendingIntent alarm = nextAlarm().operation;

        clickMenu(activity, R.id.cancel_action);

        assertFalse(GlobalApp.isSchedulerEnabled());
        assertNull(nextAlarm());
        // Cancel also asks Android to stop the connection test service, which shows up here as a
        // recorded stopService call.
        Intent stopped = shadowOf((Application) app()).getNextStoppedService();
        assertEquals(ICAlertConnectTestService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(menuItem(activity, R.id.start_action).isEnabled());
        // Sending the stale PendingIntent after cancel leads to no service start.
        alarm.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf((Application) app()).getNextStartedService());
    }

    @Test
    public void grantedPermissionsLeadToLocationUpdates() {
        StatisticsActivity activity = launchMainScreen().get();
        // Launch asks for external storage first; location is asked for only after that request is
        // granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grant(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, activity.MY_PERMISSIONS_REQUEST_ACCESS_STORAGE);
        // Granting storage shows the location rationale instead of requesting location at once;
        // its positive button makes the request.
        AlertDialog rationale = latestDialog();
        assertEquals(string(R.string.title_location_permission), dialogTitle());
        assertEquals(string(R.string.text_location_permission), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grant(activity, Manifest.permission.ACCESS_FINE_LOCATION, StatisticsActivity.MY_PERMISSIONS_REQUEST_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(activity.provider);
        location.setLatitude(32.5);
        location.setLongitude(34.25);
        // Earlier log lines are cleared, so the checks below see only what the location update
        // produced.
        ShadowLog.clear();
        shadowOf(lm).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        // The activity logs latitude and longitude under separate tags, with the values as plain
        // decimal strings.
        assertTrue(logged("Location info: Lat", "32.5"));
        assertTrue(logged("Location info: Lng", "34.25"));
    }

    @Test
    public void permissionsGrantedBeforeLaunchGiveLocationUpdatesWhileShown() {
        storeRingtones();
        // With storage granted before launch, its request is skipped and the first launch goes
        // straight to the location rationale.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchMainScreen();
        assertEquals(string(R.string.title_location_permission), dialogTitle());

        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second launch with both permissions granted registers the activity itself as a
        // location listener.
        ActivityController<StatisticsActivity> controller = launchMainScreen();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(List.of(controller.get()), shadowOf(lm).getLocationUpdateListeners());
        // The activity stops listening when paused and listens again on resume.
        controller.pause();
        assertEquals(List.of(), shadowOf(lm).getLocationUpdateListeners());
        controller.resume();
        assertEquals(List.of(controller.get()), shadowOf(lm).getLocationUpdateListeners());
    }

    @Test
    public void deniedPermissionsSaySo() {
        StatisticsActivity activity = launchMainScreen().get();

        // Results are delivered directly without granting anything, so each denial produces a
        // dialog with its own message.
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST_ACCESS_STORAGE,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("External Storage Permission is denied!", shadowOf(latestDialog()).getMessage().toString());

        activity.onRequestPermissionsResult(StatisticsActivity.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Device Location Permission is denied!", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void notificationTapOpensTheMainScreen() throws Exception {
        launchMainScreen();

        // Sending GlobalApp's reveal PendingIntent starts the main screen with a MAIN action, as a
        // tap on a notification would.
        GlobalApp.createPendingIntentToRevealActivity(app()).send();

        Intent started = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test
    public void themeFlippedWhileAwayRestartsInDarkTheme() {
        ActivityController<StatisticsActivity> controller = launchMainScreen();
        // The screen is stopped, as when the user leaves it, before the theme changes.
        controller.pause().stop();

        store(R.string.key_dark_theme_enabled, true);
        // Both the stored preference and GlobalApp's flag are switched while the screen is away.
        GlobalApp.setDarkTheme(true);
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();

        StatisticsActivity old = controller.get();
        // On return, the old activity finishes itself and starts a new one.
        assertTrue(old.isFinishing());
        Intent restart = shadowOf(old).getNextStartedActivity();
        // launch() skips resetGlobalApp, so the replacement keeps the dark flag and must come up
        // dark and stay open.
        StatisticsActivity fresh = launch(restart).get();
        assertEquals(R.style.AppTheme_Dark_NoActionBar, fresh.getThemeResId());
        assertFalse(fresh.isFinishing());
    }

    private static void grant(StatisticsActivity activity, String permission, int requestCode) {
        // The grant is recorded on the app first, so any later permission check agrees with the
        // result. Idling then runs what the result handler posted.
        shadowOf((Application) app()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[] {permission},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Tag and message must both match exactly; partial text does not count.
            if (tag.equals(item.tag) && message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
