/*
 * Collects a title for a new bookmark and saves it for the current issue, using the ids passed in
 * the launching Intent. A text watcher keeps isFirstCharacterEmpty up to date as the user types.
 * The save button reads that flag and the text length to decide between saving and showing a
 * "title required" toast. A page id above zero wins over an article id, and page bookmarks are
 * also broadcast, confirmed with a toast and tracked before the activity finishes.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.activity.VPBaseActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.BookmarkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.graphic.ImageTextButton;
import com.selsaria.viewerplus.graphic.TypefacedEditText;
import com.selsaria.viewerplus.graphic.VPDialogView;

public class AddBookmarkTitleActivity extends VPBaseActivity {

    private TypefacedEditText et;
    private ImageTextButton saveBtn;
    private ImageTextButton backBtn;
    private VPDialogView titleDialog;
    /**
     * Despite the name, this is true when the current text is empty or does not start with a
     * space. It stays false until the first text change.
     */
    private boolean isFirstCharacterEmpty;
    /**
     * Set on save to the kind of bookmark just built, PAGE or ARTICLE. It is then read to decide
     * whether the page-only follow-up steps run.
     */
    private BookmarkType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bookmark_title);

        Intent intent=getIntent();
        // Extras missing from the Intent fall back to 0 for the issue and -1 for page and article,
        // so a missing id never passes the "greater than zero" checks in the save handler.
        final String appId=intent.getStringExtra("appId");
        final long issueId=intent.getLongExtra("issueId", 0L);
        final long pageId=intent.getLongExtra("pageId", -1L);
        final long articleId=intent.getLongExtra("articleId", -1L);
        intent.getStringExtra("bookmarkType");

        et=(TypefacedEditText) findViewById(R.id.title_edittext);
        et.setHint(R.string.dialog_bookmark_hint_edittext);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // Recomputed from the whole text on every edit: "Intro" gives true, " Intro" gives
                // false and "" gives true, which is why save also checks the length.
                isFirstCharacterEmpty = (str.length() > 0 && str.startsWith(" ")) ? false: true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        saveBtn = (ImageTextButton) findViewById(R.id.dialog_save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title=et.getText().toString();

                // Both checks are needed. A leading space is rejected through the flag, and an
                // empty field is rejected through the length, because the flag alone would be
                // true.
                if((title.length() > 0) && isFirstCharacterEmpty) {
                    IBookmark bookmark=null;
                    // When both ids are positive the page wins, so a page bookmark is saved even
                    // if an article id was also supplied.
                    if(pageId > 0){
                        bookmark=new BookmarkWrapper(appId, issueId, pageId, BookmarkType.PAGE, title);
                        type=BookmarkType.PAGE;
                    }else if(articleId>0){
                        bookmark=new BookmarkWrapper(appId, issueId, articleId, BookmarkType.ARTICLE, title);
                        type=BookmarkType.ARTICLE;
                    }
                    VPApplication.getInstance().getIssueManager().getIssue().saveBookmark(bookmark);
                    // Only page bookmarks notify listeners through BookmarkPageStatusReceiver with
                    // the page id, show a confirmation and are tracked. Article bookmarks go
                    // straight to finish.
                    if(type.equals(BookmarkType.PAGE))
                    {
                        BookmarkPageStatusReceiver.sendBroadcast(AddBookmarkTitleActivity.this, true, pageId);
                        VPToastUtils.showToast(getString(R.string.bookmark_added_msg));

                        VPTrackerInterface2 mTracker = VPApplication.getInstance().getVPTracker2();

                        mTracker.trackPageBookmark(VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem(),
                                VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, pageId), true);
                    }

                    finish();
                }
                else {
                    VPToastUtils.showToastWithDuration(R.string.dialog_boomark_title_required, Toast.LENGTH_SHORT);

                }
            }
        });

        backBtn = (ImageTextButton) findViewById(R.id.dialog_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleDialog = (VPDialogView) findViewById(R.id.dialog_add_title);
        // Giving the dialog body its own click listener makes it clickable, so taps inside it are
        // consumed there rather than reaching views underneath it.
        titleDialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                return;
            }
        });
    }
}
