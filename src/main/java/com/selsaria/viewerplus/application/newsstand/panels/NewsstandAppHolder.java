/*
 * Binds a configured panel entry (an app link rather than an issue) into the same small cover cell
 * that issues use. setItem loads the icon either from a named drawable resource or from a PNG file
 * in the app's resources directory. It hides the tag and progress views and installs a click
 * handler that opens a store link for the entry's androidPackageName action parameter.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelItem;
import com.selsaria.viewerplus.core.utils.VPActionsUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;

public class NewsstandAppHolder extends RecyclerView.ViewHolder {

    public TextView label;
    public ImageView cover;
    public TextView issueTag;

    public View progress;

    VPConfiguration vpConf;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private View view;

    VPPanelItem item;

    public NewsstandAppHolder(View v) {
        super(v);
        view = v;

        vpConf = VPApplication.getInstance().getVPConfiguration();

        cover = (ImageView) v.findViewById(R.id.cover);
        label = (TextView) v.findViewById(R.id.label);
        issueTag = (TextView) v.findViewById(R.id.cover_tag);
        progress = v.findViewById(R.id.cover_progress_bar);
    }

    public void setItem(final VPPanelItem item) {

        this.item = item;

        // A resource name takes priority; otherwise the path is built as
        // resourcesDir/imageName.png and decoded synchronously on the calling thread.
        if(item.getImageResName()!=null)
            cover.setImageResource(VPUtilities.getDrawableResourceFromName(item.getImageResName(), VPApplication.staticContext));
        else
            cover.setImageBitmap(BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager().getResourcesDir()+ File.separator +item.getImageName()+".png"));

        cover.setBackgroundResource(R.drawable.transparent_bg_resource);

        // Both views exist in the shared issue layout but carry no meaning for app entries, so
        // they are always hidden.
        issueTag.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        label.setText(item.getLocalizedLabel());

        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name is read from the action parameters at click time, not at bind
                // time.
                VPActionsUtils.actionStoreLink(v.getContext(), (String)item.getActionParameters().get("androidPackageName"));
            }
        });
    }

    public VPPanelItem getItem() {
        return this.item;
    }

    public View getView() {
        return this.view;
    }
}
