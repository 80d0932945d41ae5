/*
 * Opens the interactive extras attached to areas of an issue page: galleries, links, videos,
 * audio, HTML content, internal page links, file attachments, interactive tests, in-depth text
 * popups and groups of these. Every open method except the group ones first calls
 * isExtraDownloaded, which can show a download prompt and stop the open. Each then parses the
 * extra through the issue manager, takes the first ExtraData item and builds a local file path or
 * a remote URL from it. The result goes to an activity intent, to the reader's audio player, to a
 * set of broadcasts or to a PopupWindow. Group extras show a popup list whose rows look up each
 * child extra and call back into the matching open method. The class holds no instance state: the
 * issue manager, file manager, configuration and tracker all come from the VPApplication singleton
 * when each call runs.
 */
package com.selsaria.viewerplus.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.ExtraPageLinkReceiver;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.StartLinkPageReceiver;
import com.selsaria.viewerplus.core.data.service.IssueExtrasDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryActivity;
import com.selsaria.viewerplus.ui.extras.link.VPExtraLinkActivity;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Apart from the dp constants it has no fields, so one instance can serve any number of calls, and
 * every call reads the current issue from VPApplication at the moment it runs.
 */
public class ExtraActionController {

    /**
     * Padding in dp for the top and bottom of in-depth popup text and for all sides of group list
     * rows; converted with VPUtilities.dpToPx before use.
     */
    protected static final int POPUP_ITEM_PADDING_DEFAULT_DP = 7;
    /**
     * Left and right padding in dp of the in-depth popup text, wider than its 7 dp top and bottom
     * padding.
     */
    protected static final int POPUP_ITEM_PADDING_LARGE_DP = 12;
    /**
     * Text size in dp; it is converted to pixels and passed with COMPLEX_UNIT_PX, so setTextSize
     * does not scale it a second time.
     */
    protected static final int POPUP_ITEM_TEXT_SIZE_DP = 15;
    /**
     * Gap in dp between a group row's type icon and its label.
     */
    protected static final int POPUP_ITEM_DRAWABLE_PADDING_DP = 6;
    /**
     * Width in dp used only by in-depth popups; group popups wrap their content instead.
     */
    protected static final int POPUP_FIXED_WIDTH_DP = 200;

    /**
     * Opens the photo gallery activity for the extra and passes only its page and area ids, with
     * no file path. Does nothing when isExtraDownloaded returns false, which also means a download
     * prompt is on screen.
     */
    public void openExtraGallery(Context context, IExtra extra) {
        if (isExtraDownloaded(context, extra)) {
            XRLog.d("openExtraGallery");
            // Stops any audio the reader activity is playing so that it does not keep running
            // under the gallery.
            stopAudioPlaying(context);

            Intent i = new Intent(context, VPPhotoGalleryActivity.class);
            i.putExtra("pageId", extra.getPageId());
            i.putExtra("areaId", extra.getAreaId());
            context.startActivity(i);
        }
    }

    /**
     * Opens a link extra. Mailto addresses go to a system chooser of mail apps and anything else
     * goes to VPExtraLinkActivity. isEmbedded is checked first, so embedded links open without
     * consulting connectivity, while other links need VPUtilities.isConnectionAvailable or only a
     * toast is shown.
     */
    public void openExtraLink(Context context, IExtra extra) {
        if (isExtraDownloaded(context, extra)) {
            XRLog.d("openExtraLink");
            if (extra.isEmbedded() || VPUtilities.isConnectionAvailable()) {

                IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
                // Only the first parsed item is used; a null item means there is nothing to open,
                // and the method returns without any message.
                ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();

                if (extraData != null) {
                    // The prefix check is case-sensitive, so only a lowercase mailto: scheme takes
                    // the email path.
                    if (extraData.getBaseUri().startsWith("mailto:")) {
                        // ACTION_SENDTO with the mailto URI limits the chooser to apps that handle
                        // that scheme.
                        context.startActivity(Intent.createChooser(
                                new Intent(Intent.ACTION_SENDTO, Uri.parse(extraData.getBaseUri())), "Email"));
                    } else {
                        ICatalogItem item = issueManager.getIssue().getCatalogItem();
                        long issueId = item.getId();
                        // Passes the issue, area and page ids along with the URL, and the extra's
                        // title as the label.
                        Intent i = new Intent(context, VPExtraLinkActivity.class);
                        i.putExtra("issueId", issueId);
                        i.putExtra("areaId", extra.getAreaId());
                        i.putExtra("pageId", extra.getPageId());
                        i.putExtra("url", extraData.getBaseUri());
                        i.putExtra("label", extra.getTitle());
                        context.startActivity(i);
                    }
                }
            } else {
                VPToastUtils.showToast(R.string.connection_not_available);
            }
        }
    }

    /**
     * Embedded videos launch at once. Online videos go through checkConnection, which launches
     * them, asks the user first, or shows the mobile connection dialog. The anonymous listener
     * captures context and extra, which is why both parameters are final.
     */
    public void openExtraVideo(final Context context, final IExtra extra) {
        if (isExtraDownloaded(context, extra)) {
            XRLog.d("openExtraVideo");

            // controllo embedded o no
            if (extra.isEmbedded()) {
                // video incorporati
                launchExtraVideo(context, extra);
            } else {
                // video on line
                checkConnection(context, new DialogInterface.OnClickListener() {
                    // Runs either from the dialog's neutral button or directly from
                    // checkConnection with a null dialog; it ignores both arguments.
                    public void onClick(DialogInterface dialog, int which) {
                        launchExtraVideo(context, extra);
                    }
                });

            }
        }
    }

    private void launchExtraVideo(Context context, IExtra extra) {

        IIssueManager issueManager =  VPApplication.getInstance().getIssueManager();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();
        ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
        if (extraData == null) {
            return;
        }
        // The issue id selects the issue's extras folder in the file manager.
        long issueId = issueManager.getIssue().getCatalogItem().getId();

        String uri = null;
        if (extra.isEmbedded()) {
            uri = fileManager.getIssueExtrasFile(issueId, extraData.getFileName()).getAbsolutePath();
        } else {
            uri = extraData.getBaseUri() + extraData.getFileName();
        }

        // Stops reader audio so it does not play over the video's sound.
        stopAudioPlaying(context);

        if (uri != null) {
            Intent i = new Intent(context, VPVideoPlayerActivity.class);
            i.putExtra("VIDEO_URI", uri);
            // tracker
            i.putExtra("issueId", issueId);
            i.putExtra("pageId", extra.getPageId());
            i.putExtra("areaId", extra.getAreaId());
            context.startActivity(i);
        }
    }

    /**
     * Resolves an HTML extra to a URL, opens it in VPWebViewActivity, then records a punctual
     * extra content view with the tracker. There are three cases: asset folders in the issue's
     * extras storage, embedded single files, and remote pages at baseUri.
     */
    public void openExtraHtml(Context context, IExtra extra) {
        if (isExtraDownloaded(context, extra)) {
            XRLog.d("extraHtmlAction");

            IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
            IFileManager fileManager = VPApplication.getInstance().getFileManager();
            ExtraData data = issueManager.parseExtra(extra).getFirstItem();
            if (data == null) {
                return;
            }

            XRLog.d("isEmbedded: %b | isAsset: %b | baseUri: %s | fileName: %s | filePath: %s | indexFile: %s",
                    extra.isEmbedded(),
                    data.isAsset(),
                    data.getBaseUri(),
                    data.getFileName(),
                    data.getFilePath(),
                    data.getIndexFile()
            );

            String uri = null;

            ICatalogItem item = issueManager.getIssue().getCatalogItem();
            long issueId = item.getId();
            if (data.isAsset()) {
                uri = "file://" + fileManager.getIssueExtrasFile(issueId, data.getFileName()).getAbsolutePath();

                // A path that already ends in index.html is taken as the page itself and left as
                // it is.
                if(!uri.endsWith("index.html")) {
                    if(!uri.endsWith("/")) {
                        uri += "/";
                    }

                    // An empty indexFile is treated the same as a null one.
                    if(data.getIndexFile() != null && data.getIndexFile().length() > 0) {
                        uri += data.getIndexFile();
                    } else {
                        uri += "index.html";
                    }
                }

            } else if (extra.isEmbedded()){
                // Embedded non-asset extras point straight at one file, and no index is appended.
                uri = "file://" + fileManager.getIssueExtrasFile(issueId, data.getFileName()).getAbsolutePath();
            } else {
                // Remote pages use baseUri as it is; unlike video and audio, fileName is not
                // appended here.
                uri = data.getBaseUri();
            }

            XRLog.d("URI: " +uri.toString());
            Intent i = new Intent(context, VPWebViewActivity.class);
            i.putExtra("url", uri);
            i.putExtra("label", extra.getTitle());

            context.startActivity(i);

            if (item != null) {
                // The view is tracked after the call to start the activity returns, as a punctual
                // event.
                VPApplication.getInstance().getVPTracker2().trackExtraContentView(item, extra, VPTrackerInterface2.EventState.PUNCTUAL);
            }
        }
    }

    /**
     * Plays an audio extra through the reader's own player, so it does nothing unless the context
     * is a ReaderActivity; launchExtraAudio depends on this for its cast. Embedded audio plays at
     * once, and online audio goes through checkConnection first.
     */
    public void openExtraAudio(final Context context, final IExtra extra) {
        if (isExtraDownloaded(context, extra)) {
            XRLog.d("openExtraAudio");

            if (context instanceof ReaderActivity) {

                // controllo embedded o no
                if (extra.isEmbedded()) {
                    // audio incorporati

                    launchExtraAudio(context, extra);

                } else {
                    // audio on line
                    checkConnection(context, new DialogInterface.OnClickListener() {
                        // Like the video listener, it ignores the dialog and button arguments, so
                        // the null dialog from checkConnection is never touched.
                        public void onClick(DialogInterface dialog, int which) {
                            launchExtraAudio(context, extra);
                        }
                    });
                }
            }
        }
    }
    /**
     * Builds the audio source the same way launchExtraVideo does, with an absolute local path for
     * embedded files and baseUri plus fileName otherwise. It then hands the source and the extra
     * to ReaderActivity.playAudioResource. The caller must pass a ReaderActivity, or the cast
     * throws ClassCastException.
     */
    private void launchExtraAudio(Context context, IExtra extra) {
        ReaderActivity readerActivity = (ReaderActivity) context;

        IIssueManager issueManager =  VPApplication.getInstance().getIssueManager();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();
        ExtraData data = issueManager.parseExtra(extra).getFirstItem();
        if (data == null) {
            return;
        }
        // The issue id picks the extras folder for embedded files.
        long issueId = issueManager.getIssue().getCatalogItem().getId();
        String uri;

        if (extra.isEmbedded()) {
            uri = fileManager.getIssueExtrasFile(issueId, data.getFileName()).getAbsolutePath();
        } else {
            uri = data.getBaseUri() + data.getFileName();
        }

        XRLog.d("URI: " + uri);

        // Stops whatever the reader is playing before the new source is handed over.
        stopAudioPlaying(context);

        if (uri != null) {
            readerActivity.playAudioResource(uri, extra);
        }
    }

    /**
     * Jumps to another page of the same issue. The target page position is stored in the extra's
     * fileName and must be a decimal integer, or Integer.parseInt throws NumberFormatException.
     * For example, fileName '12' sends the reader to position 12.
     */
    public void openExtraPageLink(Context context, IExtra extra) {
        if (isExtraDownloaded(context, extra)) {

            XRLog.d("openExtraPageLink");

            IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
            ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();

            if (extraData != null) {
                Integer pagePosition = Integer.parseInt(extraData.getFileName());
                Long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
                // Looks up the page that holds this extra so that its position can be sent as the
                // origin of the jump.
                IPage page = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, extra.getPageId());

                //memorize both positions
                StartLinkPageReceiver.sendBroadcast(context, null, null, null, page.getPosition());

                //send intent to change page
                GotoPageReceiver.sendBroadcast(context, null, null, null, pagePosition);

                // The third broadcast carries only the context; it is always sent after the origin
                // and target broadcasts, in this order.
                ExtraPageLinkReceiver.sendBroadcast(context);
            }
        }
    }

    /**
     * Opens a file attachment with whatever app the system offers for ACTION_VIEW. Embedded files
     * are opened from the issue's extras folder with a MIME type guessed from their extension, and
     * remote files are opened by URL alone. When no app can handle the intent, an alert shows the
     * formatted error message with the file name.
     */
    public void openExtraAttachment(Context context, IExtra extra) {

        if (isExtraDownloaded(context, extra)) {
            XRLog.d("openExtraAttachment");

            IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
            ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
            IFileManager fileManager = VPApplication.getInstance().getFileManager();

            if (extraData != null) {

                XRLog.d("isEmbedded: %b | isAsset: %b | baseUri: %s | fileName: %s | filePath: %s | indexFile: %s",
                        extra.isEmbedded(),
                        extraData.isAsset(),
                        extraData.getBaseUri(),
                        extraData.getFileName(),
                        extraData.getFilePath(),
                        extraData.getIndexFile()
                );

                // The issue id picks the extras folder that holds embedded attachments.
                long issueId = issueManager.getIssue().getCatalogItem().getId();

                Intent i = new Intent(Intent.ACTION_VIEW);

                String url = null;

                if (extra.isEmbedded()) {
                    url = fileManager.getIssueExtrasFile(issueId, extraData.getFileName()).getAbsolutePath();
                    File file = new File(url);
                    MimeTypeMap singleton = MimeTypeMap.getSingleton();
                    // For a plain name such as notes.pdf this yields pdf, which
                    // getMimeTypeFromExtension then maps to a type such as application/pdf.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                    String type = singleton.getMimeTypeFromExtension(ext);
                    if (type == null)
                        type = "*/*";
                    Uri data = Uri.fromFile(file);
                    i.setDataAndType(data, type);
                } else {
                    url = extraData.getBaseUri() + extraData.getFileName();
                    // No type is set for remote files, so the system resolves a viewer from the
                    // URL alone.
                    i.setData(Uri.parse(url));
                }

                // startActivity throws ActivityNotFoundException when no installed app matches,
                // and the catch turns that into an alert for the user.
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    VPAlertsUtils.showAlert(
                            context,
                            String.format(context.getResources().getString(R.string.extra_type_error_msg), extraData.getFileName())
                    );
                }

                XRLog.d("url: " +url);
            }

        }

    }

    /**
     * Short form with no coordinates; it passes Float.MIN_VALUE for both x and y.
     */
    public void openExtraInteractiveTest(Context context, View anchorView, IExtra extra) {
        openExtraInteractiveTest(context, anchorView, extra, Float.MIN_VALUE, Float.MIN_VALUE);
    }

    public void openExtraInteractiveTest(Context context, View anchorView, IExtra extra, float x, float y) {
        if (isExtraDownloaded(context, extra)) {

            XRLog.d("openExtraInteractiveTest");

            IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
            IFileManager fileManager = VPApplication.getInstance().getFileManager();
            ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();

            if (extraData != null) {
                long issueId = issueManager.getIssue().getCatalogItem().getId();
                String uri = "file://" + fileManager.getIssueExtrasFile(issueId, extraData.getFilePath()).getAbsolutePath() + "/" + extraData.getFileName();
                Intent i = new Intent(context, VPWebViewActivity.class);
                i.putExtra("url", uri);
                i.putExtra("label", extra.getTitle());
                i.putExtra("fitContent", true);
                context.startActivity(i);
            }
        }
    }

    /**
     * Shows the in-depth text in a white popup of fixed width at the given x and y. The
     * coordinates are cast to int and passed straight to showAtLocation with gravity 0.
     */
    public void openExtraIndepth(Context context, View ancorView, IExtra extra, float x, float y) {
        XRLog.d("openExtraIndepth(Context context, View ancorView, IExtra extra, float x, float y)");
        if (isExtraDownloaded(context, extra)) {
            XRLog.d("openExtraIndepth");

            IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
            ExtraData extraData = issueManager.parseExtra(extra).getFirstItem();
            if (extraData != null) {

                final String inDepthPopupText = extraData.getText();

                XRLog.d("In depth popup text: " + inDepthPopupText);

                final PopupWindow popup = new PopupWindow(context.getApplicationContext());
                // Dismissing on a configuration change makes a rotation close the popup instead of
                // leaving it at coordinates taken from the old layout; popup must be final to be
                // captured here.
                TextView t = new TextView(context) {
                    @Override
                    protected void onConfigurationChanged(Configuration newConfig) {
                        if (popup.isShowing()) {
                            popup.dismiss();
                        }
                        super.onConfigurationChanged(newConfig);
                    }
                };
                t.setGravity(Gravity.CENTER_VERTICAL);
                t.setBackgroundResource(R.color.white);
                // dpToPx returns pixels, so the unit is given as COMPLEX_UNIT_PX to avoid scaling
                // twice.
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));
                t.setText(inDepthPopupText);

                int paddingLeftRight = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_LARGE_DP);
                int paddingTopBottom = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
                // 12 dp on the left and right, 7 dp on the top and bottom.
                t.setPadding(paddingLeftRight,paddingTopBottom,paddingLeftRight,paddingTopBottom);

                popup.setContentView(t);
                popup.setWidth(VPUtilities.dpToPx(context, POPUP_FIXED_WIDTH_DP));
                popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                // Being outside-touchable and focusable lets a tap outside the popup or the back
                // key close it.
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                // The cast truncates toward zero, so an x of 120.8 becomes 120.
                popup.showAtLocation(ancorView, 0, (int) x, (int) y);
            }
        }
    }

    /**
     * Builds the same popup as the coordinate form but places it at the anchor view's top-left
     * corner on screen instead of at a touch point.
     */
    public void openExtraIndepth(Context context, View anchorView, IExtra extra) {
        XRLog.d("openExtraIndepth(Context context, View anchorView, IExtra extra)");
        if (isExtraDownloaded(context, extra)) {
            XRLog.d("openExtraIndepth");

            IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
            ExtraData data = issueManager.parseExtra(extra).getFirstItem();
            if (data == null) {
                return;
            }

            final String inDepthPopupText = data.getText();

            XRLog.d("In depth popup text: " + inDepthPopupText);

            final PopupWindow popup = new PopupWindow(context.getApplicationContext());
            TextView t = new TextView(context) {
                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                    super.onConfigurationChanged(newConfig);
                }

            };
            t.setGravity(Gravity.CENTER_VERTICAL);
            t.setBackgroundResource(R.color.white);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));
            t.setText(inDepthPopupText);

            int paddingLeftRight = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_LARGE_DP);
            int paddingTopBottom = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
            t.setPadding(paddingLeftRight,paddingTopBottom,paddingLeftRight,paddingTopBottom);

            popup.setContentView(t);
            popup.setWidth(VPUtilities.dpToPx(context, POPUP_FIXED_WIDTH_DP));
            popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);

            // show the popup at the anchor's position on screen
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            // getLocationOnScreen fills the array with the anchor's left x and then its top y;
            // START|TOP aligns the popup's own top-left corner to that point.
            popup.showAtLocation(anchorView, Gravity.START | Gravity.TOP, location[0], location[1]);
        }
    }

    /**
     * Shows a group extra as a vertical popup list with one row per parsed item, at the given x
     * and y. Each row looks up its child extra on the same page, labels it from its type and
     * title, and on a tap closes the list and calls the matching open method. This method does not
     * call isExtraDownloaded; each child open method does. An in-depth child popup opens at the
     * same x and y as the list.
     */
    public void openExtraGroup(final Context context, final View anchorView, IExtra extra, final float x, final float y) {
        XRLog.d("openExtraGroup (final Context context, final View anchorView, IExtra extra, final float x, final float y)");
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        ArrayList<ExtraData> extraItems = issueManager.parseExtra(extra).getItems();

        LinearLayout l = new LinearLayout(context);
        l.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundResource(R.color.white);
        l.setDividerDrawable(context.getResources().getDrawable(R.drawable.divider_vertical_grey_very_light));
        // Dividers are drawn only between rows, not above the first row or below the last.
        l.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        // One popup per call is shared by all rows, so the click and configuration handlers of
        // every row close the same list.
        final PopupWindow popup = new PopupWindow(context.getApplicationContext());

        Long issueId = issueManager.getIssue().getCatalogItem().getId();

        for (final ExtraData ed : extraItems) {

            // Only the item's id is read; the child's own fields come from the lookup below.
            final long extraItemId = ed.getId();
            XRLog.d("add extra item " + extraItemId);

            TextView t = new TextView(context) {
                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                    super.onConfigurationChanged(newConfig);
                }
            };
            t.setGravity(Gravity.CENTER_VERTICAL);
            t.setBackgroundResource(R.drawable.popup_item_selector);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));


            // The ExtraData id is used as the area id of the child extra on the group's page.
            final IExtra extraRef = issueManager.getIssue().getExtraForPageIdAndAreaId(issueId, extra.getPageId(), extraItemId);

            final String extraType = extraRef.getExtraType();
            final String itemTitle = extraRef.getTitle();

            int compoundDrawableId = 0;
            // Known types get an icon and use the extra's title when
            // VPStringUtilities.checkString(itemTitle, 1) accepts it, or the type's localized
            // default name otherwise.
            if (extraType.equals("gallery")) {
                compoundDrawableId = R.drawable.icon_extra_small_gallery;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_gallery));
                }
            } else if (extraType.equals("audio")) {
                compoundDrawableId = R.drawable.icon_extra_small_audio;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_audio));
                }
            } else if (extraType.equals("html")) {
                compoundDrawableId = R.drawable.icon_extra_small_info;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_html));
                }
            } else if (extraType.equals("link")) {
                compoundDrawableId = R.drawable.icon_extra_small_link;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_link));
                }
            } else if (extraType.equals("photo360")) {
                compoundDrawableId = R.drawable.icon_extra_small_photo360;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_photo360));
                }
            } else if (extraType.equalsIgnoreCase("video")) {
                compoundDrawableId = R.drawable.icon_extra_small_video;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_video));
                }
            } else if (extraType.equalsIgnoreCase("pageLink")) {
                compoundDrawableId = R.drawable.icon_extra_small_linkinterno;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_page_link));
                }
            } else if (extraType.equalsIgnoreCase("fileAttachment")) {
                compoundDrawableId = R.drawable.icon_extra_small_download;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_attachment));
                }
            } else if (extraType.equalsIgnoreCase("digitest")) {
                compoundDrawableId = R.drawable.icon_extra_small_esercizio;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_interactive_test));
                }
            } else if (extraType.equalsIgnoreCase("indepthPopup")) {
                compoundDrawableId = R.drawable.icon_extra_small_testoaggiuntivo;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_indepth_popup));
                }
            } else {
                // Unknown types get the generic label 'Extra', and since compoundDrawableId stays
                // 0 they get no icon.
                t.setText("Extra");
                XRLog.w("Unhandled extra type!");
            }
            // Only the left drawable is set, and an id of 0 sets none.
            t.setCompoundDrawablesWithIntrinsicBounds(compoundDrawableId, 0, 0, 0);
            t.setCompoundDrawablePadding(VPUtilities.dpToPx(context, POPUP_ITEM_DRAWABLE_PADDING_DP));

            t.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    XRLog.d("extra item " + extraItemId);
                    // Closes the list before opening the child, so a child popup or activity does
                    // not appear beneath it.
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                    if (extraType.equals("link")) {
                        openExtraLink(context, extraRef);
                    } else if (extraType.equals("gallery")) {
                        openExtraGallery(context, extraRef);
                    } else if (extraType.equals("audio")) {
                        openExtraAudio(context, extraRef);
                    } else if (extraType.equals("video")) {
                        openExtraVideo(context, extraRef);
                    } else if (extraType.equals("html")) {
                        openExtraHtml(context, extraRef);
                    } else if (extraType.equals("pageLink")) {
                        openExtraPageLink(context, extraRef);
                    } else if (extraType.equals("fileAttachment")) {
                        openExtraAttachment(context, extraRef);
                    } else if (extraType.equals("digitest")) {
                        openExtraInteractiveTest(context, anchorView, extraRef, x, y);
                    } else if (extraType.equals("indepthPopup")) {
                        openExtraIndepth(context, anchorView, extraRef, x, y);
                    } else {
                        XRLog.w("Unsupported extra type into EXTRA GROUP");
                    }
                }
            });

            // Rows fill the width of the list, and the list wraps its widest row because the popup
            // width is WRAP_CONTENT.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            t.setLayoutParams(lp);
            int padding = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
            t.setPadding(padding, padding, padding, padding);
            l.addView(t);
        }

        popup.setContentView(l);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // Gravity 0 and truncated float coordinates, as in the coordinate form of
        // openExtraIndepth.
        popup.showAtLocation(anchorView, 0, (int) x, (int) y);
    }

    /**
     * Builds the same list as the coordinate form but shows it as a drop-down below the anchor
     * view. Child tests and in-depth popups use their anchor-based forms. Unlike the coordinate
     * form, the html type here uses the link icon.
     */
    public void openExtraGroup(final Context context, final View anchorView, IExtra extra) {
        XRLog.d("openExtraGroup (final Context context, final View anchorView, IExtra extra)");
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        ArrayList<ExtraData> extraItems = issueManager.parseExtra(extra).getItems();

        LinearLayout l = new LinearLayout(context);
        l.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundResource(R.color.white);
        l.setDividerDrawable(context.getResources().getDrawable(R.drawable.divider_vertical_grey_very_light));
        l.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        final PopupWindow popup = new PopupWindow(context.getApplicationContext());

        Long issueId = issueManager.getIssue().getCatalogItem().getId();

        for (final ExtraData ed : extraItems) {

            final long extraItemId = ed.getId();

            TextView t = new TextView(context) {
                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                    super.onConfigurationChanged(newConfig);
                }
            };
            t.setGravity(Gravity.CENTER_VERTICAL);
            t.setBackgroundResource(R.drawable.popup_item_selector);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(context, POPUP_ITEM_TEXT_SIZE_DP));


            // The item's id is the child's area id on the group's page, as in the coordinate form.
            final IExtra extraRef = issueManager.getIssue().getExtraForPageIdAndAreaId(issueId, extra.getPageId(), extraItemId);

            final String extraType = extraRef.getExtraType().toString();
            final String itemTitle = extraRef.getTitle();

            int compoundDrawableId = 0;
            if(extraType.equals("gallery")) {
                compoundDrawableId = R.drawable.icon_extra_small_gallery;
                if(VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_gallery));
                }
            } else if (extraType.equals("audio")) {
                compoundDrawableId = R.drawable.icon_extra_small_audio;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_audio));
                }
            } else if (extraType.equals("html")) {
                compoundDrawableId = R.drawable.icon_extra_small_link;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_html));
                }
            } else if (extraType.equals("link")) {
                compoundDrawableId = R.drawable.icon_extra_small_link;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_link));
                }
            } else if (extraType.equals("photo360")) {
                compoundDrawableId = R.drawable.icon_extra_small_photo360;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_photo360));
                }
            } else if (extraType.equalsIgnoreCase("video")) {
                compoundDrawableId = R.drawable.icon_extra_small_video;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_video));
                }
            } else if (extraType.equalsIgnoreCase("pageLink")) {
                compoundDrawableId = R.drawable.icon_extra_small_linkinterno;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_page_link));
                }
            } else if (extraType.equalsIgnoreCase("fileAttachment")) {
                compoundDrawableId = R.drawable.icon_extra_small_download;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_attachment));
                }
            } else if (extraType.equalsIgnoreCase("digitest")) {
                compoundDrawableId = R.drawable.icon_extra_small_esercizio;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_interactive_test));
                }
            } else if (extraType.equalsIgnoreCase("indepthPopup")) {
                compoundDrawableId = R.drawable.icon_extra_small_testoaggiuntivo;
                if (VPStringUtilities.checkString(itemTitle, 1)) {
                    t.setText(itemTitle);
                } else {
                    t.setText(context.getResources().getString(R.string.extra_type_indepth_popup));
                }
            } else {
                t.setText("Extra");
                XRLog.w("Unhandled extra type!");
            }
            t.setCompoundDrawablesWithIntrinsicBounds(compoundDrawableId, 0,0,0);
            t.setCompoundDrawablePadding(VPUtilities.dpToPx(context, POPUP_ITEM_DRAWABLE_PADDING_DP));

            t.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(popup.isShowing()) {
                        popup.dismiss();
                    }
                    if (extraType.equals("link")) {
                        openExtraLink(context, extraRef);
                    } else if (extraType.equals("gallery")) {
                        openExtraGallery(context, extraRef);
                    } else if (extraType.equals("audio")) {
                        openExtraAudio(context, extraRef);
                    } else if (extraType.equals("video")) {
                        openExtraVideo(context, extraRef);
                    } else if (extraType.equals("html")) {
                        openExtraHtml(context, extraRef);
                    } else if (extraType.equals("pageLink")) {
                        openExtraPageLink(context, extraRef);
                    } else if (extraType.equals("fileAttachment")) {
                        openExtraAttachment(context, extraRef);
                    } else if (extraType.equals("digitest")) {
                        // No coordinates are available here, so the test opens through the short
                        // overload and the in-depth text opens at the anchor's corner.
                        openExtraInteractiveTest(context, anchorView, extraRef);
                    } else if (extraType.equals("indepthPopup")) {
                        openExtraIndepth(context, anchorView, extraRef);
                    } else {
                        XRLog.w("Unsupported extra type into EXTRA GROUP");
                    }
                }
            });

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            t.setLayoutParams(lp);
            int padding = VPUtilities.dpToPx(context, POPUP_ITEM_PADDING_DEFAULT_DP);
            t.setPadding(padding, padding, padding, padding);
            l.addView(t);

        }


        popup.setContentView(l);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // showAsDropDown places the list below the anchor, aligned with its left edge.
        popup.showAsDropDown(anchorView);
    }

    /**
     * Decides whether an online media launch may run, based on the network type. Mobile data
     * without Wi-Fi shows a dialog: its neutral yes button runs onConfirmListener, its settings
     * button opens system settings, and its cancel button only closes the dialog. On Wi-Fi the
     * listener runs at once. When neither network is connected,
     * VPUtilities.showMobileConnectionDialog is shown and nothing launches.
     */
    private void checkConnection(final Context context, DialogInterface.OnClickListener onConfirmListener) {

        // verifica connessione e controlla se connessione mobile
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wi-Fi counts even while it is still connecting, since isConnectedOrConnecting is true in
        // both states.
        boolean isWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

        // The mobile network info is checked for null before use, because getNetworkInfo can
        // return null for a type the device lacks.
        if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
                connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting() && !isWifi) {

            // mostro dialog conferma per trasmissione dati off wifi
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setPositiveButton(context.getResources().getString(R.string.settings_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                }
            });

            // The confirm action sits on the neutral button, so choosing yes closes the dialog and
            // then runs the caller's launch.
            alert.setNeutralButton(context.getResources().getString(android.R.string.yes), onConfirmListener);

            alert.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            alert.setCancelable(true);
            alert.setMessage(context.getResources().getString(R.string.dialog_no_wifi_connection));
            alert.show();
        } else {
            if (!isWifi) {
                VPUtilities.showMobileConnectionDialog(context);
            } else {
                // Called with a null dialog and a which of 0; the launch listeners in this class
                // ignore both.
                onConfirmListener.onClick(null, 0);
            }
        }
    }

    /* Extras download */
    protected boolean isExtraDownloaded(final Context context, IExtra extra) {
        // Returns true unless page extras downloading is enabled, the extra's page has
        // downloadable extras, and the downloaded extras map has no entry for that page's
        // position. In that case it shows a prompt and returns false so the caller stops. The
        // download button starts a download of that one page, and nothing here retries the open,
        // so the extra opens only when the user taps it again.
        boolean result = true;
        if (VPApplication.getInstance().getVPConfiguration().isExtraPageDownloadEnabled()) {
            long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
            IPage page = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, extra.getPageId());
            // Downloaded extras are keyed by page position, not by page id.
            if (VPApplication.getInstance().getIssueManager().getIssue().containsDownloadableExtras(issueId, page)
                    && !VPApplication.getInstance().getIssueManager().getIssue().getDownloadedExtrasFiles(issueId).containsKey(page.getPosition())) {

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setPositiveButton(
                        context.getResources().getString(R.string.dialog_extras_page_download_btn_positive),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The listener captures page, so page must stay effectively final.
                                actionExtraDownload(context, page);
                            }
                        }
                );

                alert.setNegativeButton(
                        context.getResources().getString(R.string.dialog_extras_page_download_btn_negative),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

                alert.setCancelable(true);
                alert.setMessage(context.getResources().getString(R.string.dialog_extras_page_download_requested));
                alert.show();

                // Returned at once, before the user answers the dialog.
                result = false;
            }
        }
        return result;
    }

    /**
     * Requests an extras download for exactly one page: the start and end positions given to
     * IssueExtrasDownloadService are both the page's position, along with the current app id and
     * the issue's catalog item.
     */
    public void actionExtraDownload(Context context, IPage page) {
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        IssueExtrasDownloadService.downloadExtrasForPages(context, issueManager.getCurrentAppId(),
                issueManager.getIssue().getCatalogItem(), page.getPosition(), page.getPosition());
    }

    // stoppare media player
    protected void stopAudioPlaying(Context context) {
        // Only a ReaderActivity has an audio player here; for any other context the call does
        // nothing.
        if (context instanceof ReaderActivity) {
            ((ReaderActivity) context).stopAudioResource();
        }
    }
}
