/*
 * Wraps one MediaPlayer in a small state machine: setAudioResource replaces any earlier player and
 * prepares the new one, play, pause and stop act only from the states that allow them, and the
 * completion callback rewinds to the start. stop releases the player, so a new setAudioResource is
 * needed before playing again.
 */
package com.selsaria.viewerplus.ui.extras.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.selsaria.androidlogger.XRLog;

import java.io.IOException;

/**
 * Plays one audio resource (a local path or a URL) with a MediaPlayer and keeps its state.
 */
public class VPAudioPlayer implements MediaPlayer.OnCompletionListener {

    public enum AudioPlayerState {
        IDLE,
        INITIALIZED,
        PLAYING,
        PAUSED,
        STOPPED,
        ERROR
    }

    private MediaPlayer mMediaPlayer;

    private AudioPlayerState mState = AudioPlayerState.IDLE;

    /**
     * Prepares the resource synchronously, so the state is INITIALIZED or ERROR on return.
     */
    public void setAudioResource(String pathOrUrl) {
        // Frees the previous player first, so only one MediaPlayer is held at a time.
        release();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(this);
        try {
            mMediaPlayer.setDataSource(pathOrUrl);
            mMediaPlayer.prepare();
            mState = AudioPlayerState.INITIALIZED;
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            XRLog.e("Audio resource not playable: " + pathOrUrl);
            mState = AudioPlayerState.ERROR;
        }
    }

    public void play() {
        if (mState == AudioPlayerState.INITIALIZED || mState == AudioPlayerState.PAUSED) {
            // From PAUSED, start resumes at the paused point, or at 0 after a completion.
            mMediaPlayer.start();
            mState = AudioPlayerState.PLAYING;
        }
    }

    public void pause() {
        if (mState == AudioPlayerState.PLAYING) {
            mMediaPlayer.pause();
            mState = AudioPlayerState.PAUSED;
        }
    }

    public void stop() {
        if (mState == AudioPlayerState.PLAYING || mState == AudioPlayerState.PAUSED) {
            mMediaPlayer.stop();
        }
        release();
        // An ERROR state survives stop, so getCurrentState still reports the failure.
        if (mState != AudioPlayerState.ERROR) {
            mState = AudioPlayerState.STOPPED;
        }
    }

    public AudioPlayerState getCurrentState() {
        return mState;
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished resource can be played again from its start.
        mp.seekTo(0);
        mState = AudioPlayerState.PAUSED;
    }
}
