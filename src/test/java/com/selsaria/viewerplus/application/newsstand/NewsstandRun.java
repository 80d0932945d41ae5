package com.selsaria.viewerplus.application.newsstand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneIssuePagerAdapter;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.host.PhoneHost;
import com.selsaria.viewerplus.stubs.server.LocalServer;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.BindException;

/**
 * The app started as a new user starts it (local server, launcher, newsstand), for the newsstand
 * tests: issue 1001 of the sample content is free, 1002 and 2001 are paid.
 */
public class NewsstandRun {

    public final PhoneHost phone = new PhoneHost();
    public final VPBaseNewsstandActivity newsstand;
    public final String appId;
    public final ICatalogNew catalog;

    public NewsstandRun() throws IOException {
        try {
            LocalServer.start(LocalServer.DEFAULT_PORT);
        } catch (BindException e) {
            // a server is already listening on the port
        }
        Activity top = phone.launch(60000);
        // the promo shown over the newsstand at start is closed as a user closes it
        while (!(top instanceof VPBaseNewsstandActivity)) {
            top.onBackPressed();
            top = rest();
        }
        newsstand = (VPBaseNewsstandActivity) top;
        appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
    }

    public ICatalogItem issue(long issueId) {
        return catalog.getIssueForId(appId, issueId);
    }

    /** Turns the phone's cover pager to the issue and returns its view. */
    public MainIssueView showIssue(long issueId) {
        SmartphoneCoverViewPager pager = (SmartphoneCoverViewPager) newsstand.findViewById(R.id.smartphone_cover_view);
        SmartphoneIssuePagerAdapter adapter = (SmartphoneIssuePagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getCatalogItem(i).getId() == issueId) {
                pager.setCurrentItem(i, false);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            MainIssueView view = (MainIssueView) pager.getChildAt(i);
            if (view.getItem().getId() == issueId) {
                return view;
            }
        }
        throw new AssertionError("issue " + issueId + " is not on the newsstand");
    }

    public void tap(MainIssueView view, int buttonId) {
        view.findViewById(buttonId).performClick();
    }

    /** Taps a button of the dialog on screen (DialogInterface.BUTTON_*). */
    public void answerDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** Taps the entry with the key on a settings screen (its PreferenceFragment) and lets the app rest. */
    public Activity tapPreference(Activity screen, String key) {
        PreferenceFragment prefs = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        Preference pref = prefs.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        return rest();
    }

    /** The text of the message dialog on screen. */
    public static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof VPUserMessageDialog) {
            return ((VPUserMessageDialog) dialog).getTextView().getText().toString();
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Downloads the issue from its newsstand card, opens it in the reader and returns the screen on top. */
    public Activity readIssue(long issueId) {
        tap(showIssue(issueId), R.id.download_button);
        rest();
        tap(showIssue(issueId), R.id.read_button);
        return rest();
    }

    public Activity rest() {
        return phone.runUntilRest(60000);
    }
}
