package com.talsaza.internetconnectionalert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

public class ICAlertAlarmReceiver extends BroadcastReceiver {
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    public static final String RESTART_ALARM = "Restart Alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A restart request only reschedules the alarm; it does not run a test.
        if(RESTART_ALARM.equals(intent.getAction())) {// Check if we should restart alarm
            setAlarm(context);
            return;
        }

        if(GlobalApp.isSchedulerEnabled()){
            if(GlobalApp.getWakeLock()!= null){
                // Reference counting is turned off so that the acquire from each alarm does not
                // stack up; a single release frees the lock however many alarms fired.
                GlobalApp.getWakeLock().setReferenceCounted(false);
                GlobalApp.getWakeLock().acquire();
                GlobalApp.logI(GlobalApp.getLogTag(),"Wakelock acquired.");
            }
            try {
                // From Android O on, starting a plain service from the background throws
                // IllegalStateException, so a foreground-service start is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, ICAlertConnectTestService.class));
                } else {
                    context.startService(new Intent(context, ICAlertConnectTestService.class));
                }
            }catch(IllegalStateException ise){// if the service can't be started, fall back to a notification sound and a toast, then reschedule
                GlobalApp.logI(GlobalApp.getLogTag(), "Error trying to start Service.\n" + ise.getMessage());
                GlobalApp.playAlarm(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                GlobalApp.postToast(GlobalApp.getAppContext(), "Error trying to start Service.");
                // No service runs to release the wake lock, so it is released here.
                if (GlobalApp.getWakeLock() != null && GlobalApp.getWakeLock().isHeld()) {
                    GlobalApp.getWakeLock().release();
                }
                setAlarm(GlobalApp.getAppContext());
            }
        }
    }

    public void setAlarm(final Context intentContext) {

        alarmMgr = (AlarmManager) intentContext.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same explicit intent yields the same PendingIntent each time, so
        // each call replaces the pending alarm rather than adding one, and cancel() matches it.
        alarmIntent = PendingIntent.getBroadcast(intentContext, 0, new Intent(intentContext, ICAlertAlarmReceiver.class), 0);
        long alarmTriggerTime; // delay in milliseconds before the next test

        // The delays run 2500 ms, then 8000 ms, then the preference interval on every later call.
        if(GlobalApp.isFirstStatusTest()) { // if this is the first test since user enabled scheduler, use a short delay before the next test
            alarmTriggerTime  = 2500L;
            GlobalApp.setSecondConnectionAttempt(true);
        }else if(GlobalApp.isSecondConnectionAttempt()) { // if the second connection attempt is pending, use a short delay before it
            alarmTriggerTime  = 8000L;
            GlobalApp.setSecondConnectionAttempt(false);
        }else { // otherwise, set delay before next test according to user preferences
            try {
                // The preference is read as milliseconds, so "120000" gives a two-minute delay.
                alarmTriggerTime = Integer.parseInt(GlobalApp.getTestInterval());
            } catch (NumberFormatException e) {
                alarmTriggerTime = 120000L; // if can't parse user preference, revert to default
                GlobalApp.postToast(GlobalApp.getAppContext(), "Error parsing test interval!");
            }
        }

        // Returns before scheduling, so no further alarm is set once the short interval has timed
        // out.
        if(GlobalApp.isShortTestIntervalTimedOut()) { // if the short test interval has timed out, reveal the Activity, then cancel the alarm and stop the Service.
            try {
                GlobalApp.createPendingIntentToRevealActivity(intentContext).send(0, new PendingIntent.OnFinished() {
                    @Override
                    public void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode, String resultData, Bundle resultExtras) {
                        GlobalApp.logI(GlobalApp.getLogTag(), this.getClass().getSimpleName() + " - cancel alarm, stop Service");
                        cancelAlarm(intentContext);
                    }
                }, null);
            } catch (PendingIntent.CanceledException e) {
                GlobalApp.logE(GlobalApp.getLogTag(), this.getClass().getSimpleName() + "Error PendingIntent.send() to launching Activity.");
            }
            return;
        }

        // Activate the alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes do not shift the
            // alarm, and it wakes the device; this variant also fires in Doze.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmTriggerTime, alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmTriggerTime, alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmTriggerTime, alarmIntent);
        }
        GlobalApp.logI(GlobalApp.getLogTag(), "Test Interval: " + alarmTriggerTime);
    }

    public void cancelAlarm(Context context) {
        GlobalApp.setSchedulerEnabled(false); // Disable scheduler in GlobalApp so that onReceive() no longer starts the test Service.
        // alarmMgr is set only by setAlarm() on this same instance.
        if (alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }
        context.stopService(new Intent(context, ICAlertConnectTestService.class));
    }

    public void restartAlarm(){
        // todo Not implemented yet.
    }
}
