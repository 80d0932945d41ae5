/*
 * Shows the magazines that have subscriptions for the configured app as clickable preferences in
 * the "magazinesList" category, and reports the tapped magazine's ID to the hosting activity.
 * onAttach requires the activity to implement OnSelectMagazineListener. onCreate loads the
 * preference XML, finds the category and calls initOrRefreshLayout, which clears the category and
 * adds one VPPreference per magazine key in the catalog map. The category lookup must happen
 * before initOrRefreshLayout runs, because that method uses it straight away.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBasePreferenceFragment;
import com.selsaria.viewerplus.application.settings.preferences.VPPreference;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VPSelectSubscriptionFragment extends VPBasePreferenceFragment {

  /**
   * Interface for listener of magazine selection events.
   *
   */
  public interface OnSelectMagazineListener {
    public void onSelectMagazine(String magazineId);
  }

  /**
   * Collects a label and ID pair for each magazine added as a preference.
   */
  private ArrayList<VPSubscriptionMagazine> magazines = new ArrayList<VPSubscriptionMagazine>();

    PreferenceCategory magazinesPreCategory;
  private OnSelectMagazineListener mOnSelectMagazineListener;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
          // The cast fails at attach time rather than on the first click. The rethrown exception
          // names both the activity class and the interface it has to implement.
          mOnSelectMagazineListener = (OnSelectMagazineListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()
                    + " must implement " + OnSelectMagazineListener.class.getName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load preference from XML and set visual components
        addPreferencesFromResource(R.xml.magazine_subscriptions);

        magazinesPreCategory = (PreferenceCategory) this.findPreference("magazinesList");
        // Initialize or refresh layout
        initOrRefreshLayout();
    }

    /**
     * Initializes or refreshes the fragment layout state. Should be called each time against
     * changes which involves visual components initialization / rendering.
     */
    protected void initOrRefreshLayout() {
      // Clearing first lets the method be called again: it replaces the rows instead of appending
      // a duplicate set.
      magazinesPreCategory.removeAll();

      String appID = VPApplication.getInstance().getVPConfiguration().getAppId();
      Map<String, List<ISubscription>> mMagazinesSubsMap = VPApplication.getInstance().getCatalogManager()
          .getCatalog().getMagazineSubscriptionsMap(appID);

      for(String key : mMagazinesSubsMap.keySet()) {
        // m is final so that the anonymous click listener can capture it. Each row's listener
        // therefore reports its own magazine; for example, the second row reports the second
        // magazine's getId.
        final IMagazine m = VPApplication.getInstance().getCatalogManager().getCatalog().getMagazine(VPApplication.getInstance().getVPConfiguration().getAppId(), key);
        magazines.add(new VPSubscriptionMagazine(m.getName(), m.getId()));

        VPPreference pref = new VPPreference(getActivity());
        pref.setTitle(m.getName());

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            if (mOnSelectMagazineListener != null)
              mOnSelectMagazineListener.onSelectMagazine(m.getId());
            // Returning true marks the click as handled by this preference.
            return true;
          }
        });

        // Rows are added in the key iteration order of the subscriptions map.
        magazinesPreCategory.addPreference(pref);

      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.subscriptions);
    }

  /**
   * Pair of display label and magazine ID, set once in the constructor. toString returns the
   * label.
   */
  private static class VPSubscriptionMagazine {

    private String mLabel;
    private String mCode;

    public VPSubscriptionMagazine(String label, String code) {
      this.mLabel = label;
      this.mCode = code;
    }

    public String getLabel() {
      return mLabel;
    }

    public String getCode() {
      return mCode;
    }

    @Override
    public String toString() {
      return mLabel;
    }
  }
}
