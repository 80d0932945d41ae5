/*
 * Each page is an ImageView built in instantiateItem and added to the container. The view itself
 * is the page key, so isViewFromObject is an identity check, and destroyItem removes that same
 * view. getCount reports a huge count to make the pager loop, while getElementsCount gives the
 * real number of images.
 */
package com.selsaria.viewerplus.ui.extras.gallery;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Pages of the in-place gallery: one image per uri (file:// or http), loaded by the image loader.
 * Like the full-screen gallery, more than one image makes the pager loop.
 */
public class VPPhotoGalleryInPlaceAdapter extends PagerAdapter {

    private ArrayList<String> mUris;

    public VPPhotoGalleryInPlaceAdapter(ArrayList<String> uris) {
        mUris = uris;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(container.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();
        // The modulo maps the looping position to a real uri. With 3 uris, position 7 loads uri 7
        // % 3 = 1. Images are also cached on disk.
        ImageLoader.getInstance().displayImage(mUris.get(position % mUris.size()), image, displayImageOptions);

        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // With zero or one uri the real size is returned. An empty list therefore has no pages,
        // and instantiateItem never reaches the modulo by zero.
        return mUris.size() <= 1 ? mUris.size() : Integer.MAX_VALUE;
    }

    public int getElementsCount() {
        return mUris.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
