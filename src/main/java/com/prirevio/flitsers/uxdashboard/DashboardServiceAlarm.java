/*
 * Plays a rate-limited beep pattern whose tempo is set by an Alarm level. soundAlarm accepts a new
 * pattern only after the previous pattern's window has passed, then queues each beep on one shared
 * static Handler. The mute setting is read when each beep fires, not when it is queued, so muting
 * during a pattern silences the beeps still to come.
 */
package com.prirevio.flitsers.uxdashboard;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.prirevio.flitsers.FlitsApp;
import com.prirevio.flitsers.R;

public final class DashboardServiceAlarm {
    private DashboardServiceAlarm() {}

    /**
     * Each level pairs a beep count with the gap between beeps; their product is how long further
     * alarms are ignored, e.g. MEDIUM blocks for 2 × 2000 = 4000 ms and SLOW for 1 × 5000 = 5000
     * ms.
     */
    public enum Alarm {
        SLOW(1, 5000),
        MEDIUM(2, 2000),
        FAST(3, 1000);

        private int repeat;
        private long pauseMillis;
        Alarm(int repeat, long pauseMillis) {
            this.repeat = repeat;
            this.pauseMillis = pauseMillis;
        }

        public int getRepeats() {
            return this.repeat;
        }

        public long getPauseMillis() {
            return this.pauseMillis;
        }
    }

    /**
     * Handler used to manage the alarms coming from the service
     */
    private static Handler alarmHandler = new Handler();
    /**
     * Starts at class-load time, so the first soundAlarm call passes the time check.
     */
    private static long alarmReleaseTime = System.currentTimeMillis();

    public static void soundAlarm(final Context ctx, Alarm alarm) {
        if (System.currentTimeMillis() >= alarmReleaseTime) {
            alarmReleaseTime = System.currentTimeMillis() + alarm.getRepeats() * alarm.getPauseMillis();
            for (int i = 0; i < alarm.getRepeats(); i++) {
                // Beep i is delayed by i × pause, so FAST plays at 0, 1000 and 2000 ms.
                alarmHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!FlitsApp.Settings.isMuted(ctx)) {
                            final MediaPlayer beep = MediaPlayer.create(ctx,
                                    R.raw.uxdashboard_alarm_beep);
                            // Each beep gets its own MediaPlayer, released once playback
                            // completes.
                            beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    beep.release();
                                }
                            });
                            beep.start();
                        }
                    }
                }, i * alarm.getPauseMillis());
            }
        }
    }
}
