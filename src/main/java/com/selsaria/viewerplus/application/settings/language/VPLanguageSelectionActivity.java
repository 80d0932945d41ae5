/*
 * Builds the languages offered for contents. DEFAULT comes first, then each catalog issue language
 * code that maps to a VPLanguage, with each language added once. The list appears as a
 * single-choice ListView with the saved language checked. A tap saves the choice through
 * VPUserPreference, sets RESULT_OK and finishes. Up finishes without setting a result.
 */
package com.selsaria.viewerplus.application.settings.language;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.core.VPApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the contents languages: DEFAULT and those of the catalog's issues. The chosen one is saved
 * with VPUserPreference and the screen ends with RESULT_OK, so the caller reloads the catalog.
 */
public class VPLanguageSelectionActivity extends AppCompatActivity {

    /**
     * The adapter shows this same list in order, so a clicked position is an index into it.
     */
    private List<VPUserPreference.VPLanguage> mLanguages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.language_label);
        }

        mLanguages = new ArrayList<>();
        mLanguages.add(VPUserPreference.VPLanguage.DEFAULT);
        // Codes with no VPLanguage are not offered.
        for (String code : VPApplication.getInstance().getCatalogManager().getCatalog().getIssueLanguages()) {
            VPUserPreference.VPLanguage language = VPUserPreference.VPLanguage.valueFromCode(code);
            // contains skips a language already in the list, DEFAULT included. For example, two
            // issues with the same code add it only once.
            if (language != null && !mLanguages.contains(language)) {
                mLanguages.add(language);
            }
        }

        ListView list = (ListView) findViewById(R.id.language_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, mLanguages));
        // The saved language is checked by its position in mLanguages. indexOf returns -1 when
        // that language is not in the list.
        list.setItemChecked(mLanguages.indexOf(VPUserPreference.getContentsLanguage(this)), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches the index in mLanguages because the adapter was built on that
                // list.
                VPUserPreference.saveContentsLanguage(VPLanguageSelectionActivity.this, mLanguages.get(position));
                // RESULT_OK is set only here. Leaving by up or back keeps the default canceled
                // result.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
