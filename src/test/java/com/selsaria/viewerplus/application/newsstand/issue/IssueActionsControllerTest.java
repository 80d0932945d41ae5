/*
 * Taps the purchase button of paid issue 2001 twice. As a guest the tap leaves the newsstand for
 * another screen, which is closed. An account is then signed up and logged in through the user
 * manager, and a second confirmed tap ends in the authentication error message with the issue
 * still NOT_PURCHASED. Restoring transactions afterwards must call back and still find the SKU
 * unpurchased.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.NewsstandRun;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IssueActionsControllerTest {

    /** The ZEDIT purchase: a guest is sent to log in; a user's issue stays locked and is told so. */
    @Test
    public void buyingThePaidIssueLeavesItLocked() throws Exception {
        NewsstandRun run = new NewsstandRun();
        VPApplication app = VPApplication.getInstance();
        ICatalogItem paid = run.issue(2001L);

        run.tap(run.showIssue(2001L), R.id.purchase_button);
        // Only the screen type is checked here: whatever the guest tap opens, it must not be the
        // newsstand.
        assertFalse(run.rest() instanceof VPBaseNewsstandActivity);
        // Closing that screen and resting brings the newsstand back on top, which showIssue needs
        // to find its pager.
        run.phone.top().finish();
        run.rest();

        AbstractVPUserManager users = app.getUserManager();
        List<NameValuePair> account = Arrays.<NameValuePair>asList(new BasicNameValuePair("username", "reader@example.org"),
                new BasicNameValuePair("password", "secret"), new BasicNameValuePair("privacy", "true"),
                new BasicNameValuePair("privacy3rd", "false"), new BasicNameValuePair("coupon", ""));
        // signIn takes all five fields, while login is given only the first two, username and
        // password, through subList(0, 2). A rest after each lets the call finish before
        // isUserLoggedIn is checked.
        users.signIn(account);
        run.rest();
        users.login(account.subList(0, 2));
        run.rest();
        assertTrue(users.isUserLoggedIn());

        run.tap(run.showIssue(2001L), R.id.purchase_button);
        run.answerDialog(DialogInterface.BUTTON_POSITIVE);
        run.rest();

        // The latest dialog is the message shown after the confirmed purchase, and its text is
        // compared with the string resource.
        AlertDialog told = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.download_issue_authentication_error_msg),
                ((TextView) told.findViewById(android.R.id.message)).getText().toString());
        assertEquals(IssueState.NOT_PURCHASED, run.catalog.getIssueState(run.appId, paid));

        // The one-element array lets the anonymous callback set a flag that the test reads after
        // rest. It stays false if the callback never runs.
        final boolean[] restored = {false};
        app.getPurchaseManager().restoreTransactions(new OnRestoreTransactionComplete() {
            @Override
            public void onRestoreTransactionComplete() {
                restored[0] = true;
            }
        });
        run.rest();
        assertTrue(restored[0]);
        assertFalse(app.getCatalogManager().isPurchased(paid.getSku()));
    }
}
