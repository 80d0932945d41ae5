/*
 * Lists the magazines that have subscriptions in the catalog for the configured app ID, and opens
 * the subscription screen for the one the user taps. onCreate sets up the action bar and a
 * vertical RecyclerView, builds the list once through buildMagazineList, and hands it to the inner
 * adapter. Each view holder listens for clicks on its row and starts VPSubscriptionActivityNew,
 * passing the tapped magazine's ID and label as intent extras. The list is built only in onCreate,
 * so catalog changes appear only when the activity is created again.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.widget.XRItemViewBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VPSelectMagazineSubscriptionActivity extends AppCompatActivity {


  private ArrayList<VPSubscriptionMagazine> magazines;
  private RecyclerView mRecyclerView;
  private LinearLayoutManager mLinearLayoutManager;
  private SelectMagazineSubscriptionAdapter mAdapter;

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    XRLog.d("onCreate");

    // Initialize action bar
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    // Set content view
    this.setContentView(R.layout.activity_subscription_select);

    // Get RecyclerView
    mRecyclerView = (RecyclerView) this.findViewById(R.id.select_subscription_recyclerview);

    // Layout Manager Defines the way the items will be displayed
    mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    mRecyclerView.setLayoutManager(mLinearLayoutManager);

    // Build the list of magazines that can be subscribed
    magazines = buildMagazineList();

    // Create the adapter
    mAdapter = new SelectMagazineSubscriptionAdapter(magazines);

    // Bind adapter to recycler view object
    mRecyclerView.setAdapter(mAdapter);
  }

  /**
   * Adds one entry per key of the catalog's magazine-to-subscriptions map for the app ID, looking
   * each key up as a magazine to get its name and ID. The order follows the key iteration order of
   * whatever map the catalog returns. An empty map gives an empty list and an empty screen.
   */
  protected ArrayList<VPSubscriptionMagazine> buildMagazineList() {
    ArrayList<VPSubscriptionMagazine> magazineList = new ArrayList<VPSubscriptionMagazine>();

    String appID = VPApplication.getInstance().getVPConfiguration().getAppId();
    ICatalogManager catalogManger = VPApplication.getInstance().getCatalogManager();
    Map<String, List<ISubscription>> mMagazinesSubsMap = catalogManger.getCatalog()
        .getMagazineSubscriptionsMap(appID);

    for(String key : mMagazinesSubsMap.keySet()) {
      IMagazine m = catalogManger.getCatalog().getMagazine(VPApplication.getInstance().getVPConfiguration().getAppId(), key);
      // The name becomes the row label and the ID becomes the code that the click handler later
      // sends as the magazine ID extra.
      magazineList.add(new VPSubscriptionMagazine(m.getName(), m.getId()));
    }

    return magazineList;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // The Up button acts like Back. Even after it is handled, the call still falls through to
      // super, so the method returns whatever the base class reports.
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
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

    public String getLabel() { return mLabel; }
    public String getCode() { return mCode; }

    @Override
    public String toString() {
      return mLabel;
    }
  }

  /**
   * Intent extras carrying the selected magazine's ID and label.
   */
  private static final String ARG_MAGAZINE_ID = "magazineId";
  /**
   * Intent extras are looked up by exact key string, so the receiving activity only finds these
   * values under these two names.
   */
  private static final String ARG_MAGAZINE_TITLE = "magazineLabel";

  /**
   * Holds the list passed in by reference. Every row shows only the magazine label.
   */
  public class SelectMagazineSubscriptionAdapter extends RecyclerView.Adapter<SelectMagazineSubscriptionAdapter.MagazineViewHolder>{

    private List<VPSubscriptionMagazine> mData;

    public SelectMagazineSubscriptionAdapter(List<VPSubscriptionMagazine> data){
      this.mData = data;
    }

    @Override
    public MagazineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      XRLog.d("onCreateViewHolder");
      // Each row view is built in code by XRItemViewBuilder. build() runs before the holder is
      // created, and the holder uses the builder's view as its item view.
      XRItemViewBuilder itemViewBuilder = new XRItemViewBuilder(parent.getContext());
      itemViewBuilder.build();
      MagazineViewHolder holder = new MagazineViewHolder(itemViewBuilder);
      return holder;
    }

    @Override
    public void onBindViewHolder(MagazineViewHolder holder, int position) {
      // Holders are recycled, so the title is reset on every bind to match the item at this
      // position.
      holder.mItemView.setTitle(mData.get(position).getLabel());
    }

    public VPSubscriptionMagazine getItemInPosition(int position){
      return mData.get(position);
    }

    @Override
    public int getItemCount() {
      return mData.size();
    }

    class MagazineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

      XRItemViewBuilder mItemView;

      /**
       * The holder itself is the row's click listener, so one listener per holder serves whatever
       * position the holder is bound to when the click happens.
       */
      MagazineViewHolder(XRItemViewBuilder itemView) {
        super(itemView.getView());
        mItemView = itemView;
        mItemView.getView().setOnClickListener(this);
      }

      @Override
      public void onClick(View v) {
        int position = getAdapterPosition();
        XRLog.d("onItemClick: " + position);
        // getAdapterPosition returns NO_POSITION when the holder is no longer tied to an adapter
        // item, so the click is ignored instead of indexing the list with -1.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        Intent i = new Intent(VPSelectMagazineSubscriptionActivity.this, VPSubscriptionActivityNew.class);
        // Reads the item through the activity's mAdapter field, which here is the same adapter
        // that created this holder. For example, tapping the third row sends that magazine's getId
        // under "magazineId" and its getName under "magazineLabel".
        i.putExtra(ARG_MAGAZINE_ID, mAdapter.getItemInPosition(position).getCode());
        i.putExtra(ARG_MAGAZINE_TITLE, mAdapter.getItemInPosition(position).getLabel());

        startActivity(i);
      }
    }
  }
}
