/*
 * Full-screen activity that plays a video from the URI in its intent using a VideoView and a
 * standard MediaController on a black background. A spinner is shown until the player is prepared.
 * Issue, page and area ids from the intent are used to look up an extra in the current issue. When
 * one is found, the tracker gets a START event on each resume and an END event on each pause. Back
 * stops playback and closes the activity.
 */
package com.selsaria.viewerplus.ui.extras.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

public class VPVideoPlayerActivity extends Activity {

    /**
     * Intent keys the caller fills. The time is the start position in milliseconds, passed to
     * seekTo.
     */
    public static final String EXTRA_VIDEO_TIME = "videoTime";
    public static final String EXTRA_VIDEO_URI = "VIDEO_URI";
    public static final String EXTRA_VIDEO_URL = "VIDEO_URL";

    public static final String EXTRA_ISSUE_ID = "issueId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_AREA_ID = "areaId";
    private IExtra mExtra;
    private VideoView mVideoView;
    private MediaController mMediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        mVideoView = new VideoView(this);
        mVideoView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        mMediaController = new MediaController(this);
        mVideoView.setMediaController(mMediaController);
        // Anchoring the controller to the video view makes its bar appear over the video.
        mMediaController.setAnchorView(mVideoView);


        final ProgressBar progressBar = new ProgressBar(this);
        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        progressBar.setLayoutParams(lp);


        RelativeLayout videoContainer = new RelativeLayout(this);

        videoContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoContainer.setGravity(Gravity.CENTER);
        videoContainer.setBackgroundColor(0xFF000000);
        videoContainer.addView(mVideoView);
        videoContainer.addView(progressBar);

        // Get intent extras.
        Intent intentExtras = this.getIntent();
        final String videoURI = intentExtras.getStringExtra(EXTRA_VIDEO_URI);
        // A missing id reads as -1 and is passed as-is to the lookup. The resulting extra is
        // null-checked before each tracker call.
        long issueId = intentExtras.getLongExtra(EXTRA_ISSUE_ID, -1);
        long pageId = intentExtras.getLongExtra(EXTRA_PAGE_ID, -1);
        long areaId = intentExtras.getLongExtra(EXTRA_AREA_ID, -1);
        int currentTime = intentExtras.getIntExtra(EXTRA_VIDEO_TIME, 0);
        mExtra = VPApplication.getInstance().getIssueManager().getIssue().getExtraForPageIdAndAreaId(issueId, pageId, areaId);


        XRLog.d("Video URI: " + videoURI);
        mVideoView.setVideoURI(Uri.parse(videoURI));
        // Start and seek are requested before preparation finishes; VideoView holds them until the
        // player is ready. So a time of 15000 begins playback at 15 s.
        mVideoView.start();
        mVideoView.seekTo(currentTime);

        // Preparation completes asynchronously, so registering the listener after setVideoURI
        // still catches it.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer p) {
                // The spinner is hidden once the player is ready, and the controls are shown
                // briefly.
                progressBar.setVisibility(View.GONE);
                mMediaController.show();
            }
        });
        // The finished container becomes the whole screen content.
        this.setContentView(videoContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // START here and END in onPause bracket each period the activity is in the foreground.
        if(mExtra != null){
            ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
            VPApplication.getInstance().getVPTracker2().trackExtraContentView(catalogItem, mExtra, VPTrackerInterface2.EventState.START);
        }
    }

    @Override
    protected void onPause() {
        // Playback is paused before the END event is sent.
        mVideoView.pause();
        if(mExtra != null){
            ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
            VPApplication.getInstance().getVPTracker2().trackExtraContentView(catalogItem, mExtra, VPTrackerInterface2.EventState.END);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped explicitly before finishing, so the player does not keep running
        // while the activity closes.
        mVideoView.stopPlayback();
        this.finish();
    }
}
