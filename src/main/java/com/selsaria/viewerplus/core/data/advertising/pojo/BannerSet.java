/*
 * One banner set from the advertising descriptor, read by Jackson with unknown keys skipped.
 * Besides its banners it carries a name, version, weight, start and end time, and a view space and
 * action at set level.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One entry of the advertising descriptor (a JSON array of sets).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerSet implements IBannerSet {

	String setName;
	int version;
	/**
	 * A plain int, so it is 0 when the JSON omits it.
	 */
	int weight;
	/**
	 * Start and end stay null when the JSON omits them.
	 */
	Date startTime;
	Date endTime;
	/**
	 * Starts as an empty list, so a set whose JSON has no banners key returns an empty list, not
	 * null.
	 */
	List<IBanner> banners = new ArrayList<IBanner>();
	IViewSpace viewSpace;
	IAction action;

	@Override
	public String getSetName() {
		return setName;
	}

	public void setSetName(String setName) {
		this.setName = setName;
	}

	@Override
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	@Override
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	@Override
	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	@Override
	public List<IBanner> getBanners() {
		return banners;
	}

	public void setBanners(List<IBanner> banners) {
		this.banners = banners;
	}

	@Override
	public IViewSpace getViewSpace() {
		return viewSpace;
	}

	public void setViewSpace(IViewSpace viewSpace) {
		this.viewSpace = viewSpace;
	}

	@Override
	public IAction getAction() {
		return action;
	}

	public void setAction(IAction action) {
		this.action = action;
	}
}
