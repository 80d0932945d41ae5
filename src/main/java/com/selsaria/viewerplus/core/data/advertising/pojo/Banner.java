/*
 * One banner from the advertising descriptor, read by Jackson with unknown keys skipped. It
 * carries a position, file name, type, version, duration, an optional definition, a view space and
 * an action. The position arrives as a string and the setter turns it into a BannerPosition.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Banner implements IBanner {

	/**
	 * Stays UNKNOWN when the descriptor gives no position.
	 */
	BannerPosition position = BannerPosition.UNKNOWN;
	String fileName;
	String type;
	int version;
	int duration;
	BannerDefinition definition;
	IViewSpace viewSpace;
	/**
	 * The banner's own action. BannerSet carries an action and a view space of its own at set
	 * level.
	 */
	IAction action;

	@Override
	public BannerPosition getPosition() {
		return position;
	}

	/**
	 * The descriptor names the position by its wire name (for example "splashPage").
	 */
	public void setPosition(String position) {
		// The conversion goes through BannerPosition.getFromString, so the result for an unmatched
		// name is decided there.
		this.position = BannerPosition.getFromString(position);
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public BannerDefinition getDefinition() {
		return definition;
	}

	public void setDefinition(BannerDefinition definition) {
		this.definition = definition;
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
