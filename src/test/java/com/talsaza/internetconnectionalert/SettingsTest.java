/*
 * Robolectric tests that drive the Settings screen along a user's path. The main screen's menu
 * starts SettingsActivity, and preferences are then clicked or changed through their change
 * listeners. Results are checked in GlobalApp, in the default shared preferences, and in the
 * toasts, dialogs and intents the screen produces. Each test builds the main screen and keeps its
 * controller in a field, so Settings can be left and the main screen restarted in lifecycle order.
 * The main looper is idled after each simulated action so that posted work runs before the
 * assertions.
 */
package com.talsaza.internetconnectionalert;

import static com.talsaza.internetconnectionalert.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Controller of the main screen, set by openSettings or startTesting; one of them must run
     * before settingsFromMainMenu or backToMain, which both use it.
     */
    private ActivityController<StatisticsActivity> main;
    /**
     * Only tests that need a reachable URL create this server, so it stays null elsewhere and
     * tearDown checks for that.
     */
    private LoopbackServer internet;

    @After
    public void tearDown() {
        // Testing is switched off after every test so a run started by one test does not carry
        // into the next one.
        GlobalApp.setSchedulerEnabled(false);
        if (internet != null) {
            internet.close();
        }
    }

    /** The main screen, then its menu item Settings. */
    private SettingsActivity openSettings() {
        main = launchMainScreen();
        return settingsFromMainMenu();
    }

    /**
     * Selects the Settings menu item and stops the main screen as Android does when another
     * activity covers it. It then builds SettingsActivity from the intent the main screen started.
     */
    private SettingsActivity settingsFromMainMenu() {
        clickMenu(main.get(), R.id.action_prefs);
        // Pausing and stopping here lets backToMain later bring the same controller back through
        // restart, start and resume.
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Runs whatever SettingsActivity posted during setup, so assertions see its settled state.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Leaves Settings for the main screen, as Back or Up does. */
    private void backToMain(SettingsActivity settings) {
        // Sends the Up item id; the assertion requires Settings to finish itself on it.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        // Returns the stopped main screen through the same lifecycle steps Android uses on coming
        // back, so its restart and resume code runs.
        main.restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    private static PreferenceFragment fragment(SettingsActivity settings) {
        // Settings puts its PreferenceFragment in the activity's content container, so it is found
        // by that container's id.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference pref(SettingsActivity settings, int key) {
        // Preference keys are string resources, so the resource id is turned into its key text
        // first.
        return fragment(settings).findPreference(string(key));
    }

    private static void click(SettingsActivity settings, int key) {
        // Clicking with the preference screen follows the path a tap takes, so checkbox toggles
        // and click listeners both run.
        pref(settings, key).performClick(fragment(settings).getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** A value entered in the preference's dialog: its change listener, then the preference keeps it. */
    private static void change(SettingsActivity settings, int key, String value) {
        Preference preference = pref(settings, key);
        // Only the change listener runs, not the dialog. When it returns false the value is
        // rejected and the preference keeps its old value. Preferences of any type other than
        // ListPreference or EditTextPreference would fail the cast.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(value);
            } else {
                ((EditTextPreference) preference).setText(value);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static String stored(int key) {
        // Reading the whole map means a missing key gives null, which the concatenation turns into
        // the text "null". A stored Boolean false becomes "false", so tests can compare plain
        // strings.
        return PreferenceManager.getDefaultSharedPreferences(app()).getAll().get(string(key)) + "";
    }

    /**
     * Stores ringtones, then starts testing from the main menu. The main field is set, so
     * settingsFromMainMenu can follow.
     */
    private void startTesting() {
        storeRingtones();
        main = launchMainScreen();
        clickMenu(main.get(), R.id.start_action);
    }

    @Test
    public void opensFromTheMainMenuWithSummariesAndUp() {
        storeRingtones();
        // Stored after storeRingtones, the empty text replaces the lost tone, so its summary must
        // read as silent.
        store(R.string.key_notifications_ringtone_lost, "");
        store(R.string.key_connection_url, "http://127.0.0.1:9/ping");
        // 300000 ms must be shown as "5 minutes", and 60000 ms as "60 seconds".
        store(R.string.key_testing_interval, "300000");
        store(R.string.key_url_timeouts, "60000");

        SettingsActivity settings = openSettings();

        ActionBar bar = settings.getSupportActionBar();
        // The Up flag must be set for the arrow whose item id backToMain sends.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(settings.findViewById(android.support.v7.appcompat.R.id.action_bar).isShown());
        assertTrue(fragment(settings).getView().isShown());
        assertEquals("http://127.0.0.1:9/ping", pref(settings, R.string.key_connection_url).getSummary());
        assertEquals("5 minutes", pref(settings, R.string.key_testing_interval).getSummary());
        assertEquals("60 seconds", pref(settings, R.string.key_url_timeouts).getSummary());
        // The expected summary is the title Android's RingtoneManager gives the stored tone, so
        // the test does not depend on that title's text.
        String title = RingtoneManager.getRingtone(settings, Uri.parse(TONE_FOUND)).getTitle(settings);
        assertEquals(title, pref(settings, R.string.key_notifications_ringtone_found).getSummary());
        assertEquals(string(R.string.pref_ringtone_silent), pref(settings, R.string.key_notifications_ringtone_lost).getSummary());
        backToMain(settings);
    }

    @Test
    public void connectionSettingsSetTheNextTest() throws Exception {
        internet = new LoopbackServer();
        startTesting();
        SettingsActivity settings = settingsFromMainMenu();

        // These changes are made while testing runs, so they must reach GlobalApp at once as well
        // as storage.
        change(settings, R.string.key_connection_url, internet.url());
        change(settings, R.string.key_testing_interval, "300000");
        change(settings, R.string.key_url_timeouts, "10000");
        assertEquals(internet.url(), GlobalApp.getConnectionURL());
        assertEquals("10000", GlobalApp.getUrlConnectReadTimeouts());
        assertEquals(internet.url(), stored(R.string.key_connection_url));
        assertEquals("300000", stored(R.string.key_testing_interval));
        assertEquals("10000", stored(R.string.key_url_timeouts));
        backToMain(settings);

        // After returning, the first connection test must reach the loopback server exactly once
        // and schedule the next test after the 300000 ms just set.
        runFirstConnectionTest();
        assertEquals(1, internet.requests.get());
        assertEquals(300000, alarmDelay());
    }

    @Test
    public void shortIntervalWhileTestingWarns() {
        startTesting();
        SettingsActivity settings = settingsFromMainMenu();

        // With testing on, 30000 ms brings the warning dialog and switches GlobalApp into
        // short-interval mode.
        change(settings, R.string.key_testing_interval, "30000");

        assertEquals("Short test-interval warning", dialogTitle());
        assertTrue(GlobalApp.isShortTestIntervalMode());
    }

    @Test
    public void checkBoxesAndSwitchesSetTheApp() {
        startTesting();
        SettingsActivity settings = settingsFromMainMenu();

        // Each click toggles a checkbox, and the assertion after it checks the matching GlobalApp
        // flag.
        click(settings, R.string.key_alert_for_lost_wifi);
        assertTrue(GlobalApp.isAlertForLostWiFi());
        click(settings, R.string.key_cpu_always_on);
        assertFalse(GlobalApp.isSchedulerAlarmBasedTiming());
        // Turning on weak-WiFi retries also turns lost-WiFi alerts off: in GlobalApp, in the
        // checkbox and in storage, as the next three assertions require.
        click(settings, R.string.key_weak_wifi_retries);
        assertTrue(GlobalApp.isWeakWiFiRetries());
        assertFalse(GlobalApp.isAlertForLostWiFi());
        assertFalse(((CheckBoxPreference) pref(settings, R.string.key_alert_for_lost_wifi)).isChecked());
        assertEquals("false", stored(R.string.key_alert_for_lost_wifi));
        click(settings, R.string.key_notifications_enable);
        assertFalse(GlobalApp.isNotificationsEnabled());
        // The vibrate flag still changes in GlobalApp, yet the latest toast must begin with the
        // "not updated" text.
        click(settings, R.string.key_vibrate);
        assertTrue(GlobalApp.isVibrateEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alert setting not updated!"));
    }

    @Test
    public void pickedRingtonesAreSetAndStored() {
        SettingsActivity settings = openSettings();
        // With no found tone stored, GlobalApp reports null and the key is absent from storage.
        assertNull(GlobalApp.getRingtoneFound());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains(string(R.string.key_notifications_ringtone_found)));

        click(settings, R.string.key_notifications_ringtone_found);
        pick(settings, Uri.parse(TONE_FOUND));
        assertEquals(TONE_FOUND, GlobalApp.getRingtoneFound());
        assertEquals(TONE_FOUND, stored(R.string.key_notifications_ringtone_found));

        click(settings, R.string.key_notifications_ringtone_lost);
        // A null picked URI means silent: GlobalApp and storage both get the empty string, and the
        // summary shows the silent text.
        pick(settings, null);
        assertEquals("", GlobalApp.getRingtoneLost());
        assertEquals("", stored(R.string.key_notifications_ringtone_lost));
        assertEquals(string(R.string.pref_ringtone_silent), pref(settings, R.string.key_notifications_ringtone_lost).getSummary());
    }

    /** The system's ringtone picker answers. */
    private static void pick(SettingsActivity settings, Uri tone) {
        // The click must have started the system ringtone picker for a result. Its answer is fed
        // back as RESULT_OK with the picked URI, which may be null.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void darkThemeRestartsSettingsAndMainAndIsKept() {
        SettingsActivity settings = openSettings();

        // Toggling the dark theme finishes Settings and starts it again. The new instance is built
        // from that intent and must carry the dark theme.
        click(settings, R.string.key_dark_theme_enabled);
        assertTrue(settings.isFinishing());
        SettingsActivity dark = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(R.style.AppTheme_Dark, dark.getThemeResId());
        assertFalse(dark.isFinishing());

        // On return the main screen also finishes and restarts dark. A fresh launch afterwards is
        // still dark, which shows the choice was stored.
        backToMain(dark);
        assertTrue(main.get().isFinishing());
        StatisticsActivity darkMain = launch(shadowOf(main.get()).getNextStartedActivity()).get();
        assertEquals(R.style.AppTheme_Dark_NoActionBar, darkMain.getThemeResId());

        assertEquals(R.style.AppTheme_Dark_NoActionBar, launchMainScreen().get().getThemeResId());
    }

    @Test
    public void exportLogFileOffersTheCsvByMail() {
        SettingsActivity settings = openSettings();
        click(settings, R.string.key_export_log_file);
        // Before any log file exists, export only shows this toast.
        assertEquals("Log file not created.\n(permissions not set?)", ShadowToast.getTextOfLatestToast());

        // Creates the log file under the name export looks for, so the second click builds the
        // mail intents.
        GlobalApp.appendLogFileExternalFolder(string(R.string.log_file_name), true, false);
        click(settings, R.string.key_export_log_file);

        // Expected is a chooser wrapping an ACTION_SEND mail. It carries the subject, device
        // information in the body, and a content URI from the app's provider ending in the log
        // file name.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(string(R.string.choose_email_client), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals("Internet Connection Alert log file", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Device information:"));
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertEquals("com.talsaza.internetconnectionalert.provider", log.getAuthority());
        assertTrue(log.getPath().endsWith("/" + string(R.string.log_file_name)));
    }

    @Test
    public void versionShowsItsDialog() {
        SettingsActivity settings = openSettings();

        click(settings, R.string.key_version);

        assertEquals("Version " + string(R.string.app_version), dialogTitle());
        assertEquals(string(R.string.summary_version), shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void helpOpensTheCopiedPdf() throws Exception {
        // With the dark theme stored, help must copy and open the dark PDF asset.
        store(R.string.key_dark_theme_enabled, true);
        SettingsActivity settings = openSettings();

        click(settings, R.string.key_help_file);
        // The copy runs off the main thread, so the test waits, with a limit of 10000, until an
        // ACTION_VIEW intent has been started.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(settings).peekNextStartedActivity().getAction()), 10000);

        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.talsaza.internetconnectionalert.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The copy in the external log folder must match the asset byte for byte.
        File copy = new File(new File(GlobalApp.getLogFileExternalFolderPath("")), "ica_help_dark.pdf");
        byte[] asset = settings.getAssets().open("ica_help_dark.pdf").readAllBytes();
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void helpOpensNothingOnceItsScreenIsGone() throws Exception {
        SettingsActivity settings = openSettings();
        shadowOf(settings).clearNextStartedActivities();
        List<Runnable> copies = new ArrayList<>();
        // Background work is queued in copies instead of being run, so the test decides when each
        // copy runs relative to clearing the context.
        ShadowPausedAsyncTask.overrideExecutor(copies::add);

        // Gone before the copy starts, then gone after the copy ends.
        OpenLocalPDF beforeCopy = new OpenLocalPDF(settings, "ica_help");
        beforeCopy.execute();
        screenGone(beforeCopy);
        // Runs the queued copy; idling then delivers its result on the main thread, where the
        // missing context must stop the viewer.
        copies.remove(0).run();
        ShadowLooper.idleMainLooper();

        OpenLocalPDF afterCopy = new OpenLocalPDF(settings, "ica_help");
        afterCopy.execute();
        copies.remove(0).run();
        // Here the copy has already finished before the context is cleared, so only the
        // main-thread step finds it gone.
        screenGone(afterCopy);
        ShadowLooper.idleMainLooper();

        // Neither task may start an activity once its context reference is empty.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    /**
     * Clears the task's weak context reference through reflection, as happens when the screen is
     * collected. The field name must match OpenLocalPDF's field.
     */
    private static void screenGone(OpenLocalPDF help) throws ReflectiveOperationException {
        Field context = OpenLocalPDF.class.getDeclaredField("contextWeakReference");
        context.setAccessible(true);
        ((WeakReference<?>) context.get(help)).clear();
    }

    @Test
    public void resetTimestampOnlyWhileTestingIsOff() throws Exception {
        internet = new LoopbackServer();
        storeRingtones();
        store(R.string.key_connection_url, internet.url());
        store(R.string.key_last_event_timestamp, "2020-01-01 00:00:00");
        SettingsActivity settings = openSettings();
        // With the scheduler on, the reset click only shows a dialog and leaves the timestamp as
        // it was.
        GlobalApp.setSchedulerEnabled(true);
        click(settings, R.string.key_last_event_timestamp_reset);
        assertEquals("Reset elapsed-time timestamp", dialogTitle());
        assertFalse(GlobalApp.isLastEventTimestampReset());
        GlobalApp.setSchedulerEnabled(false);

        // With the scheduler off, the same click resets at once and confirms it with a toast.
        click(settings, R.string.key_last_event_timestamp_reset);
        assertEquals("\"Last Event\" timestamp is reset to NOW", ShadowToast.getTextOfLatestToast());
        backToMain(settings);
        clickMenu(main.get(), R.id.start_action);
        runFirstConnectionTest();

        String found = text(notification(ICAlertConnectTestService.NOTIFY_ID_EVENT));
        // After the reset, the elapsed time in the found notification must be under ten seconds:
        // the pattern accepts 0:00:00:00 through 0:00:00:09.
        assertTrue(found, found.matches("Internet found   Elapsed: 0:00:00:0\\d"));
    }

    @Test
    public void channelSoundChangedInTheSystemIsCopiedBack() {
        startTesting();
        clickMenu(main.get(), R.id.action_prefs);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        assertFalse(controller.get().isFinishing());

        // Settings is stopped before the channel changes, so its resume sees the change as it
        // would on return from the system's settings.
        controller.pause().stop();
        String newTone = "content://media/internal/audio/media/42";
        systemSetsChannelSound(R.string.CHANNEL_ID_FOUND, Uri.parse(newTone));
        controller.restart().start().resume();

        // On resume the found channel's sound is copied into GlobalApp and storage. The lost tone
        // stays as stored, and Settings finishes and starts itself again.
        assertEquals(newTone, GlobalApp.getRingtoneFound());
        assertEquals(newTone, stored(R.string.key_notifications_ringtone_found));
        assertEquals(TONE_LOST, stored(R.string.key_notifications_ringtone_lost));
        assertTrue(controller.get().isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The user sets a channel's sound in the system's settings; null turns it off. */
    private static void systemSetsChannelSound(int channelId, Uri sound) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel(string(channelId));
        // An existing channel's sound cannot be changed by creating it again, so the channel is
        // deleted and recreated with the new sound.
        nm.deleteNotificationChannel(channel.getId());
        channel.setSound(sound, new AudioAttributes.Builder().build());
        nm.createNotificationChannel(channel);
    }

    @Test
    public void channelSoundTurnedOffInTheSystemIsCopiedBack() {
        startTesting();
        // Both channels are silenced before Settings opens, so the copy happens as the screen
        // starts.
        systemSetsChannelSound(R.string.CHANNEL_ID_FOUND, null);
        systemSetsChannelSound(R.string.CHANNEL_ID_LOST, null);

        settingsFromMainMenu();

        assertNull(GlobalApp.getRingtoneFound());
        assertNull(GlobalApp.getRingtoneLost());
        // stored gives "null" when the key holds no value, so both tones are cleared in storage.
        assertEquals("null", stored(R.string.key_notifications_ringtone_found));
        assertEquals("null", stored(R.string.key_notifications_ringtone_lost));
    }
}
