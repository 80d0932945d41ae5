/*
 * The constructor stacks the children in drawing order: page image, high-quality tile, drawing
 * layer and areas layer, then extras and note pins on top. onSizeChanged sends one full-page
 * request to RenderCore, whose result comes back through onPageRendered under this view's request
 * id. The Reader then calls addHq and removeHq as zoom settles or changes, and releaseResources
 * when the page goes away. Pen input runs startDraw, continueDraw and stopDraw, and
 * savePaths(true) stores the result. onMeasure and onLayout place each child by its kind: tagged
 * areas, note pins, the tile, or full size.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.PathWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryView;
import com.selsaria.viewerplus.ui.extras.html.VPWebViewInPlace;
import com.selsaria.viewerplus.ui.extras.photo360.VPPhoto360View;
import com.selsaria.viewerplus.ui.extras.video.VPVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One page of the reader. It shows the page raster at once and replaces it with the page rendered
 * by RenderCore at the view's size; when zoomed and settled it adds a sharp tile of the visible
 * part. Over the page it lays out the extras of the page's areas (buttons or in-place views), the
 * note pins and the marker/pen paths, which are kept as points relative to the page size.
 * Coordinates given to the drawing calls are page coordinates at zoom 1 (the Reader divides by its
 * scale). An empty side of a spread has no PDFPage and shows nothing.
 */
public class PageView extends RelativeLayout implements RenderCore.OnPageRenderedListener {

    /**
     * Extra reach, in zoom-1 page units, added to half the stroke width when erasing. A 10-unit
     * stroke is hit within 5 + 20 = 25 units.
     */
    private static final float DELETE_TOLERANCE = 20f;

    /**
     * Divides the page into 10 by 10 cells, which gives 9 lines each way.
     */
    private static final float GRID_STEPS = 10f;

    /**
     * Gives each PageView a distinct id, so RenderCore hands each result to the view that asked
     * for it.
     */
    private static int sNextRequestId = 0;

    /**
     * Null for the empty side of a spread. The constructor then adds no children, and the public
     * methods return early or check their layers for null.
     */
    PDFPage mPdfPage;

    private Reader mReader;

    private int mRequestId;

    /**
     * Non-null while a full rendering is pending, which blocks a second request; cleared on the
     * result or on release.
     */
    private RenderingRequest mRenderingRequest;

    /**
     * Once true, no further full rendering is asked for, even if the size changes.
     */
    boolean mRendered = false;

    ImageView mPageImage;

    private ImageView mHqImage;

    /**
     * The part of this view, in its own pixels, that the tile covers; null when no tile is shown.
     */
    private Rect mHqRect;

    private AsyncTask<Void, Void, Bitmap> mHqTask;

    private DrawingLayer mDrawingLayer;

    private AreasLayer mAreasLayer;

    /**
     * Every area that has an extra, including background audio, which has no view; the areas layer
     * draws them all.
     */
    private List<IArea> mAreas = new ArrayList<IArea>();

    /**
     * If a page has several background audio extras, the last one wins.
     */
    private IExtra mExtraAudioBackground;

    private boolean mGridPattern = false;

    /**
     * List order is drawing order, and savePaths stores it as sequence_number.
     */
    List<DrawnPath> mPaths = new ArrayList<DrawnPath>();

    private DrawnPath mCurrentPath;

    /**
     * Pen settings from prepareDraw, copied into each path that startDraw creates.
     */
    private int mDrawColor;

    private int mDrawAlpha;

    private float mDrawThickness;

    public PageView(Context context, PDFPage page, Reader reader) {
        super(context);
        mPdfPage = page;
        mReader = reader;
        mRequestId = sNextRequestId++;

        if (mPdfPage == null) {
            return;
        }

        setBackgroundColor(Color.WHITE);

        mPageImage = new ImageView(context);
        mPageImage.setScaleType(ImageView.ScaleType.FIT_XY);
        if (mPdfPage.thumbFile != null && mPdfPage.thumbFile.exists()) {
            mPageImage.setImageBitmap(BitmapFactory.decodeFile(mPdfPage.thumbFile.getAbsolutePath()));
        }
        // Children draw in the order they are added, so everything added later lies above the page
        // image.
        addView(mPageImage);

        mHqImage = new ImageView(context);
        mHqImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mHqImage.setVisibility(View.GONE);
        addView(mHqImage);

        mDrawingLayer = new DrawingLayer(context);
        addView(mDrawingLayer);

        mAreasLayer = new AreasLayer(context);
        mAreasLayer.setVisibility(View.GONE);
        addView(mAreasLayer);

        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        Long issueId = mPdfPage.pageData.getIssueId();
        Long pageId = mPdfPage.pageData.getId();

        // Extras are skipped only when a ReaderActivity's configuration disables them.
        boolean extrasEnabled = !(context instanceof ReaderActivity)
                || ((ReaderActivity) context).getReaderConfiguration().extrasEnabled;
        if (extrasEnabled) {
            List<IArea> areas = issue.getAreasForPageId(issueId, pageId);
            if (areas != null) {
                for (IArea area : areas) {
                    IExtra extra = issue.getExtraForPageIdAndAreaId(issueId, pageId, area.getAreaId());
                    // Only areas that have an extra are kept.
                    if (extra != null) {
                        addExtra(area, extra);
                    }
                }
            }
        }

        List<INote> notes = issue.getPunctualNotes(issueId, pageId);
        if (notes != null) {
            for (INote note : notes) {
                addNote(note);
            }
        }

        loadPaths();

        // Attached even when the page has no notes.
        setOnDragListener(new MyNoteDragListener(context));
    }

    // ---------------------------------------------------------------- extras

    /**
     * "background" audio plays with the page, "inplace" extras show their content in the area,
     * every other view mode gets an ExtraButton ("clear" without an icon).
     */
    private void addExtra(IArea area, IExtra extra) {
        String viewMode = extra.getViewMode();
        String type = extra.getExtraType();
        Long issueId = mPdfPage.pageData.getIssueId();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();
        View extraView = null;

        // Background audio gets no view, but its area still reaches mAreas below.
        if ("background".equals(viewMode) && "audio".equals(type)) {
            mExtraAudioBackground = extra;
        } else if ("inplace".equals(viewMode) && "gallery".equals(type)) {
            extraView = new VPPhotoGalleryView(getContext(), area);
        } else if ("inplace".equals(viewMode) && "photo360".equals(type)) {
            ExtraData data = VPApplication.getInstance().getIssueManager().parseExtra(extra).getFirstItem();
            VPPhoto360View photo360View = new VPPhoto360View(getContext(), area);
            photo360View.loadImageURI("file://" + fileManager.getIssueExtrasFile(issueId, data.getFileName()).getAbsolutePath());
            extraView = photo360View;
        } else if ("inplace".equals(viewMode) && "html".equals(type)) {
            ExtraData data = VPApplication.getInstance().getIssueManager().parseExtra(extra).getFirstItem();
            // The only branch that stops early: without data the area is neither shown nor added
            // to mAreas.
            if (data == null) {
                return;
            }
            VPWebViewInPlace webView = new VPWebViewInPlace(getContext());
            if (extra.isEmbedded()) {
                String uri = "file://" + fileManager.getIssueExtrasFile(issueId, data.getFileName()).getAbsolutePath();
                // For an asset folder, an index file is appended. ".../foo" becomes
                // ".../foo/index.html", or ".../foo/main.html" when the index file is main.html. A
                // uri already ending in "/" gets no second slash.
                if (data.isAsset() && !uri.endsWith("index.html")) {
                    uri += (uri.endsWith("/") ? "" : "/")
                            + (data.getIndexFile() != null && data.getIndexFile().length() > 0 ? data.getIndexFile() : "index.html");
                }
                webView.loadUrl(uri);
            } else {
                webView.loadUrl(data.getBaseUri());
            }
            extraView = webView;
        } else if ("inplace".equals(viewMode) && "video".equals(type)) {
            ExtraData data = VPApplication.getInstance().getIssueManager().parseExtra(extra).getFirstItem();
            VPVideoView videoView = new VPVideoView(getContext(), area, extra);
            if (extra.isEmbedded()) {
                videoView.setPathVideoResource(fileManager.getIssueExtrasFile(issueId, data.getFileName()).getAbsolutePath());
            } else {
                // A remote video's address is the base uri followed directly by the file name.
                videoView.setURIVideoResource(Uri.parse(data.getBaseUri() + data.getFileName()));
            }
            // The optional poster image is named thumbnail_<pageId>_<areaId>.jpg in the issue's
            // extras folder.
            File thumbnail = new File(fileManager.getIssueExtrasDir(issueId),
                    "thumbnail_" + extra.getPageId() + "_" + extra.getAreaId() + ".jpg");
            if (thumbnail.exists()) {
                videoView.setThumbnail(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(thumbnail.getAbsolutePath())));
            }
            extraView = videoView;
        } else {
            // A missing "restricted" value counts as not restricted.
            Boolean restricted = (Boolean) area.unwrap().get("restricted");
            boolean isRestricted = restricted != null && restricted;
            ExtraButton.ExtraButtonType buttonType = ExtraButton.ExtraButtonType.DEFAULT;
            // Icons shipped in the bundle take precedence over the restricted look, but the
            // restricted flag is still passed to the button.
            if (new File(fileManager.getIssueExtrasDir(issueId), "icons/content_types").isDirectory()) {
                buttonType = ExtraButton.ExtraButtonType.BUNDLE_PROVIDED;
            } else if (isRestricted) {
                buttonType = ExtraButton.ExtraButtonType.RESTRICTED;
            }
            ExtraButton button = new ExtraButton(getContext(), area, extra, issueId, buttonType, isRestricted);
            // A "clear" extra keeps its tappable area but shows no image.
            if ("clear".equals(viewMode)) {
                button.setImageDrawable(null);
            }
            extraView = button;
        }

        mAreas.add(area);
        if (extraView != null) {
            // The IArea tag is what makes onMeasure and onLayout size and place this view by its
            // area.
            extraView.setTag(area);
            addView(extraView);
        }
    }

    public IExtra getExtraAudioBackground() {
        return mExtraAudioBackground;
    }

    /**
     * An embedded extra resolves to a local file path, any other to the base uri plus the file
     * name; null when the page has no background audio.
     */
    public String getBackgroundAudioResourcePath() {
        if (mExtraAudioBackground == null) {
            return null;
        }
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        ExtraData data = issueManager.parseExtra(mExtraAudioBackground).getFirstItem();
        if (mExtraAudioBackground.isEmbedded()) {
            return VPApplication.getInstance().getFileManager()
                    .getIssueExtrasFile(mPdfPage.pageData.getIssueId(), data.getFileName()).getAbsolutePath();
        }
        return data.getBaseUri() + data.getFileName();
    }

    /**
     * The area's rectangle in this view, from its position on the page (page units).
     */
    private Rect areaRect(IArea area, int width, int height) {
        Map<String, Object> a = area.unwrap();
        // Each value must be stored as a Float, or the cast fails.
        float pageWidth = a.get("page_width") != null ? (Float) a.get("page_width") : 0f;
        float pageHeight = a.get("page_height") != null ? (Float) a.get("page_height") : 0f;
        // Without a usable area page size, the PDF page size is the reference.
        if (pageWidth <= 0 || pageHeight <= 0) {
            pageWidth = mPdfPage.pageSize.width;
            pageHeight = mPdfPage.pageSize.height;
        }
        float x = (Float) a.get("x");
        float y = (Float) a.get("y");
        float w = (Float) a.get("width");
        float h = (Float) a.get("height");
        // Maps page units to view pixels and truncates to int. With a page 600 wide and a view
        // 1200 wide, x 150 and width 300 give left 300 and right 900.
        return new Rect((int) (x / pageWidth * width), (int) (y / pageHeight * height),
                (int) ((x + w) / pageWidth * width), (int) ((y + h) / pageHeight * height));
    }

    public void showAreasLayer() {
        if (mAreasLayer != null) {
            mAreasLayer.setVisibility(View.VISIBLE);
        }
    }

    public void toggleAreasLayer() {
        if (mAreasLayer != null) {
            mAreasLayer.setVisibility(mAreasLayer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    // ---------------------------------------------------------------- notes

    /**
     * Shows the pin of a note; a pin already shown for the same note is replaced.
     */
    public PunctualNoteView addNote(INote note) {
        // Removing first keeps at most one pin per note id.
        removeNote(note.getId());
        PunctualNoteView noteView = new PunctualNoteView(getContext(), this);
        noteView.setNoteData(note);
        addView(noteView);
        return noteView;
    }

    public void removeNote(int noteId) {
        // Walks backwards so removals do not shift the children still to be checked.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof PunctualNoteView && ((PunctualNoteView) child).getNoteData().getId() == noteId) {
                removeView(child);
            }
        }
    }

    public void showGridPattern() {
        mGridPattern = true;
        if (mDrawingLayer != null) {
            mDrawingLayer.invalidate();
        }
    }

    public void hideGridPattern() {
        mGridPattern = false;
        if (mDrawingLayer != null) {
            mDrawingLayer.invalidate();
        }
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Width of the page at zoom 1, the unit of the coordinates the Reader passes.
     */
    private float baseWidth() {
        // A view 2000 px wide at scale 2 gives a base width of 1000.
        return getWidth() / mReader.getScaleFactor();
    }

    private float baseHeight() {
        return getHeight() / mReader.getScaleFactor();
    }

    public void prepareDraw(int color, int alpha, float thickness) {
        mDrawColor = color;
        mDrawAlpha = alpha;
        mDrawThickness = thickness;
    }

    public void startDraw(float x, float y) {
        if (mPdfPage == null) {
            return;
        }
        mCurrentPath = new DrawnPath(mDrawColor, mDrawAlpha, mDrawThickness);
        // Points are stored as fractions of the page. x = 250 on a base width of 1000 is stored as
        // 0.25, which survives size and zoom changes.
        mCurrentPath.points.add(new PointF(x / baseWidth(), y / baseHeight()));
        // The path joins the list at once, so it shows while it is being drawn.
        mPaths.add(mCurrentPath);
        mDrawingLayer.invalidate();
    }

    public void continueDraw(float x, float y) {
        // Ignored before startDraw or after stopDraw.
        if (mCurrentPath != null) {
            mCurrentPath.points.add(new PointF(x / baseWidth(), y / baseHeight()));
            mDrawingLayer.invalidate();
        }
    }

    public void stopDraw() {
        // The finished path stays in mPaths but is stored only by savePaths(true).
        mCurrentPath = null;
    }

    /**
     * Removes the paths that pass within reach of the point (page coordinates at zoom 1).
     */
    public void deletePaths(PointF point) {
        if (mPdfPage == null) {
            return;
        }
        float w = baseWidth();
        float h = baseHeight();
        // Walks backwards so remove(i) does not skip the next path.
        for (int i = mPaths.size() - 1; i >= 0; i--) {
            DrawnPath path = mPaths.get(i);
            float reach = path.thickness / 2 + DELETE_TOLERANCE;
            for (int p = 0; p < path.points.size(); p++) {
                PointF a = path.points.get(p);
                // The last point pairs with itself, so a one-point path is tested as a point.
                PointF b = path.points.get(Math.min(p + 1, path.points.size() - 1));
                // Fractions are scaled back to base units to match the touch point.
                if (distanceToSegment(point.x, point.y, a.x * w, a.y * h, b.x * w, b.y * h) <= reach) {
                    mPaths.remove(i);
                    // One hit is enough; the path is removed once.
                    break;
                }
            }
        }
        mDrawingLayer.invalidate();
    }

    private static float distanceToSegment(float px, float py, float ax, float ay, float bx, float by) {
        float dx = bx - ax;
        float dy = by - ay;
        float lengthSquared = dx * dx + dy * dy;
        // t is the projection onto the segment, clamped to 0..1 so the nearest point stays on it;
        // a zero-length segment measures from a. For a(0,0), b(10,0) and p(5,3), t is 0.5 and the
        // distance is 3. For p(15,0), t is clamped to 1 and the distance is 5.
        float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / lengthSquared));
        float cx = ax + t * dx - px;
        float cy = ay + t * dy - py;
        return (float) Math.sqrt(cx * cx + cy * cy);
    }

    /**
     * Clears every path of the page; the change is stored by savePaths(true).
     */
    public void cancelPathsAndInvalidate() {
        // Only memory is cleared; the store changes on savePaths(true), and savePaths(false)
        // brings the paths back.
        mPaths.clear();
        mCurrentPath = null;
        if (mDrawingLayer != null) {
            mDrawingLayer.invalidate();
        }
    }

    /**
     * With commit the page's paths replace the stored ones; without, the stored ones come back.
     */
    public void savePaths(boolean commit) {
        if (mPdfPage == null) {
            return;
        }
        mCurrentPath = null;
        if (commit) {
            Long issueId = mPdfPage.pageData.getIssueId();
            Long pageId = mPdfPage.pageData.getId();
            ApplicationUtilsDataSource dataSource = ApplicationUtilsDataSource.getInstance();
            // The stored paths are deleted and all current ones written again, so the store
            // matches the page exactly.
            dataSource.deletePaths(issueId, pageId);
            String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
            for (int i = 0; i < mPaths.size(); i++) {
                DrawnPath path = mPaths.get(i);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("issue_id", issueId);
                map.put("page_id", pageId);
                map.put("app_id", appId);
                map.put("sequence_number", i);
                map.put("color", path.color);
                map.put("alpha", path.alpha);
                map.put("thickness", path.thickness);
                map.put("points", path.pointsToString());
                dataSource.addPath(new PathWrapper(map));
            }
        } else {
            // Discarding reloads the stored paths over any unsaved ones.
            loadPaths();
        }
        mDrawingLayer.invalidate();
    }

    private void loadPaths() {
        mPaths.clear();
        List<IPath> stored = ApplicationUtilsDataSource.getInstance().getPaths(mPdfPage.pageData.getIssueId(),
                mPdfPage.pageData.getId());
        for (IPath stor : stored) {
            Map<String, Object> map = stor.unwrap();
            // The stored color and alpha must be Integers and the thickness a Float, or the casts
            // fail.
            DrawnPath path = new DrawnPath((Integer) map.get("color"), (Integer) map.get("alpha"), (Float) map.get("thickness"));
            path.pointsFromString((String) map.get("points"));
            mPaths.add(path);
        }
    }

    static class DrawnPath {
        int color;
        int alpha;
        float thickness;
        /**
         * Fractions of the page width and height.
         */
        List<PointF> points = new ArrayList<PointF>();

        DrawnPath(int color, int alpha, float thickness) {
            this.color = color;
            this.alpha = alpha;
            this.thickness = thickness;
        }

        String pointsToString() {
            StringBuilder sb = new StringBuilder();
            for (PointF p : points) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                // Locale.US keeps '.' as the decimal mark, so it cannot clash with the ',' and ';'
                // separators. Points (0.25, 0.5) and (0.3, 0.4) become
                // "0.25000,0.50000;0.30000,0.40000".
                sb.append(String.format(Locale.US, "%.5f,%.5f", p.x, p.y));
            }
            return sb.toString();
        }

        void pointsFromString(String text) {
            points.clear();
            // Null or empty text leaves the path without points.
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split(";")) {
                String[] xy = pair.split(",");
                points.add(new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
            }
        }
    }

    // ---------------------------------------------------------------- rendering

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first non-zero size is what starts the full rendering.
        requestFullRendering();
    }

    /**
     * Asks RenderCore for the page at its zoom 1 size, once the PDF is on disk (pages of an issue
     * still downloading arrive later: onSettle asks again).
     */
    private void requestFullRendering() {
        // Each condition stops the request: empty side, already rendered, already pending, not yet
        // laid out, or the PDF not on disk.
        if (mPdfPage == null || mRendered || mRenderingRequest != null || getWidth() == 0
                || mPdfPage.pdfFile == null || !mPdfPage.pdfFile.exists()) {
            return;
        }
        // Rendered at zoom-1 size. A view 2000 px wide at scale 2 gets a 1000 px render; sharper
        // detail comes from the tile in addHq.
        Point size = new Point((int) baseWidth(), (int) baseHeight());
        mRenderingRequest = new RenderingRequest(mRequestId, mPdfPage.pdfFile, size, mPdfPage.isCiphered());
        RenderCore.getInstance().addOnPageRenderedListener(mRequestId, this);
        RenderCore.getInstance().requestRendering(mRenderingRequest);
    }

    @Override
    public void onPageRendered(RenderingRequest request, Bitmap bm) {
        // Each result is handled once. A null bitmap leaves mRendered false, so a later addHq can
        // ask again.
        RenderCore.getInstance().removeOnPageRenderedListener(mRequestId);
        mRenderingRequest = null;
        if (bm != null) {
            XRLog.d("page rendered: " + mPdfPage.pageNumber);
            mRendered = true;
            mPageImage.setImageBitmap(bm);
        }
    }

    void addHq() {
        if (mPdfPage == null) {
            return;
        }
        // Also retries the full rendering, for example once the PDF has arrived.
        requestFullRendering();
        // A tile is only made on a rendered page zoomed past 1.
        if (!mRendered || mReader.getScaleFactor() <= 1.0f) {
            return;
        }
        final Rect visible = new Rect();
        // getLocalVisibleRect gives the visible part in this view's own pixels; it returns false
        // or an empty rect when the page is off screen.
        if (!getLocalVisibleRect(visible) || visible.isEmpty()) {
            return;
        }
        // Cancels any earlier tile task and hides its tile before a new one starts.
        removeHq();
        // The size is read here, on the UI thread, for the background task.
        final int pageWidth = getWidth();
        final int pageHeight = getHeight();
        final String pdfPath = mPdfPage.pdfFile.getAbsolutePath();
        final boolean ciphered = mPdfPage.isCiphered();
        mHqTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // The tile has the visible part's size in current pixels. renderPageTile gets the
                // full zoomed page size, so it cuts the tile at that scale.
                Bitmap tile = Bitmap.createBitmap(visible.width(), visible.height(), Bitmap.Config.ARGB_8888);
                RenderCore.getInstance().renderPageTile(pdfPath, tile, pageWidth, pageHeight, visible.left, visible.top,
                        visible.width(), visible.height(), ciphered);
                return tile;
            }

            @Override
            protected void onPostExecute(Bitmap tile) {
                // Runs on the UI thread and never for a cancelled task, so a superseded tile is
                // never shown.
                mHqRect = visible;
                mHqImage.setImageBitmap(tile);
                mHqImage.setVisibility(View.VISIBLE);
                // A new layout is needed so onLayout places the tile at mHqRect.
                requestLayout();
            }
        };
        mHqTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void removeHq() {
        if (mHqTask != null) {
            // cancel(false) lets a running render finish but drops its result.
            mHqTask.cancel(false);
            mHqTask = null;
        }
        if (mHqImage != null) {
            mHqImage.setVisibility(View.GONE);
            mHqImage.setImageDrawable(null);
        }
        mHqRect = null;
    }

    void releaseResources() {
        if (mPdfPage == null) {
            return;
        }
        // Unregisters and withdraws the pending request so RenderCore no longer delivers to this
        // view.
        RenderCore.getInstance().removeOnPageRenderedListener(mRequestId);
        if (mRenderingRequest != null) {
            RenderCore.getInstance().removeRenderingRequest(mRenderingRequest);
            mRenderingRequest = null;
        }
        removeHq();
    }

    /**
     * The page takes the gestures that start on it, so the Reader, which watches them in
     * onInterceptTouchEvent, sees every event of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    // ---------------------------------------------------------------- layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full size from both specs, whatever their mode.
        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = width;
            int h = height;
            if (child.getTag() instanceof IArea) {
                Rect r = areaRect((IArea) child.getTag(), width, height);
                w = r.width();
                h = r.height();
            } else if (child instanceof PunctualNoteView) {
                // A pin's size comes from its layout params, which must hold pixel sizes, since
                // they are used as exact measures.
                w = child.getLayoutParams().width;
                h = child.getLayoutParams().height;
            } else if (child == mHqImage && mHqRect != null) {
                w = mHqRect.width();
                h = mHqRect.height();
            }
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag() instanceof IArea) {
                Rect rect = areaRect((IArea) child.getTag(), width, height);
                child.layout(rect.left, rect.top, rect.right, rect.bottom);
            } else if (child instanceof PunctualNoteView) {
                // The pin's position is a fraction of the page, so it follows size and zoom.
                PointF position = ((PunctualNoteView) child).getPositionInPage();
                int left = (int) (position.x * width);
                int top = (int) (position.y * height);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else if (child == mHqImage && mHqRect != null) {
                child.layout(mHqRect.left, mHqRect.top, mHqRect.right, mHqRect.bottom);
            } else {
                // Page image, a tile-less high-quality view, the drawing layer and the areas layer
                // fill the page.
                child.layout(0, 0, width, height);
            }
        }
    }

    /**
     * Paths and, while a note pin is dragged, a grid over the page.
     */
    private class DrawingLayer extends View {

        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DrawingLayer(Context context) {
            super(context);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // Stroke width grows with zoom, so a thickness set at zoom 1 keeps the same size
            // relative to the page.
            float zoom = mReader.getScaleFactor();
            for (DrawnPath drawnPath : mPaths) {
                Path path = new Path();
                for (int i = 0; i < drawnPath.points.size(); i++) {
                    PointF p = drawnPath.points.get(i);
                    if (i == 0) {
                        path.moveTo(p.x * w, p.y * h);
                    } else {
                        path.lineTo(p.x * w, p.y * h);
                    }
                }
                mPaint.setColor(drawnPath.color);
                // setColor also sets the colour's own alpha, so the path's alpha must come after
                // it.
                mPaint.setAlpha(drawnPath.alpha);
                mPaint.setStrokeWidth(drawnPath.thickness * zoom);
                canvas.drawPath(path, mPaint);
            }
            if (mGridPattern) {
                mPaint.setColor(Color.GRAY);
                mPaint.setAlpha(128);
                mPaint.setStrokeWidth(1);
                // Starts at 1 and stops before 10, so no line falls on the page edges.
                for (int i = 1; i < GRID_STEPS; i++) {
                    canvas.drawLine(w * i / GRID_STEPS, 0, w * i / GRID_STEPS, h, mPaint);
                    canvas.drawLine(0, h * i / GRID_STEPS, w, h * i / GRID_STEPS, mPaint);
                }
            }
        }
    }

    /**
     * Marks the page's link areas.
     */
    private class AreasLayer extends View {

        private Paint mPaint = new Paint();

        AreasLayer(Context context) {
            super(context);
            mPaint.setColor(0x400000FF);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (IArea area : mAreas) {
                // Each area is drawn as a translucent rectangle, using the same mapping that
                // places the extra views.
                canvas.drawRect(areaRect(area, getWidth(), getHeight()), mPaint);
            }
        }
    }
}
