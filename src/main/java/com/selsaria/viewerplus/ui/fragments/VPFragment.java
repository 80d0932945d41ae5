package com.selsaria.viewerplus.ui.fragments;

import android.support.v4.app.Fragment;

import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;

/**
 * Base of every fragment shown in the newsstand's main container. getName() is the fragment's tag,
 * also its back-stack name; getSectionName() is the section reported to the tracker.
 */
public abstract class VPFragment extends Fragment implements VPTrackerSectionInterface {

    public abstract String getName();

    @Override
    public abstract VPAppSection getSectionName();
}
