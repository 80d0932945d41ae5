/*
 * Draws a tappable icon for one extra of an issue and opens that extra when tapped. The
 * constructor stores the area, extra, issue id, button type and restricted flag, then graphicSetup
 * picks the image. The image comes from a thumbnail file, a custom icon file, or an icon chosen by
 * the area's extra type, either from app resources or from files in the issue's extras directory.
 * Touches go through a GestureDetector that reports back to this view, and a single tap dispatches
 * on the extra's type to the application's extra action controller.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.utils.VPDeviceUtils;

import java.io.File;

public class ExtraButton extends ImageView implements
        GestureDetector.OnGestureListener {

    /**
     * Picks the icon source graphicSetup uses when the extra has neither thumbnail view mode nor a
     * custom icon. The constructor replaces this default with the caller's value.
     */
    private ExtraButtonType mExtraButtonType = ExtraButtonType.DEFAULT;

    public enum ExtraButtonType
    {
        DEFAULT,
        BUNDLE_PROVIDED,
        RESTRICTED
    }
    /**
     * mArea supplies the type used to choose icons. mExtra supplies the view mode, the custom icon
     * name, the page and area ids for the thumbnail, and the type used on tap.
     */
    public IArea mArea;
    private IExtra mExtra;
    private long mIssueId;

    private final Context mContext;
    private final GestureDetector mGestureDetector;
    private boolean opInProgress = false;

    /**
     * Only read in the BUNDLE_PROVIDED branch, where it adds the "_restricted" suffix to the icon
     * file name.
     */
    private boolean mIsRestricted;

    // icon file name mapping
    private static final String icon_audio = "viewer_extra_audio";
    /**
     * Base names used in the BUNDLE_PROVIDED branch, joined after the density folder prefix and
     * followed by the optional restricted suffix and the extension.
     */
    private static final String icon_contenutomultimediale = "viewer_extra_contenutomultimediale";
    private static final String icon_download = "viewer_extra_download";
    private static final String icon_esercizio = "viewer_extra_esercizio";
    private static final String icon_link = "viewer_extra_link";
    private static final String icon_linkinterno = "viewer_extra_linkinterno";
    private static final String icon_plus = "viewer_extra_plus";
    private static final String icon_slide = "viewer_extra_vetrino";
    private static final String icon_testoaggiuntivo = "viewer_extra_testoaggiuntivo";
    private static final String icon_video = "viewer_extra_video";

    /**
     * Appended before the extension, so "viewer_extra_audio" becomes
     * "viewer_extra_audio_restricted.png".
     */
    private static final String icon_restricted_extension = "_restricted";
    private static final String icon_file_extension = ".png";

    public ExtraButton(Context context, IArea area, IExtra extra, long issueId, ExtraButtonType extraButtonType, boolean isRestricted) {
        super(context);
        this.mContext = context;
        this.mArea = area;
        this.mExtra = extra;
        this.mIssueId = issueId;
        this.mExtraButtonType = extraButtonType;

        this.mIsRestricted=isRestricted;

        // The button itself is the listener, so the gesture callbacks below receive whatever
        // onTouchEvent feeds the detector.
        this.mGestureDetector = new GestureDetector(context, this);

        // Runs last in the constructor because it reads mExtra, mArea, mIssueId, mExtraButtonType
        // and mIsRestricted, which must already be set.
        graphicSetup();
    }

    /**
     * Branches are checked in order and the first match wins: thumbnail view mode, then a custom
     * icon name, then the button type. A custom icon therefore overrides the type-based icons even
     * for RESTRICTED buttons, and a thumbnail overrides everything.
     */
    private void graphicSetup(){
        this.setScaleType(ScaleType.CENTER_INSIDE);

        // The comparison is case-sensitive, so only exactly "thumbnail" selects this branch.
        if(mExtra.getViewMode().equals("thumbnail")){

            // Initialize the thumbnail image
            String media = "thumbnail_" + mExtra.getPageId()+"_"+mExtra.getAreaId()+".jpg";

            // Example: an extra with page id 12 and area id 3 looks for "thumbnail_12_3.jpg" in
            // the issue's extras directory.
            File icon = new File(VPApplication.getInstance().getFileManager().getIssueExtrasDir(mIssueId), media);
            XRLog.d("thumbnail icon: "+icon);
            this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            // When the file is absent, bundled placeholders are used instead. Audio and video both
            // get the video placeholder, and any other type leaves the view without an image.
            if (icon.exists())
            {
                Bitmap bmp = BitmapFactory.decodeFile(icon.getAbsolutePath());
                setImageBitmap(bmp);
            }
            else{
                // placeholder icon
                if(mArea.getExtraType().equalsIgnoreCase("audio")){
                    this.setImageResource(R.drawable.icon_extra_inplace_video);
                }else if(mArea.getExtraType().equalsIgnoreCase("gallery")){
                    this.setImageResource(R.drawable.icon_extra_inplace_gallery);
                }else if(mArea.getExtraType().equalsIgnoreCase("photo360")){
                    this.setImageResource(R.drawable.icon_extra_inplace_photo360);
                }else if(mArea.getExtraType().equalsIgnoreCase("video")){
                    this.setImageResource(R.drawable.icon_extra_inplace_video);
                }

            }


        }
        else if(mExtra.getIcon() != null && !mExtra.getIcon().equalsIgnoreCase("default")&& !mExtra.getIcon().equals("")){
            // The icon name is looked up as a file under icons/other, in the density folder that
            // VPDeviceUtils.getDeviceDensity picks from the listed candidates. If it returns
            // "xhdpi" and the icon is "quiz.png", the path is icons/other/drawable-xhdpi/quiz.png
            // inside the issue's extras directory.
            String density_directory = VPDeviceUtils.getDeviceDensity(VPApplication.staticContext, "", "hdpi", "xhdpi",
                    "xxhdpi", "xxxhdpi");
            String ad_hoc_icon_filename = "icons/other/" + "drawable-" + density_directory + "/" + mExtra.getIcon();
            File icon = new File(VPApplication.getInstance().getFileManager().getIssueExtrasDir(mIssueId),
                    ad_hoc_icon_filename);
            XRLog.d("icon: " + mExtra.getIcon());
            XRLog.d("ad hoc icon: " + icon.getAbsolutePath());
            this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // and setImageBitmap(null) then shows no image.
            Bitmap bmp = BitmapFactory.decodeFile(icon.getAbsolutePath());
            setImageBitmap(bmp);
        }
        else if (mExtraButtonType == ExtraButtonType.DEFAULT)
        {
            XRLog.d("default icon");
            // Matches the area's type case-insensitively. photo360 reuses the gallery icon, and an
            // unlisted type sets no image, only the transparent background.
            if(mArea.getExtraType().equalsIgnoreCase("audio")){
                this.setImageResource(R.drawable.viewer_extra_audio);
            }else if(mArea.getExtraType().equalsIgnoreCase("gallery")){
                this.setImageResource(R.drawable.viewer_extra_gallery);
            }else if(mArea.getExtraType().equalsIgnoreCase("html")){
                this.setImageResource(R.drawable.viewer_extra_info);
            }else if(mArea.getExtraType().equalsIgnoreCase("link")){
                this.setImageResource(R.drawable.viewer_extra_link);
            }else if(mArea.getExtraType().equalsIgnoreCase("photo360")){
                this.setImageResource(R.drawable.viewer_extra_gallery);
            }else if(mArea.getExtraType().equalsIgnoreCase("video")){
                this.setImageResource(R.drawable.viewer_extra_video);
            }else if(mArea.getExtraType().equalsIgnoreCase("pageLink")){
                this.setImageResource(R.drawable.viewer_extra_linkinterno);
            }else if(mArea.getExtraType().equalsIgnoreCase("fileAttachment")){
                this.setImageResource(R.drawable.viewer_extra_download);
            }else if(mArea.getExtraType().equalsIgnoreCase("digitest")){
                this.setImageResource(R.drawable.viewer_extra_esercizio);
            }else if(mArea.getExtraType().equalsIgnoreCase("indepthPopup")){
                this.setImageResource(R.drawable.viewer_extra_testoaggiuntivo);
            }else if(mArea.getExtraType().equalsIgnoreCase("group")){
                this.setImageResource(R.drawable.viewer_extra_plus);
            }else if(mArea.getExtraType().equalsIgnoreCase("slide")){
                this.setImageResource(R.drawable.viewer_extra_vetrino);
            }

            this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }
        else if (mExtraButtonType == ExtraButtonType.BUNDLE_PROVIDED)
        {
            String density_directory = VPDeviceUtils.getDeviceDensity(VPApplication.staticContext, "", "hdpi", "xhdpi",
                    "xxhdpi", "xxxhdpi");
            // Same density lookup as the custom icon branch, but under icons/content_types.
            String path_prefix = "icons/content_types/" + "drawable-" + density_directory + "/";

            // An unlisted type leaves this empty, so the file name is just the folder prefix plus
            // the suffixes. gallery, html and photo360 share one base name.
            String content_type = "";
            if(mArea.getExtraType().equalsIgnoreCase("audio")){
                XRLog.d("AUDIO");
                content_type = icon_audio;
            }else if(mArea.getExtraType().equalsIgnoreCase("gallery")){
                XRLog.d("GALLERY");
                content_type = icon_contenutomultimediale;
            }else if(mArea.getExtraType().equalsIgnoreCase("html")){
                XRLog.d("HTML");
                content_type = icon_contenutomultimediale;
            }else if(mArea.getExtraType().equalsIgnoreCase("link")){
                XRLog.d("LINK");
                content_type = icon_link;
            }else if(mArea.getExtraType().equalsIgnoreCase("photo360")){
                XRLog.d("PHOTO360");
                content_type = icon_contenutomultimediale;
            }else if(mArea.getExtraType().equalsIgnoreCase("video")){
                XRLog.d("VIDEO");
                content_type = icon_video;
            }else if(mArea.getExtraType().equalsIgnoreCase("pageLink")){
                XRLog.d("PAGE_LINK");
                content_type = icon_linkinterno;
            }else if(mArea.getExtraType().equalsIgnoreCase("fileAttachment")){
                XRLog.d("ATTACHMENT");
                content_type = icon_download;
            }else if(mArea.getExtraType().equalsIgnoreCase("digitest")){
                XRLog.d("INTERACTIVE_TEST");
                content_type = icon_esercizio;
            }else if(mArea.getExtraType().equalsIgnoreCase("indepthPopup")){
                XRLog.d("INDEPTH_POPUP");
                content_type = icon_testoaggiuntivo;
            }else if(mArea.getExtraType().equalsIgnoreCase("group")){
                XRLog.d("GROUPED");
                content_type = icon_plus;
            }else if(mArea.getExtraType().equalsIgnoreCase("slide")){
                XRLog.d("SLIDE");
                content_type = icon_slide;
            }

            // Example: an audio area on a restricted button, with density "xhdpi", resolves to
            // icons/content_types/drawable-xhdpi/viewer_extra_audio_restricted.png under the
            // issue's extras directory.
            String icon_filename = path_prefix + content_type;
            if (mIsRestricted)
            {
                icon_filename += icon_restricted_extension;
            }
            icon_filename += icon_file_extension;

            File extras_dir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(mIssueId);
            File icon = new File(extras_dir, icon_filename);
            XRLog.d("bundle provided extra button: " + icon.getAbsolutePath());
            this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            Bitmap bmp = BitmapFactory.decodeFile(icon.getAbsolutePath());
            setImageBitmap(bmp);

        }
        else if (mExtraButtonType == ExtraButtonType.RESTRICTED)
        {
            XRLog.d("restricted icon");
            // Stays -1 for types not listed below, such as slide, and that value is then passed to
            // setImageResource. gallery, html and photo360 share one restricted drawable.
            int resID = -1;

            if(mArea.getExtraType().equalsIgnoreCase("audio")){
                resID = R.drawable.viewer_extra_audio_restricted;
            }else if(mArea.getExtraType().equalsIgnoreCase("gallery")){
                resID = R.drawable.viewer_extra_contenutomultimediale_restricted;
            }else if(mArea.getExtraType().equalsIgnoreCase("html")){
                resID = R.drawable.viewer_extra_contenutomultimediale_restricted;
            }else if(mArea.getExtraType().equalsIgnoreCase("link")){
                resID = R.drawable.viewer_extra_link_restricted;
            }else if(mArea.getExtraType().equalsIgnoreCase("photo360")){
                resID = R.drawable.viewer_extra_contenutomultimediale_restricted;
            }else if(mArea.getExtraType().equalsIgnoreCase("video")){
                resID = R.drawable.viewer_extra_video_restricted;
            }else if(mArea.getExtraType().equalsIgnoreCase("pageLink")){
                resID = R.drawable.viewer_extra_linkinterno_restricted;
            }else if(mArea.getExtraType().equalsIgnoreCase("fileAttachment")){
                resID = R.drawable.viewer_extra_download_restricted;
            }else if(mArea.getExtraType().equalsIgnoreCase("digitest")){
                resID = R.drawable.viewer_extra_esercizio_restricted;
            }else if(mArea.getExtraType().equalsIgnoreCase("indepthPopup")){
                resID = R.drawable.viewer_extra_testoaggiuntivo_restricted;
            }else if(mArea.getExtraType().equalsIgnoreCase("group")){
                resID = R.drawable.viewer_extra_plus_restricted;
            }

            this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            setImageResource(resID);
        }
    }

    /**
     * Uses the exact spec size when given, the measured size otherwise.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets ImageView compute its size from the image first, and the switches then override
        // only dimensions given as EXACTLY. Example: width EXACTLY 120 and height AT_MOST 300, on
        // an image ImageView measured at 80 by 80, gives 120 by 80.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthResult = getMeasuredWidth();
        int heightResult = getMeasuredHeight();

        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        switch (specModeWidth){
            case MeasureSpec.EXACTLY:
                widthResult = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
            default:
                break;
        }

        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);

        switch (specModeHeight){
            case MeasureSpec.EXACTLY:
                heightResult = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
            default:
                break;
        }
        this.setMeasuredDimension(widthResult, heightResult);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Starts true so ACTION_DOWN is claimed, which is what makes Android deliver the rest of
        // the gesture to this view.
        boolean handled = true;
        XRLog.d("onTouchEvent for extra");
        int action = event.getActionMasked();

        // Every event goes to the gesture detector first so a tap can be recognized. The
        // detector's own return value is not used.
        mGestureDetector.onTouchEvent(event);
        // On ACTION_UP the detector has already seen the event and run onSingleTapUp, and the view
        // returns false. For every other action it returns true and asks the parent not to
        // intercept, so a scrolling or paging parent cannot take over the gesture while the finger
        // is on the button.
        if(action == MotionEvent.ACTION_UP){
            handled = false;
        }
        else
        {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled;
    }


    /**
     * Only onSingleTapUp acts on a gesture. The other callbacks do nothing, and their return
     * values are not used by onTouchEvent.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        XRLog.d("onSingleTapUp!");
        // While opInProgress is true, a tap is ignored and reported as not handled.
        if(opInProgress) {
            return false;
        }
        handleExtra(mExtra);
        return true;
    }

    /**
     * Dispatches on the extra's own type, while graphicSetup chose the icon from the area's type.
     * gallery, audio, html and link are matched case-sensitively and the rest case-insensitively.
     * photo360 has no action, and slide opens through openExtraLink like link. digitest,
     * indepthPopup and group also pass this button to the controller, and any other type only logs
     * a warning.
     */
    private void handleExtra(IExtra extra) {
        String extraType = extra.getExtraType();
        XRLog.d("Extra type: " + extraType);

        if (extraType.equals("gallery")) {
            VPApplication.getInstance().getExtraActionController()
                    .openExtraGallery(mContext, extra);
        }
        else if (extraType.equals("audio")) {
            VPApplication.getInstance().getExtraActionController()
                    .openExtraAudio(mContext, extra);
        }
        else if (extraType.equals("html")) {
            VPApplication.getInstance().getExtraActionController().openExtraHtml(mContext, extra);
        }
        else if (extraType.equals("link")) {
            VPApplication.getInstance().getExtraActionController().openExtraLink(mContext, extra);
        }
        else if (extraType.equals("photo360")) {
            // no action for photo360
        }
        else if (extraType.equalsIgnoreCase("video")) {
            VPApplication.getInstance().getExtraActionController().openExtraVideo(mContext, extra);
        }
        else if (extraType.equalsIgnoreCase("pageLink")) {
            VPApplication.getInstance().getExtraActionController().openExtraPageLink(mContext, extra);
        }
        else if (extraType.equalsIgnoreCase("fileAttachment")) {
            VPApplication.getInstance().getExtraActionController().openExtraAttachment(mContext, extra);
        }
        else if (extraType.equalsIgnoreCase("digitest")) {
            VPApplication.getInstance().getExtraActionController().openExtraInteractiveTest(mContext, this, extra);
        }
        else if (extraType.equalsIgnoreCase("indepthPopup")) {
            VPApplication.getInstance().getExtraActionController().openExtraIndepth(mContext, this, extra);
        }
        else if (extraType.equalsIgnoreCase("group")) {
            VPApplication.getInstance().getExtraActionController().openExtraGroup(mContext, this, extra);
        }
        else if (extraType.equalsIgnoreCase("slide")) {
            VPApplication.getInstance().getExtraActionController().openExtraLink(mContext, extra);
        }
        else {
            XRLog.w("Unhandled extra type!");
        }
    }
}
