/*
 * Wraps one MediaPlayer to stream audio from a URL, tracking the current URL, title, author,
 * duration and buffering percent. play(url, …) either resumes the loaded URL or resets the player
 * and prepares the new one asynchronously. The prepared callback starts playback only if isPlaying
 * is still set, so stop() during preparation keeps it silent. A per-URL listener gets buffering
 * and preparation events, while the global listener gets start and stop events.
 */
package com.calnelio.framework.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import java.io.IOException;

public class AudioController {
    private MediaPlayer player;
    private AudioControllerListener listener;
    private AudioControllerStateListener globalListener;
    private String currentUrl;
    private String title;
    private String author;
    private Context context;
    /**
     * Milliseconds from getDuration, zero until onPrepared runs; zero makes progress read 0 and
     * makes seek do nothing.
     */
    private int duration;
    private int bufferingProgress;
    /**
     * Intent to play rather than player state: onPrepared reads it to decide whether to start.
     */
    private boolean isPlaying = false;
    private boolean isPreparing = false;

    public AudioControllerStateListener getGlobalListener() {
        return globalListener;
    }

    public void setGlobalListener(AudioControllerStateListener stateListener) {
        this.globalListener = stateListener;
    }

    /**
     * Starts the already loaded source without checking isPreparing, unlike the URL overload.
     */
    public void play() {
        isPlaying = true;
        player.start();
        if (globalListener != null)
            globalListener.onStart();
    }

    public void play(String url, AudioControllerListener listener,
                     String author, String title) throws IOException {
        if (url.equals(currentUrl)) {
            isPlaying = true;
            // While preparing, start is left to onPrepared, which sees the isPlaying flag set
            // above.
            if (!isPreparing)
                player.start();
            // At 100 percent the track is reset and prepared again from the same URL, so playback
            // restarts from the beginning once prepared.
            if (getCurrentProgress() == 100) {
                isPreparing = true;
                player.reset();
                player.setDataSource(url);
                player.prepareAsync();
            }

        } else {
            // The previous URL's listener hears onStop before it is replaced.
            if (this.listener != null)
                this.listener.onStop();
            if (player.isPlaying())
                player.stop();
            // reset returns the player to the idle state, where setDataSource is allowed.
            player.reset();
            isPlaying = true;
            isPreparing = true;
            bufferingProgress = 0;
            duration = 0;
            currentUrl = url;
            this.author = author;
            this.title = title;
            this.listener = listener;
            if (listener != null)
                listener.onPrepareStart();
            player.setDataSource(url);
            player.prepareAsync();
        }
        if (globalListener != null)
            globalListener.onStart();
    }

    public AudioController(Context context) {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferingProgress = percent;
                if (listener != null)
                    listener.onBufferingProgress(percent);

            }
        });

        player.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing currentUrl makes the next play() of the same URL take the loading path
                // rather than resume.
                if (globalListener != null)
                    globalListener.onStop();
                isPlaying = false;
                player.reset();
                currentUrl = null;
            }
        });

        player.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = player.getDuration();
                if (listener != null)
                    listener.onPrepareStop();
                isPreparing = false;
                // If stop() ran during preparation, isPlaying is false and the prepared player is
                // left unstarted.
                if (isPlaying)
                    player.start();
            }
        });

        player.setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false means MediaPlayer then calls the completion listener, which
                // resets the player and clears currentUrl.
                return false;
            }
        });
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public AudioControllerListener getListener() {
        return listener;
    }

    public void setListener(AudioControllerListener listener, String forUrl) {
        // Listeners for any other URL are ignored; a null forUrl throws NullPointerException.
        if (forUrl.equals(currentUrl)) {
            this.listener = listener;
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public int getCurrentProgress() {
        // Percent of duration played: 30000 ms into a 120000 ms track gives 30000 * 100 / 120000 =
        // 25.
        if (duration != 0 && currentUrl != null)
            return (player.getCurrentPosition() * 100) / duration;
        return 0;
    }

    // 0-100
    public void seek(int progress) {
        // Only acts while the player is actually playing and after the duration is known.
        if (!player.isPlaying() || duration == 0)
            return;
        // Target position in milliseconds: seek(50) on a 200000 ms track seeks to 100000.
        int percent = (int) (duration * (progress / 100.0f));
        player.seekTo(percent);
    }

    public int getBufferingProgress() {
        return bufferingProgress;
    }

    /**
     * Unlike stop(), resets the player and clears currentUrl, so the next play() reloads even the
     * same URL.
     */
    public void dismiss() {
        if (globalListener != null)
            globalListener.onStop();
        isPlaying = false;
        currentUrl = null;
        player.reset();
    }

    /**
     * stop() pauses the player and keeps currentUrl, so a later play() with the same URL takes the
     * resume path.
     */
    public void stop() {
        if (globalListener != null)
            globalListener.onStop();
        isPlaying = false;
        player.pause();
    }

    public interface AudioControllerListener {
        void onBufferingProgress(int progress);

        void onPrepareStart();

        void onPrepareStop();

        void onStop();
    }

    public interface AudioControllerStateListener {
        void onStart();

        void onStop();

    }
}
