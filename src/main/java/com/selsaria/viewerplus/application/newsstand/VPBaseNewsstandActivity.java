/*
 * Main newsstand screen: a drawer (the tray) built from the "tray.sections" configuration, and a
 * single container where tagged fragments are swapped in through the back stack. onCreate gets the
 * configuration, purchase manager and issue controllers from VPApplication, then builds the tray,
 * pushes the home fragment, offers to restore unsent receipts and starts push registration. A tray
 * click hands its configured action name and arguments to VPUtilities.reflectAction; the action
 * methods here either push a fragment with showFragment or start another activity. A back-stack
 * listener keeps mCurrentFragmentTag, the highlighted tray row and mCurrentAppSection in step with
 * the top entry. Issue commands and download results are passed on to the controllers taken from
 * VPApplication.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gcm.GCMRegistrar;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.archive.FragmentArchive;
import com.selsaria.viewerplus.application.newsstand.issue.DownloadResultHandler;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.application.newsstand.panels.FragmentNewsstandPanelsConfigurator;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedBinders;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedBookmarks;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedHighLights;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedNotes;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.language.VPLanguageSelectionActivity;
import com.selsaria.viewerplus.application.settings.user.VPSelectMagazineSubscriptionActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleFragmentActivity;
import com.selsaria.viewerplus.core.VPLogUtils;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.pushNotification.VPGCMBaseIntentService;
import com.selsaria.viewerplus.core.pushNotification.VPGCMClient;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;
import com.selsaria.viewerplus.ui.rss.VPRssFragment;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;
import com.selsaria.viewerplus.ui.tray.TrayLoginView;
import com.selsaria.viewerplus.ui.tray.item.TrayItem;
import com.selsaria.widget.drawer.XRDrawer;
import com.selsaria.widget.drawer.adapter.XRDrawerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses can change the screen through the protected hooks isTrayEnabled,
 * instantiateHomeFragment, createTrayItemList, setupDrawer and onSendContactUsEmail.
 */
public class VPBaseNewsstandActivity extends VPLifeCycleFragmentActivity implements IIssueActions, DownloadResultHandler, VPTrackerSectionInterface, FragmentNewsstandPanelsConfigurator {
	// Request code to identify callback from another activities
	protected static final int REQUEST_CODE_RELOAD_CATALOG			= 100;

	/**
	 * Set once when the class is loaded, so it holds whatever getInstance returned then; several
	 * methods call VPApplication.getInstance() again instead of using this field.
	 */
	protected static final VPApplication vpApplication				= VPApplication.getInstance();

	// Tray
	protected DrawerLayout											mDrawerLayout;
	/**
	 * Created only in setupDrawer, and only when the layout has a drawer view; onPostCreate,
	 * onConfigurationChanged and onOptionsItemSelected reach it whenever isTrayEnabled returns
	 * true.
	 */
	protected ActionBarDrawerToggle									mDrawerToggle;
	/**
	 * Holds the rows from createTrayItemList plus the login header; the back-stack listener moves
	 * its selection to match the visible fragment.
	 */
	protected XRDrawerAdapter<TrayItem>								mAdapter;
	protected XRDrawer												mDrawer;

	// Fragment handling
	protected String												mCurrentFragmentTag	= "";

	// Configuration
	protected VPConfiguration										vpConf;

	// Push Notification
	private AsyncTask<Void, Void, Void>								mPushNotificationRegisterTask;

	// Issue Actions.
	protected IIssueActionsController								mIssueActionsController;
	/**
	 * Both controllers receive this activity as their first argument on every delegated call, so
	 * they can start activities and show dialogs from it.
	 */
	protected IIssueDownloadResultController						mIssueDownloadResultController;

	// Purchase
	protected IPurchaseManager										purchaseManager;

	// Tracker
	protected VPAppSection											mCurrentAppSection	= VPAppSection.ISSUE_CATALOG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fields are filled before setContentView because createTrayItemList and
		// launchGCMRegisterTask below read vpConf.
		super.onCreate(savedInstanceState);
		XRLog.v("onCreate");
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		vpConf = vpApplication.getVPConfiguration();
		purchaseManager = vpApplication.getPurchaseManager();
		mIssueActionsController = vpApplication.getIssueActionsController();
		mIssueDownloadResultController = vpApplication.getIssueDownloadResultController();

		// Phones are locked to portrait; tablets keep whatever orientation the manifest and the
		// device allow.
		if (!VPUtilities.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// isTrayEnabled picks the layout. If the chosen layout has no drawer view, findViewById
		// returns null and setupDrawer skips the adapter, toggle and back-stack listener.
		if (isTrayEnabled()) {
			setContentView(R.layout.fragments_container);
		}
		else {
			setContentView(R.layout.fragments_container_no_tray);
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawer = (XRDrawer) findViewById(R.id.drawer);
		if (mDrawer != null) {
			// The footer is added before setupDrawer sets the adapter on the drawer.
			mDrawer.addFooterView(getLayoutInflater().inflate(R.layout.drawer_footer_item, null));
		}
		setupDrawer(createTrayItemList());

		// Puts the home fragment on the back stack first. getVisibleFragment and onBackPressed
		// both read the top entry, so they need at least one entry to exist.
		launchFragmentHome();

		showPendingSendReceiptAlert();

		launchGCMRegisterTask();
	}

	/**
	 * Builds the tray from the given rows. Every step that touches the drawer runs only when
	 * mDrawer exists, including registration of the back-stack listener.
	 */
	protected void setupDrawer(List<TrayItem> mItemsList) {
		//Tray item
		TrayLoginView trayLoginView = new TrayLoginView(this);
		trayLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionLogin(v);
			}
		});

		//Tray adapter
		if (mDrawer != null) {
			mAdapter = new XRDrawerAdapter<TrayItem>(this, mItemsList, mDrawer) {

				@Override
				public boolean hasHeader() {
					// Read on every call, so the configuration value "tray.enableLogin" decides
					// whether the login header row appears, and it defaults to true.
					return VPApplication.getInstance().getVPConfiguration().getBooleanForKey("tray.enableLogin",true);
				}

				@Override
				public View onCreateHeaderView(ViewGroup parent, int viewType) {
					return trayLoginView;
				}
			};

			//Tray item click
			mAdapter.setOnItemClickListener(new XRDrawerAdapter.OnDrawerItemClickListener() {
				@Override
				public void onItemClick(View view, int position, int viewType) {
					// Rows that are not selectable ignore taps. For the others, the action name
					// and the argument values and types built in createTrayItemList go to
					// VPUtilities.reflectAction with this activity, and the drawer then closes.
					TrayItem item = mAdapter.getItem(position);
					if (item.isSelectable()) {
						String action = item.getAction();
						Object[] actionArgs = item.getActionArgs();
						Class<?>[] actionArgsTypes = item.getActionArgsTypes();
						VPUtilities.reflectAction(VPBaseNewsstandActivity.this, action, actionArgs, actionArgsTypes);
						mDrawerLayout.closeDrawers();
					}
				}
			});

			mDrawer.setAdapter(mAdapter);

			// The two zero arguments are the open and close description string resources. Each
			// open or close calls invalidateOptionsMenu so the action-bar menu is rebuilt for the
			// new drawer state.
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					invalidateOptionsMenu();
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					invalidateOptionsMenu();
				}
			};

			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			// Called here and again in onPostCreate, after the activity has restored its state.
			mDrawerToggle.syncState();

			getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

				@Override
				public void onBackStackChanged() {
					// Runs after each committed transaction and after each pop. The top entry's
					// tag becomes the selected tray id and the current tag, and the fragment's
					// section becomes the tracked section. The cast assumes every fragment on the
					// stack is a VPFragment, as every fragment passed through showFragment is.
					String currentFragmentTag = getVisibleFragment().getTag();
					mAdapter.setSelectedItemWithId(currentFragmentTag);
					mCurrentFragmentTag = currentFragmentTag;

					mCurrentAppSection = ((VPFragment) getSupportFragmentManager().findFragmentByTag(currentFragmentTag)).getSectionName();

					XRLog.v("onBackStackChanged -> fragmentTag: %s mCurrentAppSection: %s", currentFragmentTag, mCurrentAppSection);
				}
			});
		}
	}

	/**
	 * Finds the fragment on top by using the newest back-stack entry's name as a fragment tag.
	 * This works because showFragment uses one string for both the entry name and the fragment
	 * tag. It needs at least one entry on the stack.
	 */
	protected VPFragment getVisibleFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		String fragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		return (VPFragment) currentFragment;
	}

	private void launchFragmentHome() {
		// Instantiates the home fragment and pushes it with showFragment under the home tag.
		VPFragment fragmentHome = instantiateHomeFragment();
		showFragment(fragmentHome, getResources().getString(R.string.fragment_home_name));
	}

	@Override
	public String magazineId() {
		return VPApplication.getInstance().getVPConfiguration().getMainMagazineId();
	}

	/**
	 * Create new instance of newsstand fragment.
	 * @return A home fragment. The newsstand fragment class supplied by the class loader is instantiated; if that fails, the default newsstand is instantiated.
	 */
	protected VPFragment instantiateHomeFragment() {
		XRLog.v("instantiateHomeFragment");
		try {
			// The class from the VP class loader is created through its no-argument constructor.
			// If that reflective call throws either caught exception, the error is logged and a
			// FragmentNewsstandPanels is returned instead.
			return (VPFragment) vpApplication.getVPClassLoader().getNewsstandFragmentClass().newInstance();
		}
		catch (InstantiationException e) {
			XRLog.e("InstantiationException: " + e.getMessage());
		}
		catch (IllegalAccessException e) {
			XRLog.e("IllegalAccessException: " + e.getMessage());
		}

		return new FragmentNewsstandPanels();
	}

	/**
	 * Flattens the configured sections into one row list. For example, sections {label "Library",
	 * items [a, b]} and {label "", items [c]} give four rows: a header "Library", then a, b and c.
	 * A section with an empty label adds no header row.
	 */
	protected ArrayList<TrayItem> createTrayItemList() {
		ArrayList<TrayItem> itemList = new ArrayList<>();
		List<Map<String, Object>> sections = vpConf.getElementsForKey("tray.sections");
		for (Map<String, Object> section : sections) {
			String sectionLabel = vpConf.getValueForKey(section, "label").stringValue();
			List<Map<String, Object>> items = vpConf.getElementsForKey(section, "items");
			if (!sectionLabel.equals(""))
				itemList.add(new TrayItem(null, -1, sectionLabel, true, null, null, null));
			for (Map<String, Object> item : items) {
				String itemLabel = vpConf.getValueForKey(item, "label").stringValue();
				int icon = vpConf.getValueForKey(item, "icon").drawableValue(this);
				String action = vpConf.getValueForKey(item, "action").stringValue();
				List<Map<String, Object>> paramsList = vpConf.getElementsForKey(item, "params");
				// Defaults to null. The back-stack listener passes the visible fragment's tag to
				// setSelectedItemWithId, so this id is how a row is matched to a screen.
				String itemIdentifier = vpConf.getStringForKey(item, "id", null);

				List<Class<?>> types = new LinkedList<>();
				List<Object> objects = new LinkedList<>();
				// Each param's "arg" entry gives one type/value pair. Types and values go into two
				// lists in the same order, so position i in one array always matches position i in
				// the other; an item with no params gets two empty arrays.
				for (Map<String, Object> param : paramsList) {
					Pair<Class<?>, Object> pair = vpConf.getValueForKey(param, "arg").getTypeValuePair();
					types.add(pair.first);
					objects.add(pair.second);
				}
				// toArray with a Class array gives a Class<?>[] rather than an Object[], which is
				// the type TrayItem expects for the argument types.
				TrayItem trayItem = new TrayItem(itemIdentifier, icon, itemLabel, false, action, objects.toArray(), types.toArray(new Class<?>[0]));
				itemList.add(trayItem);
			}
		}

		return itemList;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isTrayEnabled()) {
			// Aligns the toggle's indicator with the drawer's restored open or closed state.
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		if (isTrayEnabled()) {
			// The toggle is told about the new configuration whenever isTrayEnabled returns true.
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		XRLog.v("onResume");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra reads as false. The launching intent is the same on every resume, so
			// the extra is removed once the push-open event is tracked.
			boolean isOpenedByPush = extras.getBoolean(VPGCMBaseIntentService.EXTRA_OPEN_PUSH);
			if (isOpenedByPush) {
				XRLog.d("isOpenedByPush: " + isOpenedByPush);
				VPApplication.getInstance().getVPTracker2().trackPushOpenApp();
				getIntent().removeExtra(VPGCMBaseIntentService.EXTRA_OPEN_PUSH);
			}
		}
	}

	@Override
	protected void onPause() {
		XRLog.v("onPause");
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		XRLog.d("onActivityResult with requestCode %d, resultCode %d", requestCode, resultCode);
		// Login, language selection and settings share REQUEST_CODE_RELOAD_CATALOG: a RESULT_OK
		// refreshes the home newsstand. Every other request code is handed to the purchase manager.
		switch (requestCode) {
		case REQUEST_CODE_RELOAD_CATALOG:
			if (resultCode == RESULT_OK) {
				XRLog.d("REQUEST_CODE_RELOAD_CATALOG");
				// The home fragment is found by its tag anywhere in the manager. Only a
				// FragmentNewsstandPanels is refreshed; a home fragment of another class, created
				// through the class loader, is left as it is.
				Fragment home = getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.fragment_home_name));
				if (home instanceof FragmentNewsstandPanels) {
					((FragmentNewsstandPanels) home).refreshNewsstand();
				}
			}
			break;
		default:
			// Request codes other than REQUEST_CODE_RELOAD_CATALOG are not checked here; all of
			// them, whatever their result, go to the purchase manager.
			purchaseManager.handleActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		boolean handled = false;

		// With the tray on, the toggle gets the first chance at the item, so a tap on the home
		// icon opens or closes the drawer. Without the tray, the home item finishes the activity.
		if (isTrayEnabled()) {
			handled = mDrawerToggle.onOptionsItemSelected(item);
		}

		if (!handled) {
			handled = true;
			int itemId = item.getItemId();
			if (itemId == android.R.id.home) {
				finish();
			}
			else if (itemId == R.id.menu_settings) {
				actionSettings();
			}
			else if (itemId == R.id.action_website) {
				actionCustomerWebSite(null);
			}
			else {
				// Unknown ids fall through to the superclass, whose result replaces the true set
				// above.
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		// An open drawer takes priority: back only closes it.
		if (mDrawer != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawers();
		}
		else {
			// With one entry on the stack, or with home on top, back finishes the activity.
			// Otherwise the default pop runs. For example, [home, archive] pops to home. [home,
			// archive, home] finishes even with three entries, because home is on top.
			String fragmentTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
			if (getSupportFragmentManager().getBackStackEntryCount() != 1 && !fragmentTag.equals(getResources().getString(R.string.fragment_home_name)))
				super.onBackPressed();
			else finish(); // finish the activity when on the home fragment or the last entry
		}
	}

	protected boolean canInstantiateFragmentWithTag(String fragmentTag) {
		// Blocks only the screen already on top. A tag that appears deeper in the stack is pushed
		// again as a new entry.
		return !fragmentTag.equals(mCurrentFragmentTag);
	}

	/**
	 * Every call adds a back-stack entry, including calls for home. The commit runs later, so
	 * mCurrentFragmentTag only changes once the back-stack listener fires.
	 */
	public void showFragment(VPFragment fragment, String fragmentTag) {
		XRLog.d("showFragment -> fragmentTag: %s, currentFragmentTag: %s", fragmentTag, mCurrentFragmentTag);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(fragmentTag);
		ft.replace(R.id.main_fragment, fragment, fragmentTag);
		ft.commit();
	}

	// Offers to restore transactions when receipt data is still stored as not sent
	private void showPendingSendReceiptAlert() {
		// Checked on every onCreate, so the alert comes back each launch while unsent receipt data
		// is stored. OK shows a wait dialog that stays up until the restore callback dismisses it;
		// cancel only closes the alert.
		if (VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData()) {
			VPAlertsUtils.showAlert(this, getResources().getString(R.string.alert_not_active_purchases),
					android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							final VPWaitDialog waitdialog = new VPWaitDialog(VPBaseNewsstandActivity.this);
							waitdialog.show();
							purchaseManager.restoreTransactions(new OnRestoreTransactionComplete() {
								@Override
								public void onRestoreTransactionComplete() {
									waitdialog.dismiss();
								}
							});
						}
					}, android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
		}
	}

	// ACTION SECTION

	// Use to disable the tray
	protected boolean isTrayEnabled() {
		// Chooses the layout in onCreate and guards every mDrawerToggle call. Returning false
		// without also giving a layout that lacks the drawer leaves setupDrawer building a tray
		// that the toggle calls never reach.
		return true;
	}

	// Action about the login like 'My account' or 'Login'
	public void actionLogin(View view) {
		actionLogin();
	}

	/**
	 * A logged-in user gets the settings screen as a plain start. Otherwise the login activity
	 * starts with REQUEST_CODE_RELOAD_CATALOG, so a RESULT_OK login refreshes the home newsstand
	 * in onActivityResult.
	 */
	public void actionLogin() {
		XRLog.v("actionLogin");
		if (VPApplication.getInstance().getUserManager().isUserLoggedIn()) {
			Intent i = new Intent(this, vpApplication.getVPClassLoader().getSettingsActivityClass());
			startActivity(i);
		}
		else {
			Intent i = new Intent(this, vpApplication.getVPClassLoader().getLoginActivityClass());
			startActivityForResult(i, REQUEST_CODE_RELOAD_CATALOG);
		}
	}

	public void actionFooter(View view) {
		XRLog.v("actionFooter");
		// Does nothing without a drawer layout; otherwise it opens the fixed footer page in the
		// web view and closes the drawer.
		if (mDrawerLayout != null) {
			actionWebView("http://publisher.example/it/home", "Publisher");
			mDrawerLayout.closeDrawers();
		}
	}

	public void actionHeader(View view) {
		XRLog.v("actionHeader");
		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawers();
	}

	// Action about newsstand
	public void actionHome() {
		XRLog.v("actionHome");
		// Each fragment action follows this pattern: skip if its tag is already on top, otherwise
		// create the fragment and push it under that tag.
		if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_home_name))) {
			showFragment(instantiateHomeFragment(), getResources().getString(R.string.fragment_home_name));
		}
	}

	public void actionBinder() {
		XRLog.v("actionBinder");
		if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_binder_name))) {
			FragmentSavedBinders binderFragment = new FragmentSavedBinders();
			showFragment(binderFragment, getResources().getString(R.string.fragment_binder_name));
		}
	}

	public void actionBookmark() {
		XRLog.v("actionBookmark");
		if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_bookmark_name))) {
			FragmentSavedBookmarks bookmarkFragment = new FragmentSavedBookmarks();
			showFragment(bookmarkFragment, getResources().getString(R.string.fragment_bookmark_name));
		}
	}

	public void actionArchive() {
		XRLog.v("actionArchive");
		if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_archive_name))) {
			FragmentArchive archiveFragment = new FragmentArchive();
			showFragment(archiveFragment, getResources().getString(R.string.fragment_archive_name));
		}
	}

	public void actionNotes() {
		XRLog.v("actionNotes");
		if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_notes_name))) {
			FragmentSavedNotes notesFragment = new FragmentSavedNotes();
			showFragment(notesFragment, getResources().getString(R.string.fragment_notes_name));
		}
	}

	public void actionHighlights() {
		XRLog.v("actionHighlights");
		if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_highlights_name))) {
			FragmentSavedHighLights highlightsFragment = new FragmentSavedHighLights();
			showFragment(highlightsFragment, getResources().getString(R.string.fragment_highlights_name));
		}
	}

	public void actionWebView(String url, String label) {
		XRLog.v("actionWebView");
		// Without a connection only a toast is shown. fitContent true is passed to
		// VPWebViewActivity; actionWebViewNoFitContent leaves it out.
		if (VPUtilities.isConnectionAvailable()) {
			Intent i = new Intent(this, VPWebViewActivity.class);
			i.putExtra("url", url);
			i.putExtra("label", label);
			i.putExtra("fitContent", true);
			startActivity(i);
		}
		else {
			VPToastUtils.showToast(R.string.connection_not_available);
		}
	}

	public void actionBrowser(String url) {
		// Leaves the url to whatever app handles ACTION_VIEW, with no connection check. If no app
		// can handle it, startActivity throws ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public void actionWebViewNoFitContent(String url, String label) {
		XRLog.v("actionWebViewNoFitContent");
		if (VPStringUtilities.checkString(url, 1)) {
			if (url.startsWith("file:///") || VPUtilities.isConnectionAvailable()) {
				Intent i = new Intent(this, VPWebViewActivity.class);
				i.putExtra("url", url);
				i.putExtra("label", label);
				startActivity(i);
			}
			else {
				VPToastUtils.showToast(R.string.connection_not_available);
			}
		}
	}

	public void actionStoreLink(String packageName) {
		XRLog.v("actionStoreLink");
		VPConfiguration.Store store = vpConf.getStore();
		// Each store gets its own store URI scheme. KOBO, NONE and PLAYSTORE share the market
		// details link; only the AMAZON intent adds FLAG_ACTIVITY_NEW_TASK, and the SAMSUNG intent
		// carries data but no action.
		switch (store) {
		case AMAZON:
			Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName));
			goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(goToAppstore);
			break;
		case KOBO:
		case NONE:
		case PLAYSTORE:
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + packageName));
			startActivity(i);
			break;
		case SAMSUNG:
			Intent samsungAppsIntent = new Intent();
			samsungAppsIntent.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
			startActivity(samsungAppsIntent);
			break;
		default:
			break;
		}
	}

	public void actionSettings() {
		XRLog.v("actionSettings");
		Intent i = new Intent(this, VPPreferenceActivity.class);
		startActivity(i);
	}

	public void actionNews(String rssPath, String headersString, String label) {
		// Shortcut that calls the four-argument version with "UTF-8" as the encoding.
		this.actionNews(rssPath, headersString, label, "UTF-8");
	}

	/**
	 * @param rssPath
	 *            The url to request rss document
	 * @param headersString
	 *            Key value in the form "key1:value1;key2:value2...".
	 * @param label
	 *            The optional label to show
	 * @param encoding
	 *            The encoding,default "UTF-8".
	 */
	public void actionNews(String rssPath, String headersString, String label, String encoding) {
		XRLog.v("actionNews");
		if (canInstantiateFragmentWithTag(getResources().getString(R.string.fragment_rss_name))) {
			VPRssFragment rssFragment = new VPRssFragment();
			Map<String, String> headers = new HashMap<String, String>();
			// Parses "key:value" pairs separated by ";". For example, "Accept:text/xml;X-Key:abc"
			// gives two headers. A pair that splits into more or fewer than two parts, such as
			// "Auth:a:b" or a value holding a url, is dropped. headersString must not be null.
			if (headersString.length() > 0) {
				String[] values = headersString.split(";"); // values=key1:value1, key2:value2
				for (int i = 0; i < values.length; i++) {
					String[] keyValue = values[i].split(":"); // keyValue={key1,value1}
					if (keyValue.length == 2)
						headers.put(keyValue[0], keyValue[1]);
				}
			}
			// The fragment is fully configured before it is handed to showFragment.
			rssFragment.setRssPath(rssPath);
			rssFragment.setHeaders(headers);
			rssFragment.setLabel(label);
			rssFragment.setEncoding(encoding);

			showFragment(rssFragment, getResources().getString(R.string.fragment_rss_name));

		}

	}

	public void actionSubscriptions() {
		XRLog.v("actionSubscriptions");
		// With categorized subscriptions the magazine is chosen first.
		Intent i = new Intent(this, vpConf.isCategorizedSubscriptionsEnabled() ? VPSelectMagazineSubscriptionActivity.class
				: vpApplication.getVPClassLoader().getSubscriptionActivityClass());
		startActivity(i);
	}

	public void actionSelectLanguage() {
		Intent i = new Intent(this, VPLanguageSelectionActivity.class);
		// Shares the reload request code with login, so a RESULT_OK from the language screen
		// refreshes the home newsstand.
		startActivityForResult(i, REQUEST_CODE_RELOAD_CATALOG);
	}

	public void actionFaq() {
		// FAQ, terms and privacy start the web view directly, without the connection check done in
		// actionWebView. Only terms passes fitContent.
		Intent i = new Intent(this, VPWebViewActivity.class);
		i.putExtra("url", vpConf.getFaqURL());
		i.putExtra("label", getResources().getString(R.string.faq));
		startActivity(i);
	}

	public void actionTerms() {
		Intent i = new Intent(this, VPWebViewActivity.class);
		i.putExtra("url", getResources().getString(R.string.terms_link));
		i.putExtra("label", getResources().getString(R.string.pref_terms));
		i.putExtra("fitContent", true);
		startActivity(i);
	}

	public void actionPrivacy() {
		Intent i = new Intent(this, VPWebViewActivity.class);
		i.putExtra("url", vpConf.getPrivacyURL());
		i.putExtra("label", getResources().getString(R.string.privacy));
		startActivity(i);
	}

	public void actionContactUs() {
		// userId stays empty when the user manager has no user.
		String userId = "";
		if (VPApplication.getInstance().getUserManager().getUser() != null)
			userId = VPApplication.getInstance().getUserManager().getUser().getId();

		String subject = getResources().getString(R.string.app_name) + " - " + vpConf.getStore().getName();

		// The body is left empty. The device, app, locale, user and storage details go into the
		// attachment instead, one "label : value" line each.
		String body = "";
		String attachmentText = getResources().getString(R.string.email_app_name) + " : " + getString(R.string.app_name) + "\n"
				+ getResources().getString(R.string.email_android_device_name) + " : " + VPUtilities.getDeviceName() + "\n"
				+ getResources().getString(R.string.email_android_device_model) + " : " + VPUtilities.getDeviceModel() + "\n"
				+ getResources().getString(R.string.email_android_device_id) + " : " + VPUtilities.getAndroidDeviceId() + "\n"
				+ getResources().getString(R.string.email_os_type) + " : " + VPUtilities.getOSType() + "\n"
				+ getResources().getString(R.string.email_os_version) + " : " + VPUtilities.getOSVersion() + "\n"
				+ getResources().getString(R.string.email_app_version_name) + " : " + VPUtilities.getAppVersionName() + "\n"
				+ getResources().getString(R.string.email_app_version_code) + " : " + VPUtilities.getAppVersionCode() + "\n"
				+ getResources().getString(R.string.email_current_locale) + " : " + getResources().getConfiguration().locale + "\n"
				+ getResources().getString(R.string.email_user_id) + " : " + userId + "\n"
				+ getResources().getString(R.string.email_internal_disk_total_space) + " : " + VPUtilities.getInternalTotalSpace() + "\n"
				+ getResources().getString(R.string.email_internal_disk_free_space) + " : " + VPUtilities.getInternalFreeSpace() + "\n"
				+ getResources().getString(R.string.email_external_disk_total_space) + " : " + VPUtilities.getExternalTotalSpace() + "\n"
				+ getResources().getString(R.string.email_external_disk_free_space) + " : " + VPUtilities.getExternalFreeSpace() + "\n";

		String to = vpConf.getSupportMail();
		onSendContactUsEmail(subject, to, body, attachmentText);
	}

	protected void onSendContactUsEmail(String subject, String to, String body, String attachmentText) {
		// The diagnostics are written to debug.txt in the external cache directory and sent as a
		// file attachment.
		File attachment = new File(getExternalCacheDir(), "debug.txt");
		VPUtilities.writeStringToFile(attachmentText, attachment, true);

		// When support logging is on, the zipped log files are attached next to debug.txt through
		// sendMailMultiple; otherwise only debug.txt is sent.
		if (VPApplication.getInstance().getVPConfiguration().supportLoggingEnabled()) {
			String logfiles = VPLogUtils.getLogFilesZipPath();
			VPUtilities.sendMailMultiple(this, getResources().getString(R.string.app_name), to, subject, body,
					attachment.getAbsolutePath(), logfiles);
		}
		else {
			VPUtilities.sendMail(this, getResources().getString(R.string.app_name), to, subject, body, attachment.getAbsolutePath());
		}
	}

	public void showSummary(int issueId, String appId) {
		Intent i = new Intent(this, SummaryActivity.class);
		// The issue id is widened and sent as a long extra under "item", next to the app id.
		i.putExtra("item", (long) issueId);
		i.putExtra("appId", appId);
		startActivity(i);
	}

	public void actionCustomerWebSite(View v) {
		// The WEBSITE section is tracked after actionWebView returns, so it is recorded even when
		// the offline toast was shown instead of a page.
		actionWebView(vpConf.getMarketingWebSite(), null);

		vpApplication.getVPTracker2().trackAppSectionOpen(VPAppSection.WEBSITE);
	}

	// IIssueActions section
	@Override
	public void readIssue(View v, String appId, ICatalogItem item) {
		// The issue-action methods pass this activity, the view, the app id and the item on to the
		// shared controller unchanged.
		mIssueActionsController.readIssue(this, v, appId, item);
	}

	@Override
	public void deleteIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.deleteIssue(this, v, appId, item);
	}

	@Override
	public void subscribe(View v, String appId, ICatalogItem item) {
		mIssueActionsController.subscribe(this, v, appId, item);
	}

	@Override
	public void previewIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.previewIssue(this, v, appId, item);
	}

	@Override
	public void showSummary(View v, String appId, ICatalogItem item) {
		mIssueActionsController.showSummary(this, v, appId, item);
	}

	@Override
	public void downloadIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.downloadIssue(this, v, appId, item);
	}

	@Override
	public void interruptDownload(View v, String appId, ICatalogItem item) {
		mIssueActionsController.interruptDownload(this, v, appId, item);
	}

	@Override
	public void resumeDownload(View v, String appId, ICatalogItem item) {
		// Resuming is handled by starting the download again through downloadIssue.
		downloadIssue(v, appId, item);
	}

	@Override
	public void purchaseIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.purchaseIssue(this, v, appId, item);
	}

	@Override
	public void showMonohead(View v, String appId, ICatalogItem item, Map<String, String> properties) {
		mIssueActionsController.showMonohead(this, v, appId, item, properties);
	}

	// DownloadResultHandler
	@Override
	public void handleDownloadResult(IssueDownloadResult result) {
		// Download results go to the shared controller, again with this activity as context.
		mIssueDownloadResultController.onIssueDownloadResult(this, result);
	}

	// Configurator about panels
	@Override
	public List<VPPanel> getPanels() {
		// The panels always come from the application's current panel configuration, read fresh on
		// each call.
		return VPApplication.getInstance().getVPConfiguration().getPanelConfiguration().getPanels();
	}

	@Override
	public String getActionBarLabel() {
		// Returns null, so this configurator supplies no action-bar label.
		return null;
	}

	@Override
	public VPAppSection getSectionName() {
		return mCurrentAppSection;
	}

	private void launchGCMRegisterTask() {
		// Runs only when Google Cloud Messaging is enabled in the configuration.
		if (vpConf.isGoogleCloudMessagingEnabled()) {
			XRLog.d("launchGCMRegisterTask");
			try {
				// checkDevice throws UnsupportedOperationException on devices without the needed
				// Google services; the return then skips the manifest check and both
				// registrations.
				GCMRegistrar.checkDevice(this);
			}
			catch (UnsupportedOperationException e) {
				// the device doesn't have google services: skip the manifest check and the registration
				XRLog.e("UnsupportedOperationException: check google play services!");
				return;
			}
			GCMRegistrar.checkManifest(this);

			final String regId = GCMRegistrar.getRegistrationId(this);
			XRLog.d("GCM regId present = " + !regId.equals(""));

			//if device NOT registered: register it to GCM
			if (regId.equals("")) {
				// With no stored registration id, the device is registered with GCM under the
				// configured sender id.
				GCMRegistrar.register(this, vpConf.getGoogleCloudMessagingSenderId());
			}
			//if device REGISTERED successfully, register it to APP-SERVER
			else {
				// With an id stored, the app server is contacted only if the registrar does not
				// already mark the device as registered there.
				if (GCMRegistrar.isRegisteredOnServer(this)) {
					XRLog.i("GCM: device already registered");
				}
				else {
					XRLog.w("GCM: device NOT registered");
					// The server call runs in doInBackground, off the main thread. When it fails,
					// the device is also unregistered from GCM.
					mPushNotificationRegisterTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							final String appId = vpConf.getAppId();
							final boolean registered = VPGCMClient.register(VPBaseNewsstandActivity.this, regId, appId);
							XRLog.d("GCM: registered: " + registered);

							//unsuccessfully: unregister the device
							if (!registered) {
								GCMRegistrar.unregister(VPBaseNewsstandActivity.this);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// Runs on the main thread and drops the task reference once the
							// background work has finished.
							mPushNotificationRegisterTask = null;
						}
					};
					// The serial executor runs registration tasks one after another, even if
					// several activities start them.
					mPushNotificationRegisterTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				}
			}
		}
	}
}
