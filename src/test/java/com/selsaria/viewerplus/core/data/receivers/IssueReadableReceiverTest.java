/*
 * Registers an anonymous IssueReadableReceiver on the application context and sends two readable
 * broadcasts. Only the broadcast sent while the receiver is registered is delivered, with its app
 * id, issue id and preview flag intact.
 */
package com.selsaria.viewerplus.core.data.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Local broadcasts: a download's "readable" notice reaches the screens registered for it. */
@RunWith(RobolectricTestRunner.class)
public class IssueReadableReceiverTest {

    @Test
    public void readableNoticeReachesRegisteredReceiverUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<String>();
        IssueReadableReceiver receiver = new IssueReadableReceiver() {
            @Override
            public void onIssueReadable(String appId, Long issueId, boolean downloadingPreview) {
                // Each delivery is recorded as appId/issueId/flag, so one string comparison checks
                // all three values.
                received.add(appId + "/" + issueId + "/" + downloadingPreview);
            }
        };
        receiver.registerReceiver(context);

        IssueReadableReceiver.sendBroadcast("zedit", 1001L, true);
        // The main looper is idled so that the pending delivery runs before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("zedit/1001/true", received.get(0));

        receiver.unregisterReceiver(context);
        IssueReadableReceiver.sendBroadcast("zedit", 1002L, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is still one, because the broadcast for issue 1002 is sent after
        // unregistering.
        assertEquals(1, received.size());
    }
}
