/*
 * Runs the connection-test loop end to end. Alarms go to the receiver, the receiver starts
 * ICAlertConnectTestService, and the service requests a LoopbackServer whose status each test
 * sets. Tests then check the request count, the next alarm, event notifications, the CSV log and
 * the wake lock. Alert tones and the loopback URL are stored before every test, so start succeeds
 * and requests reach the local server.
 */
package com.talsaza.internetconnectionalert;

import static com.talsaza.internetconnectionalert.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduledConnectionTest {

    /**
     * Answers every request with its current status: 200 counts as found, and 503 or a closed
     * server count as lost.
     */
    private LoopbackServer internet;

    @Before
    public void setUp() throws Exception {
        internet = new LoopbackServer();
        storeRingtones();
        store(R.string.key_connection_url, internet.url());
    }

    @After
    public void tearDown() {
        // GlobalApp's statics outlive the test, so the scheduler is switched off here.
        GlobalApp.setSchedulerEnabled(false);
        internet.close();
    }

    private StatisticsActivity start() {
        StatisticsActivity activity = launchMainScreen().get();
        clickMenu(activity, R.id.start_action);
        return activity;
    }

    /**
     * Sets what WifiManager reports: the supplicant state and the signal strength in dBm.
     */
    private static void wifi(SupplicantState state, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(state);
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Weak WiFi retries on, RSSI under -75, and a first real test that found the Internet. */
    private void weakWifiAfterAGoodTest() throws Exception {
        store(R.string.key_weak_wifi_retries, true);
        wifi(SupplicantState.COMPLETED, -80);
        start();
        // Leaves one request made, with a found result as the state that retries start from.
        runFirstConnectionTest();
    }

    @Test
    public void alarmCadenceFirstMarksThenTestsAtTheInterval() throws Exception {
        start();

        // The first alarm only marks the start: no request is made, and the next alarm is 8000 ms
        // away.
        runScheduledTest();
        assertEquals(0, internet.requests.get());
        assertEquals(8000, alarmDelay());

        runScheduledTest();
        assertEquals(1, internet.requests.get());
        // From then on, alarms follow the 120000 ms interval that resetGlobalApp sets.
        assertEquals(120000, alarmDelay());

        // An unparsable interval keeps the previous 120000 ms and shows a toast instead of
        // failing.
        GlobalApp.setTestInterval("two minutes");
        runScheduledTest();
        assertEquals(120000, alarmDelay());
        assertEquals("Error parsing test interval!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foundIsAlertedAndLoggedOnce() throws Exception {
        start();
        runFirstConnectionTest();

        Notification found = notification(ICAlertConnectTestService.NOTIFY_ID_EVENT);
        assertEquals(string(R.string.CHANNEL_ID_FOUND), found.getChannelId());
        // Elapsed time uses the days:hours:minutes:seconds form of convertMillis.
        assertTrue(text(found), text(found).matches("Internet found   Elapsed: \\d:\\d\\d:\\d\\d:\\d\\d"));
        List<String> log = csvLog();
        assertEquals(2, log.size());
        assertEquals("timestamp,event,elapsed time,restart status,RSSI,app version", log.get(0));
        String rssi = String.valueOf(((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi());
        // On this first row, the restart column holds the label set by resetGlobalApp, and the
        // RSSI is whatever WifiManager reports.
        assertTrue(log.get(1), log.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,Internet found,\\d:\\d\\d:\\d\\d:\\d\\d,App start-restart,"
                + rssi + "," + string(R.string.app_version)));

        // A second found result is no change: the same notification object stays and no row is
        // added.
        runScheduledTest();
        assertSame(found, notification(ICAlertConnectTestService.NOTIFY_ID_EVENT));
        assertEquals(2, csvLog().size());
    }

    @Test
    public void lostIsAlertedAndLoggedOnce() throws Exception {
        start();
        runFirstConnectionTest();

        // 503 makes the next test fail.
        internet.status = 503;
        runScheduledTest();
        Notification lost = notification(ICAlertConnectTestService.NOTIFY_ID_EVENT);
        assertEquals(string(R.string.CHANNEL_ID_LOST), lost.getChannelId());
        assertTrue(text(lost), text(lost).startsWith("Internet lost   Elapsed: "));
        List<String> log = csvLog();
        assertEquals(3, log.size());
        // Here the restart column is empty, unlike the first row.
        assertTrue(log.get(2), log.get(2).matches(".*,Internet lost,\\d:\\d\\d:\\d\\d:\\d\\d,,.*"));

        // A closed server is also lost, so this is no change and nothing new is alerted or logged.
        internet.close();
        runScheduledTest();
        assertSame(lost, notification(ICAlertConnectTestService.NOTIFY_ID_EVENT));
        assertEquals(3, csvLog().size());
    }

    @Test
    public void lostWifiIsAlertedWhenAsked() throws Exception {
        store(R.string.key_alert_for_lost_wifi, true);
        // Disconnected WiFi with lost-WiFi alerts on: the alert says WiFi lost, and no HTTP
        // request is made.
        wifi(SupplicantState.DISCONNECTED, -60);
        start();
        runFirstConnectionTest();

        Notification lost = notification(ICAlertConnectTestService.NOTIFY_ID_EVENT);
        assertEquals(string(R.string.CHANNEL_ID_LOST), lost.getChannelId());
        assertTrue(text(lost), text(lost).startsWith("WiFi lost   Elapsed: "));
        assertEquals(0, internet.requests.get());
        assertTrue(csvLog().get(1).contains(",WiFi lost,"));
    }

    @Test
    public void withNotificationsOffTheMainScreenShowsTheStatus() throws Exception {
        // With notifications off, the result goes to the service's notification on the default
        // channel and to a snackbar on the main screen.
        store(R.string.key_notifications_enable, false);
        StatisticsActivity activity = start();

        runFirstConnectionTest();

        Notification shown = notification(ICAlertConnectTestService.NOTIFY_ID_SERVICE);
        assertEquals(string(R.string.CHANNEL_ID_DEFAULT), shown.getChannelId());
        assertEquals(string(R.string.msg_testing_enabled) + string(R.string.msg_internet_found)
                + "\n(" + internet.url() + ")", snackbarText(activity));
    }

    @Test
    public void cpuAlwaysOnLoopsUntilCancel() throws Exception {
        // CPU-always-on with a 1000 ms interval makes the service keep testing on its own after
        // one alarm, while holding the wake lock.
        store(R.string.key_cpu_always_on, true);
        store(R.string.key_testing_interval, "1000");
        StatisticsActivity activity = start();

        fireAlarm();
        // Two requests after a single fired alarm show the service looping without new alarms.
        waitFor(() -> internet.requests.get() >= 2, 10000);
        assertTrue(GlobalApp.getWakeLock().isHeld());

        clickMenu(activity, R.id.cancel_action);
        // deliverStop carries out the stopService call that cancel made, which destroys the
        // service.
        deliverStop();
        assertLoopEndsAndLetsTheWakeLockGo();
    }

    @Test
    public void cpuAlwaysOnEndsWhenAndroidDestroysTheService() throws Exception {
        store(R.string.key_cpu_always_on, true);
        store(R.string.key_testing_interval, "1000");
        start();

        fireAlarm();
        waitFor(() -> internet.requests.get() >= 1, 10000);
        // Destroying the service without a cancel also ends the loop, but the scheduler stays
        // enabled.
        destroyService();
        assertLoopEndsAndLetsTheWakeLockGo();
        assertTrue(GlobalApp.isSchedulerEnabled());
    }

    /** The wake lock is let go, and more than a 1 s interval later no further test has run. */
    private void assertLoopEndsAndLetsTheWakeLockGo() throws InterruptedException {
        waitFor(() -> !GlobalApp.getWakeLock().isHeld(), 10000);
        int requests = internet.requests.get();
        // 1500 ms exceeds the 1000 ms interval, so a live loop would have made another request.
        Thread.sleep(1500);
        assertEquals(requests, internet.requests.get());
    }

    @Test
    public void weakWifiRetrySucceedsWithoutAlert() throws Exception {
        weakWifiAfterAGoodTest();
        Notification found = notification(ICAlertConnectTestService.NOTIFY_ID_EVENT);

        internet.status = 503;
        fireAlarm();
        // Request 2 is the failing test, since request 1 was the good first test; the server is
        // set back to 200 before the retry.
        waitFor(() -> internet.requests.get() == 2, 10000);
        internet.status = 200;
        long started = System.currentTimeMillis();
        waitFor(() -> !GlobalApp.getWakeLock().isHeld(), 30000);
        // One retry was enough: 3 requests in all, and at least 19000 ms passed before the run
        // ended.
        assertTrue(System.currentTimeMillis() - started >= 19000);
        assertEquals(3, internet.requests.get());
        // A good retry alerts nothing and logs nothing, since the state never left found.
        assertSame(found, notification(ICAlertConnectTestService.NOTIFY_ID_EVENT));
        assertEquals(2, csvLog().size());
    }

    @Test
    public void weakWifiAlertsLostAfterThreeFailedRetries() throws Exception {
        weakWifiAfterAGoodTest();

        internet.status = 503;
        long started = System.currentTimeMillis();
        fireAlarm();
        waitFor(() -> !GlobalApp.getWakeLock().isHeld(), 80000);
        assertTrue(System.currentTimeMillis() - started >= 59000);
        // 5 requests = the good first test + the failing test + three failed retries, which
        // together take at least 59000 ms.
        assertEquals(5, internet.requests.get());
        Notification lost = notification(ICAlertConnectTestService.NOTIFY_ID_EVENT);
        assertEquals(string(R.string.CHANNEL_ID_LOST), lost.getChannelId());
    }

    @Test
    public void shortIntervalEndsTestingAfterFiveMinutes() throws Exception {
        store(R.string.key_testing_interval, "30000");
        start();
        assertTrue(GlobalApp.isShortTestIntervalMode());
        runFirstConnectionTest();
        assertTrue(GlobalApp.isSchedulerEnabled());

        // Moves the device clock past five minutes of short-interval testing.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusSeconds(1));
        runScheduledTest();

        // The next test ends testing itself: the scheduler is off, the alarm is cancelled, a toast
        // is shown and the main screen is revealed.
        assertFalse(GlobalApp.isSchedulerEnabled());
        assertNull(nextAlarm());
        assertEquals("Testing ended automatically, for short test-intervals.", ShadowToast.getTextOfLatestToast());
        Intent revealed = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), revealed.getComponent().getClassName());
        // At this point the service has not been stopped yet.
        assertNull(shadowOf((Application) app()).getNextStoppedService());
        // Android reports the finished send; then the receiver cancels the alarm and stops the service.
        shadowOf(GlobalApp.createPendingIntentToRevealActivity(app())).callLastOnFinished(revealed, 0, null, null);
        Intent stopped = shadowOf((Application) app()).getNextStoppedService();
        assertEquals(ICAlertConnectTestService.class.getName(), stopped.getComponent().getClassName());
    }
}
