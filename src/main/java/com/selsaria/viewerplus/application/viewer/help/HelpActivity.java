/*
 * Inflates the fixed help layout and does nothing else. Nothing is read from the intent and no
 * result is set.
 */
package com.selsaria.viewerplus.application.viewer.help;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selsaria.viewerplus.R;

/**
 * Static page that explains the reader's tools.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
