package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import java.util.Date;
import java.util.List;

/**
 * A set of banners shown together, with its weight in the rotation and its time window.
 */
public interface IBannerSet {

	String getSetName();

	int getVersion();

	int getWeight();

	Date getStartTime();

	Date getEndTime();

	List<IBanner> getBanners();

	IViewSpace getViewSpace();

	IAction getAction();
}
