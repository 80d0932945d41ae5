package com.selsaria.viewerplus.core.tracker;

import com.selsaria.viewerplus.core.VPAppSection;

/**
 * A screen that tells the tracker which application section it is.
 */
public interface VPTrackerSectionInterface {

    VPAppSection getSectionName();
}
