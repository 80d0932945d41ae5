/*
 * Placeholder for an in-page video that shows an icon, and optionally a thumbnail background,
 * until it is tapped. The first finger lift replaces the icon with a VideoView and a
 * VPVideoController bar along the bottom. It picks the file path or the URI as the source, starts
 * playback and sends a punctual tracker event. When playback completes, the children are removed,
 * the thumbnail and icon are restored and the flag is cleared, so the next tap builds the player
 * again. A path or a URI must be set before the first tap.
 */
package com.selsaria.viewerplus.ui.extras.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

public class VPVideoView extends RelativeLayout {

    private VideoView mVideoView;
    private VPVideoController mVideoController;
    /**
     * The file path takes precedence over the URI. The URI is used only when the path is null.
     */
    private String mPathVideoResource;
    private Uri mURIVideoResource;
    /**
     * True while a player is built. It stops further taps from rebuilding the player and is
     * cleared on completion.
     */
    private boolean isInitialized = false;
    /**
     * Kept so completion can restore it after the black background set on tap has replaced it.
     */
    private Drawable mThumbnailDrawable;
    public IArea mArea;

    private IExtra mExtra;

    public VPVideoView(Context context, IArea area, IExtra extra) {
        super(context);
        this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPathVideoResource = null;
        mURIVideoResource = null;
        mArea = area;
        mExtra = extra;

        addInplaceVideoIcon();
    }

    /**
     * Builds the player views; it is called only from the tap handler, after removeAllViews has
     * cleared the icon.
     */
    private void initVideoView(Context context){
        // Create video view.
        mVideoView = new VideoView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoView.setLayoutParams(lp);

        // Create video controller and bind it to video view.
        mVideoController = new VPVideoController(context);
        LayoutParams lpVideo = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpVideo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mVideoController.setLayoutParams(lpVideo);
        mVideoController.setGravity(RelativeLayout.CENTER_VERTICAL);
        mVideoView.getHolder().setSizeFromLayout();
        mVideoView.setZOrderOnTop(false);

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion resets the view to its placeholder state: thumbnail as background,
                // centred icon and a cleared flag.
                removeAllViews();
                setThumbnail(mThumbnailDrawable);
                addInplaceVideoIcon();
                isInitialized = false;
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the source is prepared.
                mp.start();
            }
        });

        // The same precedence as in onTouchEvent picks the source string handed to the controller.
        String path = "";

        // Set video source and bind controller to it.
        if(mPathVideoResource != null){
            path = mPathVideoResource;
        }else if(mURIVideoResource.toString() != null){
            path = mURIVideoResource.toString();
        }
        mVideoController.setVideoView(mVideoView, path);

        this.addView(mVideoView);
        this.addView(mVideoController);
    }

    private void addInplaceVideoIcon(){
        ImageView icon = new ImageView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(params);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_extra_inplace_video));
        addView(icon);
    }

    public String getPathVideoResource() {
        return mPathVideoResource;
    }

    public void setPathVideoResource(String PathVideoResource) {
        this.mPathVideoResource = PathVideoResource;
    }

    public Uri getURIVideoResource() {
        return this.mURIVideoResource;
    }

    public void setURIVideoResource(Uri URIVideoResource) {
        this.mURIVideoResource = URIVideoResource;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set width
        int width;
        // Unlike the other views, a non-exact spec falls back to the size that RelativeLayout
        // measured from the children. For example, AT_MOST with wrap_content takes the icon's
        // measured size.
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                width = getMeasuredWidth();
        }

        // Set height
        int height;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            default:
                height = getMeasuredHeight();
        }

        // Set sizes of this View
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Reports the view as fully opaque to the drawing system, which may then skip drawing what
     * lies behind it.
     */
    public boolean isOpaque() {
        return true;
    }

    @SuppressLint("NewApi")
    public void setThumbnail(Drawable resource) {
        mThumbnailDrawable = resource;
        try {
            // If setBackgroundDrawable throws, setBackground is tried instead; a second failure is
            // ignored and leaves the background unchanged.
            setBackgroundDrawable(resource);
        }catch (Exception e){
            try {
                setBackground(resource);
            }catch (Exception ee){
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch, not only a tap, keeps the parent from intercepting.
        getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getActionMasked()){
            // Only the finger lift starts playback. Returning true for every action, including
            // DOWN, is what makes the rest of the gesture, up to UP, arrive here.
            case MotionEvent.ACTION_UP:
                if(!isInitialized) {
                    removeAllViews();
                    initVideoView(getContext());
                    // A black background replaces the thumbnail while the video plays.
                    setBackgroundResource(R.color.black);
                    if (mPathVideoResource != null)
                    {
                        mVideoView.setVideoPath(mPathVideoResource);
                        XRLog.d("Starting video from file: " + mPathVideoResource);
                    }
                    else
                    {
                        mVideoView.setVideoURI(mURIVideoResource);
                        XRLog.d("Starting video URL: " + mURIVideoResource);
                    }
                    mVideoController.playVideo();
                    ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
                    // One punctual event is sent per start, since isInitialized blocks repeats
                    // until playback completes.
                    VPApplication.getInstance().getVPTracker2().trackExtraContentView(catalogItem, mExtra, VPTrackerInterface2.EventState.PUNCTUAL);
                    isInitialized = true;
                }
                break;
        }
        return true;
    }
}
