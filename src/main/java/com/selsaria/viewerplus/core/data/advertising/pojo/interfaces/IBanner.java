/*
 * Read-only view of one banner, deserialized by Jackson as Banner. It carries the position, file,
 * version and duration, its definition, and its own view space and click action.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.pojo.Banner;
import com.selsaria.viewerplus.core.data.advertising.pojo.BannerDefinition;

/**
 * One banner of a set, for one position.
 */
@JsonDeserialize(as = Banner.class)
public interface IBanner {

	BannerPosition getPosition();

	String getFileName();

	/**
	 * The image file extension.
	 */
	String getType();

	int getVersion();

	int getDuration();

	BannerDefinition getDefinition();

	IViewSpace getViewSpace();

	IAction getAction();
}
