package com.selsaria.viewerplus.application.viewer.mosaic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.ui.mosaic.MosaicView;

/**
 * Grid of the issue's pages. A tapped page (sent by the mosaic cells as a GotoPage broadcast) is
 * returned to the reader as "pagePosition", 0-based, and the screen closes.
 */
public class MosaicActivity extends AppCompatActivity {

    public static final String EXTRA_PAGE_POSITION = "pagePosition";

    private final GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {
        @Override
        public void onGotoPage(String appId, Long issueId, Long pageId, int pagePosition, boolean selfGenerated) {
            Intent intent = new Intent();
            intent.putExtra(MosaicActivity.EXTRA_PAGE_POSITION, pagePosition - 1);
            MosaicActivity.this.setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new MosaicView(this, getIntent().getIntExtra(EXTRA_PAGE_POSITION, -1)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGotoPageReceiver.registerReceiver(this);
    }

    @Override
    protected void onPause() {
        mGotoPageReceiver.unregisterReceiver(this);
        super.onPause();
    }
}
