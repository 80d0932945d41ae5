/*
 * Wraps a VPAudioPlayer in a one-button bar. The button and the public play, stop and
 * setAudioResource calls all act on the player first, then updateButton reads the player's state
 * back to pick the icon. The player holds all playback state, so the icon shows changes made
 * through this widget.
 */
package com.selsaria.viewerplus.ui.extras.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Small bar of the reader with a play/pause button over a VPAudioPlayer.
 */
public class VPAudioPlayerWidget extends LinearLayout {

    private VPAudioPlayer mPlayer = new VPAudioPlayer();

    private ImageButton mPlayPauseButton;

    public VPAudioPlayerWidget(Context context) {
        super(context);
        init(context);
    }

    public VPAudioPlayerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mPlayPauseButton = new ImageButton(context);
        mPlayPauseButton.setImageResource(android.R.drawable.ic_media_play);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Decides from the player's reported state, not from the icon. A tap pauses only
                // when the state is PLAYING; any other state starts playback.
                if (mPlayer.getCurrentState() == VPAudioPlayer.AudioPlayerState.PLAYING) {
                    mPlayer.pause();
                } else {
                    mPlayer.play();
                }
                updateButton();
            }
        });
        addView(mPlayPauseButton);
    }

    /**
     * Runs after every action, so the icon shows pause only while the player reports PLAYING and
     * shows play otherwise.
     */
    private void updateButton() {
        mPlayPauseButton.setImageResource(mPlayer.getCurrentState() == VPAudioPlayer.AudioPlayerState.PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public void setAudioResource(String pathOrUrl) {
        mPlayer.setAudioResource(pathOrUrl);
        updateButton();
    }

    public VPAudioPlayer.AudioPlayerState getCurrentState() {
        return mPlayer.getCurrentState();
    }

    public void play() {
        mPlayer.play();
        updateButton();
    }

    public void stop() {
        mPlayer.stop();
        updateButton();
    }
}
