/*
 * Drives the promo popup through a simulated phone. The first test follows it from app start to
 * its page, back to the newsstand, and in again from the settings' account entry. The second test
 * builds the popup from JSON to check which language its texts are taken from. show() and button()
 * are shared helpers, and button() finds a button by its visible label, so each lookup also checks
 * the text shown. The second test changes the process-wide default locale, so it restores it in
 * finally for the tests that run after it.
 */
package com.selsaria.viewerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.host.PhoneHost;
import com.selsaria.viewerplus.stubs.server.LocalServer;
import com.selsaria.viewerplus.user.ZEDITPopup;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.Locale;

/** The server's promo popup opens over the newsstand at start; its buttons open its page or close it. */
@RunWith(RobolectricTestRunner.class)
public class VPPromoActivityTest {

    @Test
    public void promoAtStartOpensItsPageOrCloses() throws Exception {
        try {
            // A BindException means the port is already taken, which the test treats as a server
            // already listening there.
            LocalServer.start(LocalServer.DEFAULT_PORT);
        } catch (BindException e) {
            // a server is already listening on the port
        }
        PhoneHost phone = new PhoneHost();
        Activity promo = phone.launch(60000);
        assertTrue(promo instanceof VPPromoActivity);
        assertEquals("New in November", ((TextView) promo.findViewById(R.id.promo_title_label)).getText().toString());

        button(promo, "Discover").performClick();
        Activity page = phone.runUntilRest(60000);
        assertTrue(page instanceof ZEDITWebViewActivity);
        // The page address arrives as the "url" extra and the expected value is built from
        // DEFAULT_PORT, so it matches the port the server was started on.
        assertEquals("http://localhost:" + LocalServer.DEFAULT_PORT + "/web/zedmag.html", page.getIntent().getStringExtra("url"));
        page.onBackPressed();
        Activity newsstand = phone.runUntilRest(60000);
        assertTrue(newsstand instanceof VPBaseNewsstandActivity);

        // a guest's account entry in the settings shows the promo again; Close goes back
        ((VPBaseNewsstandActivity) newsstand).actionSettings();
        Activity settings = phone.runUntilRest(60000);
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference account = prefs.findPreference("prefAccount");
        // Calls the account preference's click listener directly, in place of a tap; for the guest
        // the phone runs as, this opens the promo again.
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        promo = phone.runUntilRest(60000);
        assertTrue(promo instanceof VPPromoActivity);
        button(promo, "Close").performClick();
        // Close finishes the promo, so the settings screen is in front again rather than the
        // newsstand.
        assertTrue(phone.runUntilRest(60000) instanceof VPPreferenceActivity);
    }

    /** The texts are looked up by the language the popup request sends (app_lang), then DEFAULT_LANG. */
    @Test
    public void textsFollowTheDeviceLanguage() {
        Locale device = Locale.getDefault();
        // the phone's state (device id, network) without starting the app's screens
        new PhoneHost();
        try {
            Locale.setDefault(Locale.ITALY);
            // Italian has its own "it" entry in the button label, so the button reads Chiudi;
            // button() throws if no such button exists.
            assertEquals("Chiudi", button(show(), "Chiudi").getText().toString());
            // The JSON has no German entries, so both the label and the message fall back to
            // DEFAULT_LANG and read Close and Body.
            Locale.setDefault(Locale.GERMANY);
            Activity promo = show();
            assertEquals("Close", button(promo, "Close").getText().toString());
            assertEquals("Body", ((TextView) promo.findViewById(R.id.promo_message_text)).getText().toString());
        } finally {
            Locale.setDefault(device);
        }
    }

    private static Activity show() {
        ZEDITPopup popup = new Gson().fromJson("{\"titleLabel\":{\"it\":\"Novita\",\"DEFAULT_LANG\":\"News\"},"
                + "\"messageText\":{\"DEFAULT_LANG\":\"Body\"},\"buttons\":[{\"action\":{\"type\":\"CLOSE\",\"definition\":{}},"
                + "\"label\":{\"it\":\"Chiudi\",\"DEFAULT_LANG\":\"Close\"}}]}", ZEDITPopup.class);
        // The popup goes in as the POPUP_PROMO extra, so the activity shows it from the intent
        // without asking the server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VPPromoActivity.class).putExtra("POPUP_PROMO", popup);
        // setup() takes the activity through create, start and resume, so its buttons exist before
        // the caller looks for them.
        return Robolectric.buildActivity(VPPromoActivity.class, intent).setup().get();
    }

    private static TextView button(Activity promo, String label) {
        LinearLayout buttons = (LinearLayout) promo.findViewById(R.id.promo_button_container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            if (button.getText().toString().equals(label)) {
                return button;
            }
        }
        // Putting the missing label in the error shows in the test report which text or language
        // was wrong.
        throw new AssertionError("no button " + label);
    }
}
