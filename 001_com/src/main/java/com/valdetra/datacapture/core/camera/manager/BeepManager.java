/*
 * Gives a scan its feedback: playBeepSoundAndVibrate plays the raw sound resource fixed at
 * construction when playBeep is on, which it is by default, and vibrates for VIBRATE_DURATION when
 * vibrate is on, which it is not by default.
 */
package com.valdetra.datacapture.core.camera.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

/**
 * Plays the scan sound from a raw resource and vibrates, each only while switched on.
 */
public class BeepManager {

    /**
     * Milliseconds, the unit that Vibrator.vibrate(long) takes.
     */
    private static final long VIBRATE_DURATION = 200L;

    private final Context context;
    private final int beepSoundResource;
    private boolean playBeep = true;
    private boolean vibrate = false;

    public BeepManager(Context context, int beepSoundResource) {
        // Keeps the application context, which outlives any activity passed in.
        this.context = context.getApplicationContext();
        this.beepSoundResource = beepSoundResource;
    }

    public boolean isPlayBeep() {
        return playBeep;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Synchronized, so calls from different threads run one at a time. Each call makes its own
     * MediaPlayer, so quick repeated calls can play overlapping beeps.
     */
    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep) {
            // create() answers null for a sound it cannot open: the scan goes on silently.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, beepSoundResource);
            if (mediaPlayer != null) {
                // Each player releases itself once its sound has finished.
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            }
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }
}
