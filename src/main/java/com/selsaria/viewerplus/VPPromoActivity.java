/*
 * Dialog-style screen that shows a promo popup passed in the POPUP_PROMO extra: a localized title
 * and message, plus one button per popup button. Each button's action string picks its behavior:
 * CLOSE finishes the screen, and WEBPAGE opens the button's definition as a URL in
 * ZEDITWebViewActivity and then finishes. The action bar home button also finishes it.
 */
package com.selsaria.viewerplus;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.activity.VPDialogActivityWhenLarge;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.graphic.TypefacedButton;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.user.ZEDITPopup;

import java.util.ArrayList;
import java.util.Locale;

import it.brirelor.viewerplus.zedit.R;

public class VPPromoActivity extends VPDialogActivityWhenLarge implements VPTrackerSectionInterface{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is required; the callers in this app set it only when the fetched popup is
        // non-null.
        final ZEDITPopup popup = (ZEDITPopup) getIntent().getSerializableExtra("POPUP_PROMO");
        // Labels are looked up by language code (for example "it"), the code the popup request
        // sends as app_lang.
        String locale = Locale.getDefault().getLanguage();
        setContentView(R.layout.dialog_promo);
        TypefacedTextView titleLabel = (TypefacedTextView) findViewById(R.id.promo_title_label);
        TypefacedTextView messageText = (TypefacedTextView) findViewById(R.id.promo_message_text);
        LinearLayout buttonsContainer = (LinearLayout) findViewById(R.id.promo_button_container);
        titleLabel.setText(popup.getTitleLabel(locale));
        messageText.setText(popup.getMessageText(locale));
        ArrayList<ZEDITPopup.Button> mListButton = popup.buttons;
        for(final ZEDITPopup.Button mButton : mListButton) {
            // Inflated with no parent so each pass yields a new button, which is attached to the
            // container at the end of the loop.
            TypefacedButton button = (TypefacedButton) getLayoutInflater().inflate(R.layout.promo_buttons, null);
            button.setText(mButton.getLabel(locale));
            // An action other than CLOSE or WEBPAGE leaves the button without a listener, so
            // tapping it does nothing.
            if(mButton.getAction().equals("CLOSE")) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            if(mButton.getAction().equals("WEBPAGE")) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(VPPromoActivity.this, ZEDITWebViewActivity.class);
                        i.putExtra("url", mButton.getDefinition());
                        startActivity(i);
                        // Finishing after the start takes the promo off the stack, so going back
                        // from the page returns to the screen under it.
                        finish();
                    }
                });
            }
            buttonsContainer.addView(button);
        }
        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public VPAppSection getSectionName() {
        return null;
    }
}
