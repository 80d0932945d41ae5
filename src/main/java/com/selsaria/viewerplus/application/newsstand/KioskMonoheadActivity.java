/*
 * Activity that shows a newsstand panel fragment limited to the catalog key passed in its
 * launching intent. getPanels takes the superclass panels through panel.copy(). It then fills an
 * empty default "ALL" panel with the key's magazine ids, and every "VP_SUPPLEMENTS" panel with the
 * supplements the catalog lists for those ids. The intent extras "key", "magazineId" and "label"
 * supply the panel ids, the magazine id and the action bar title, and the home button closes the
 * activity.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class KioskMonoheadActivity extends VPBaseNewsstandActivity {

	/**
	 * Holds the fragment most recently built by instantiateHomeFragment.
	 */
	VPFragment mFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// The Up arrow this enables is handled in onOptionsItemSelected, which finishes the
		// activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected VPFragment instantiateHomeFragment() {
        XRLog.d("Create fragment!");
        mFragment = new FragmentNewsstandPanels();
        return mFragment;
    }
	
	@Override
	public List<VPPanel> getPanels() {
        XRLog.d("getPanels");
        List<VPPanel> panels = new ArrayList<VPPanel>();
        List<VPPanel> fetchedPanels = super.getPanels();
 
        for (VPPanel panel : fetchedPanels) {
            // Ids added below go into the objects returned by copy(), not into the objects
            // super.getPanels() returned.
            panels.add(panel.copy());
        }

        // Requires a Serializable "key" extra implementing ICatalogKey; a missing extra or another
        // type makes this line throw.
        String[] magazineIds = ((ICatalogKey) getIntent().getExtras().getSerializable("key")).getMagazineIds();

        List<String> supplements = new LinkedList<String>();
        int i;
        for (i = 0; i < magazineIds.length; i++) {
            // A null result means the magazine has no supplements. The lists are concatenated in
            // magazine order and duplicates are kept.
            List<String> sup = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazineSupplementsForMagazineId(magazineIds[i]);
            if (sup != null) {
                supplements.addAll(sup);
            }
        }
        String[] supplementsArr = supplements.toArray(new String[0]);

        for (VPPanel panel : panels) {
            // Example: key ids [A, B] and an "ALL" panel with an empty list gives [A, B]; an "ALL"
            // panel that already has ids is left alone unless its item type is "VP_SUPPLEMENTS".
            if (panel.getId().equals("ALL") && panel.getMagazineIds().size() == 0) { // default panel with no magazine ids
                for (i = 0; i < magazineIds.length; i++) {
                    panel.getMagazineIds().add(magazineIds[i]);
                }
            } else if (panel.getItemType().equals("VP_SUPPLEMENTS")) {
                for (i = 0; i < supplementsArr.length; i++) {
                    panel.getMagazineIds().add(supplementsArr[i]);
                }
            }
        }
        return panels;
    }
	
	@Override
	public String magazineId() {
		// Returns null when the extra is absent.
		String magId = getIntent().getExtras().getString("magazineId", null);
		return magId;
	}
	
	@Override
	public String getActionBarLabel() {
		String label = getIntent().getExtras().getString("label", null);
		return label;
	}
	
	@Override
	protected boolean isTrayEnabled() {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		XRLog.v("onOptionsItemSelected");
		
        boolean result = true;
        
        // Home finishes the activity and reports the item handled; every other item is delegated
        // and its result returned.
        switch (item.getItemId()){
	        case android.R.id.home :
	        {
	        	finish();
	            break;
	        }
	        default:
	        {
	        	result = super.onOptionsItemSelected(item);
	        }
        }
        return result;
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
