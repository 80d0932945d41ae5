/*
 * A single archive tile built as a LinearLayout. It shows an issue's cover, label and state tag,
 * and opens a popup menu from either the menu button or the cover. setItem stores the item and app
 * id, loads the cover and calls refreshItemState. That method reads the issue state from the
 * catalog and the articles from the issue manager, shows only the menu actions that fit the state,
 * and for some states removes the tile from its parent. Menu choices go to the hosting Context as
 * IIssueActions, and setItem must run first because the action listeners read item and appId.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.List;

public class ArchiveIssueView extends LinearLayout {

    /**
     * Same opaque ARGB tag colours as the RecyclerView adapter.
     */
    private static final int COLOR_NOT_DOWNLOADED = 0xFFFF0000;
    private static final int COLOR_DOWNLOADED = 0xFF39B54A;

    private TextView label = null;
    private ImageView cover = null;
    private ImageButton menuButton = null;
    private PopupMenu popupMenu = null;
    private ICatalogItem item = null;
    private String appId;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Static, so it is read once when the class is initialised and shared by all tiles.
     */
    private static final VPApplication mApplication = VPApplication.getInstance();
    private TextView issueTag;
    private View progress;

    /**
     * Fetched in setItem and used by updateTag for the NOT_PURCHASED tag.
     */
    String price = null;

    /**
     * Taken from the Context in init; null when the Context does not implement IIssueActions.
     */
    IIssueActions mIssueActions ;

    /**
     * Set once autoDestroy has removed the tile, after which refreshItemState skips updateTag.
     * Nothing resets it.
     */
    private boolean autoDestroyed = false;

    public ArchiveIssueView(Context context) {
        super(context);
        init(context);
    }

    public ArchiveIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArchiveIssueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors end here. The popup is built only after menuButton is found, because
     * the popup is anchored to it.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_purchased_issue, this);

        label = (TextView) findViewById(R.id.view_purchased_issue_label);
        cover = (ImageView) findViewById(R.id.view_purchased_issue_cover);

        menuButton = (ImageButton) findViewById(R.id.view_purchased_issue_button_menu);
        popupMenu = createOptionsMenu();
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        // The cover opens the same popup as the menu button rather than having an action of its
        // own.
        cover.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        issueTag = (TextView) findViewById(R.id.view_purchased_issue_tag);
        progress = (View) findViewById(R.id.cover_progress_bar) ;

        // A failed cast is only logged, leaving mIssueActions null.
        try{
            mIssueActions = (IIssueActions) context ;
        }catch(ClassCastException e){
            XRLog.e("Activity must implement IIssueActions interface!!") ;
        }
    }

    /**
     * Each chosen action builds a listener through the matching getter and fires it with the menu
     * button as the view. Only the four known ids return true; any other item is reported as not
     * handled.
     */
    private PopupMenu createOptionsMenu() {
        PopupMenu popMenu = new PopupMenu(getContext(), menuButton);
        popMenu.inflate(R.menu.issue_purchased_menu);
        popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean ret = false;
                int id = item.getItemId();
                if (id == R.id.read_action) {
                    XRLog.v("readAction");
                    getOnReadClickListener().onClick(menuButton);
                    ret = true;
                } else if (id == R.id.download_action) {
                    XRLog.v("downloadAction");
                    getOnDownloadClickListener().onClick(menuButton);
                    ret = true;
                } else if (id == R.id.summary_action) {
                    XRLog.v("summaryAction");
                    getOnSummaryClickListener().onClick(menuButton);
                    ret = true;
                } else if (id == R.id.delete_action) {
                    XRLog.v("deleteAction");
                    getOnDeleteClickListener().onClick(menuButton);
                    ret = true;
                }
                return ret;
            }
        });
        return popMenu;
    }

    /**
     * The price is read before refreshItemState because updateTag may show it. Unlike in the
     * adapter, the cover is cached in memory and on disk.
     */
    public void setItem(ICatalogItem item, String appId) {
        this.item = item;
        this.appId = appId;
        price = mApplication.getPurchaseManager().getPrice(item);

        DisplayImageOptions displayOpt = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        this.imageLoader.displayImage(this.item.getCoverSmallUrl(), this.cover, displayOpt);
        label.setText(item.getLabel());

        refreshItemState();
    }

    public ICatalogItem getItem(){
        return this.item ;
    }

    /**
     * The summary action is offered only when the issue manager returns at least one article for
     * this item id; a null or empty list hides it.
     */
    public void refreshItemState() {

        IssueState itemState = mApplication.getCatalogManager().getCatalog().getIssueState(this.appId, this.item);
        List<IArticle> arts = mApplication.getIssueManager().getIssue().getArticles(item.getId()) ;
        boolean haveSummary = false ;
        if(item != null && arts != null && arts.size() > 0)
            haveSummary = true ;

        // NOT_PURCHASED, MANAGED, DOWNLOADING and FREE remove the tile from its parent instead of
        // updating the menu. The other states set each action's visibility, and menu items with
        // any other id stay visible.
        switch (itemState) {

            case NOT_PURCHASED:
            case MANAGED:
                autoDestroy();
                break;
            // Purchased but not downloaded: download is shown, while read and delete are hidden.
            case PURCHASED:
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    int id = menuItem.getItemId();
                    if (id == R.id.read_action) {
                        menuItem.setVisible(false);
                    } else if (id == R.id.download_action) {
                        menuItem.setVisible(true);
                    } else if (id == R.id.summary_action) {
                        if (haveSummary) {
                            menuItem.setVisible(true);
                        } else {
                            menuItem.setVisible(false);
                        }

                    } else if (id == R.id.delete_action) {
                        menuItem.setVisible(false);
                    } else {
                        menuItem.setVisible(true);
                    }
                }
                break;
            // Downloaded or outdated copy: read and delete are shown, and download is hidden.
            case DOWNLOADED:
            case NEED_UPDATE:
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    int id = menuItem.getItemId();
                    if (id == R.id.read_action) {
                        menuItem.setVisible(true);
                    } else if (id == R.id.download_action) {
                        menuItem.setVisible(false);
                    } else if (id == R.id.summary_action) {
                        if (haveSummary) {
                            menuItem.setVisible(true);
                        } else {
                            menuItem.setVisible(false);
                        }

                    } else if (id == R.id.delete_action) {
                        menuItem.setVisible(true);
                    } else {
                        menuItem.setVisible(true);
                    }
                }
                break;
            case DOWNLOADING:
                autoDestroy();
                break;
            // Read is shown, while download and delete are hidden.
            case READABLE:
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    int id = menuItem.getItemId();
                    if (id == R.id.read_action) {
                        menuItem.setVisible(true);
                    } else if (id == R.id.download_action) {
                        menuItem.setVisible(false);
                    } else if (id == R.id.summary_action) {
                        if (haveSummary) {
                            menuItem.setVisible(true);
                        } else {
                            menuItem.setVisible(false);
                        }
                    } else if (id == R.id.delete_action) {
                        menuItem.setVisible(false);
                    } else {
                        menuItem.setVisible(true);
                    }
                }
                break;
            // While deleting, only the summary can remain visible.
            case DELETING:
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    int id = menuItem.getItemId();
                    if (id == R.id.read_action) {
                        menuItem.setVisible(false);
                    } else if (id == R.id.download_action) {
                        menuItem.setVisible(false);
                    } else if (id == R.id.summary_action) {
                        if (haveSummary) {
                            menuItem.setVisible(true);
                        } else {
                            menuItem.setVisible(false);
                        }

                    } else if (id == R.id.delete_action) {
                        menuItem.setVisible(false);
                    } else {
                        menuItem.setVisible(true);
                    }
                }
                break;
            // Handled like a downloaded issue: read and delete are shown.
            case INCOMPLETE:
                for (int i = 0; i < popupMenu.getMenu().size(); i++) {
                    MenuItem menuItem = popupMenu.getMenu().getItem(i);
                    int id = menuItem.getItemId();
                    if (id == R.id.read_action) {
                        menuItem.setVisible(true);
                    } else if (id == R.id.download_action) {
                        menuItem.setVisible(false);
                    } else if (id == R.id.summary_action) {
                        if (haveSummary) {
                            menuItem.setVisible(true);
                        } else {
                            menuItem.setVisible(false);
                        }

                    } else if (id == R.id.delete_action) {
                        menuItem.setVisible(true);
                    } else {
                        menuItem.setVisible(true);
                    }
                }
                break;

            case FREE:
                autoDestroy();
                break;
        }

        // Skipped once the tile has been removed, so a detached view is not updated. If
        // autoDestroy found no ViewGroup parent, the flag stays false and the tag is still set.
        if(!this.autoDestroyed) {
            updateTag(itemState);
        }
    }

    /**
     * Sets the tag text, colour and progress view for a state. It is protected, so a subclass can
     * override it. A state with no case leaves the tag unchanged.
     */
    protected void updateTag(IssueState itemState) {
        switch (itemState) {
            case NOT_PURCHASED:
                // A null or empty price falls back to a fixed zero-price text.
                if(price == null || price.equals("") )
                    issueTag.setText("0,00 €");
                else
                    issueTag.setText(price);

                issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                progress.setVisibility(View.GONE);
                break;
            case PURCHASED:
                issueTag.setText(R.string.tag_issue_purchased);
                issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                progress.setVisibility(View.GONE);
                break;
            case NEED_UPDATE:
            case DOWNLOADED:
                issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                issueTag.setTextColor(COLOR_DOWNLOADED);
                progress.setVisibility(View.GONE);
                break;

            case INCOMPLETE:
                issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                issueTag.setTextColor(COLOR_DOWNLOADED);
                progress.setVisibility(View.GONE);
                break;
            // The progress view is visible for DOWNLOADING, READABLE and DELETING. DOWNLOADING and
            // DELETING tell free issues from purchased ones, while READABLE shows the downloaded
            // tag.
            case DOWNLOADING:
                progress.setVisibility(View.VISIBLE);
                if (item.isFree()) {
                    issueTag.setText(R.string.tag_issue_free);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setText(R.string.tag_issue_purchased);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                }
                break;
            case READABLE:
                progress.setVisibility(View.VISIBLE);
                issueTag.setText(getResources().getString(R.string.tag_issue_downloaded));
                issueTag.setTextColor(COLOR_DOWNLOADED);
                break;
            case FREE:
                progress.setVisibility(View.GONE);
                issueTag.setText(R.string.tag_issue_free);
                issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                break;
            case DELETING:
                progress.setVisibility(View.VISIBLE);
                if (item.isFree()) {
                    issueTag.setText(R.string.tag_issue_free);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                } else {
                    issueTag.setText(R.string.tag_issue_purchased);
                    issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
                }
                break;
        }
    }

    /**
     * Each getter builds a fresh listener. appId and item are read when the click runs, so they
     * reflect the latest setItem.
     */
    protected OnClickListener getOnReadClickListener() {
        OnClickListener oCl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIssueActions.readIssue(v,appId,item);
            }
        };
        return oCl;
    }

    protected OnClickListener getOnDownloadClickListener() {
        OnClickListener oCl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIssueActions.downloadIssue(v,appId,item);
            }
        };
        return oCl;
    }

    protected OnClickListener getOnDeleteClickListener() {
        OnClickListener oCl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIssueActions.deleteIssue(v,appId,item);
            }
        };
        return oCl;
    }

    protected OnClickListener getOnSummaryClickListener() {
        OnClickListener oCl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                mIssueActions.showSummary(v,appId,item) ;
            }
        };
        return oCl;
    }

    // Removes this view from its parent; the tag is then no longer updated.
    private void autoDestroy() {
        // Only a ViewGroup parent can remove the view. With no parent, nothing happens and
        // autoDestroyed stays false.
        if (this.getParent() != null && (this.getParent() instanceof ViewGroup)) {
            ViewGroup vg = (ViewGroup) this.getParent();
            vg.removeView(this);
            this.autoDestroyed = true;
        }
    }
}
