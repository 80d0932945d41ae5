package com.selsaria.viewerplus.application.viewer.richtext;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.activity.VPDialogActivityWhenLarge;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.ArrayList;
import java.util.List;

/**
 * The class {@link ReadArticleFlowActivity} is an activity to read all article of an issue
 * or a group of article.
 */
public class ReadArticleFlowActivity extends VPDialogActivityWhenLarge {

	/** The constant strings for page id, issue id and articles Ids */
	public static final String EXTRA_PAGE_ID = "pageId";
	/**
	 * Extra keys are plain strings, so callers must use these constants to fill the intent this
	 * activity reads.
	 */
	public static final String EXTRA_ISSUE_ID = "issueId";
	public static final String EXTRA_ARTICLE_IDS = "articleIds";

	/** List view to show in different items article in the issue or article group */
	private ListView articlesListView;

	/** Article list of articles to show for reading */
	private List<IArticle> articles;

	/** IDs of the articles to show for reading */
	private ArrayList<Long> articleIDs;

	/** ID of the Issue */
	private Long issueId;

	/** ID of the Page */
	private Long pageId;

	/**
	 * Method called when the activity is created. The issue id and the article ids
	 * are read from the intent extras.
	 *
	 * @param savedInstanceState the saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		XRLog.v("onCreate");

		/* Set the content view */
		setContentView(R.layout.activity_richtext_flow);

		/* Bind the list view */
		articlesListView = (ListView) findViewById(R.id.read_article_list);

		/* Get data from extra */
		Bundle data = getIntent().getExtras();

		/* Recover the issue ID and the article IDs */
		issueId = data.getLong(EXTRA_ISSUE_ID, -1);
		pageId = data.containsKey(EXTRA_PAGE_ID) ? data.getLong(EXTRA_PAGE_ID) : null;
		// Callers must supply both EXTRA_ISSUE_ID and EXTRA_ARTICLE_IDS; the loop below reads the
		// array length directly, and a missing issue id falls back to -1.
		long[] idsTmp = data.getLongArray(EXTRA_ARTICLE_IDS);

		/* Recreate the array of long in a ArrayList<Long> */
		articleIDs = new ArrayList<>();
		// Each long is boxed so the ids fit the list, keeping the order given by the caller, which
		// is also the order shown on screen.
		for (int i = 0; i < idsTmp.length; i++) {
			articleIDs.add(idsTmp[i]);
		}

		/* Populate the article data from IDs */
		articles = new ArrayList<>();
		// Each id is looked up in the current issue in turn, so index i of articles always matches
		// index i of articleIDs.
		for (Long articleId : articleIDs) {
			articles.add(VPApplication.getInstance().getIssueManager().getIssue()
					.getArticleForId(issueId, articleId));
		}

		/* Instantiate the custom adapter to show all articles for the group as list view */
		TextView dummy = new TextView(this);
		// A fresh TextView has no id, so getId() gives View.NO_ID and the adapter receives that
		// value as its resource id.
		ReadArticleAdapter lv = new ReadArticleAdapter(this, dummy.getId(), articles);
		articlesListView.setAdapter(lv);

		/* enable the user to click */
		articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * On item click.
			 *
			 * @param parent the parent
			 * @param view the view
			 * @param position the position
			 * @param id the id
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				/* Populate the IDs of the content and associate it to the extra intent */
				Long itemIssueId = VPApplication.getInstance().getIssueManager().getIssue()
						.getCatalogItem().getId();
				// The click position indexes articles directly; this only holds while the adapter
				// shows the same list in the same order.
				IArticle article = articles.get(position);

				/* Open the Rich Text Viewer */
				Intent i = new Intent(ReadArticleFlowActivity.this, VPApplication.getInstance()
						.getVPClassLoader().getRichTextActivityClass());
				// The issue id sent here comes from the current issue's catalog item, not from the
				// EXTRA_ISSUE_ID this screen was opened with.
				i.putExtra("RICHTEXT_ISSUE_ID", itemIssueId);
				i.putExtra("RICHTEXT_PAGE_ID", pageId);
				i.putExtra("RICHTEXT_ARTICLE_ID", article.getId());
				// The request code is not checked in onActivityResult, so any successful reply
				// that carries data is forwarded.
				startActivityForResult(i, 170);
			}
		});

		/* Reset the ActionBar with Back button */
		ActionBar actionBar = this.getSupportActionBar();
		// The support action bar is null when the theme provides none, so the up button is only
		// enabled when a bar exists.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Result of Activity; forwards the selected page number to the caller.
	 *
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param data the data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful reply with data closes this list; a cancelled reader returns the user
		// to it. A missing numPage is forwarded as -1.
		if (resultCode == RESULT_OK && data != null) {
			int numPage = data.getIntExtra("numPage", -1);
			Intent intent = new Intent();
			intent.putExtra("numPage", numPage);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Defines the behaviour of the menu item on ActionBar.
	 *
	 * @param item the item
	 * @return true, if successful
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;

		switch (item.getItemId()) {
			// The up button closes this screen rather than navigating to a parent activity.
			case android.R.id.home:
				finish();
				isHandled = true;
				break;

			default:
				isHandled = super.onOptionsItemSelected(item);
				break;
		}

		return isHandled;
	}
}
