/*
 * Builds a horizontal bar with a translucent background: a play/pause ImageButton and a SeekBar
 * that takes the rest of the width. setVideoView must be called before playVideo or a tap, because
 * every control reaches the video through mVideoView. playVideo starts the video and a polling
 * loop that copies duration and position into the seek bar every half second. Pausing and
 * detaching from the window stop that loop.
 */
package com.selsaria.viewerplus.ui.extras.video;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.selsaria.androidlogger.XRLog;

/**
 * Bar under an in-place video: a play/pause button and a seek bar that follows the playback and
 * moves it when dragged.
 */
public class VPVideoController extends LinearLayout {

    /**
     * Polling period of the seek bar: two refreshes a second.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 500;

    private VideoView mVideoView;
    private ImageButton mPlayPauseButton;
    private SeekBar mSeekBar;

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            // The player may still be preparing after playVideo, so the bar keeps polling until
            // a pause.
            if (mVideoView.isPlaying()) {
                mSeekBar.setMax(mVideoView.getDuration());
                mSeekBar.setProgress(mVideoView.getCurrentPosition());
            }
            // Reposts itself, so the loop only ends through removeCallbacks in pauseVideo,
            // playVideo or onDetachedFromWindow.
            postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS);
        }
    };

    public VPVideoController(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(0x88000000);

        mPlayPauseButton = new ImageButton(context);
        mPlayPauseButton.setBackgroundColor(Color.TRANSPARENT);
        mPlayPauseButton.setImageResource(android.R.drawable.ic_media_play);
        mPlayPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    pauseVideo();
                } else {
                    playVideo();
                }
            }
        });
        addView(mPlayPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags move the video. The updater's own setProgress calls arrive with
                // fromUser false, so they never seek.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Width 0 with weight 1 gives the seek bar all the width the button leaves.
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setVideoView(VideoView videoView, String path) {
        XRLog.d("video controller for: " + path);
        // The path is only logged; the controller keeps just the view.
        mVideoView = videoView;
    }

    public void playVideo() {
        mVideoView.start();
        mPlayPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        // Removing first keeps a single loop when playVideo is called while a loop is already
        // posted.
        removeCallbacks(mProgressUpdater);
        postDelayed(mProgressUpdater, PROGRESS_UPDATE_INTERVAL_MS);
    }

    private void pauseVideo() {
        mVideoView.pause();
        mPlayPauseButton.setImageResource(android.R.drawable.ic_media_play);
        removeCallbacks(mProgressUpdater);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the self-posting runnable would keep running after the bar leaves the
        // window.
        removeCallbacks(mProgressUpdater);
        super.onDetachedFromWindow();
    }
}
