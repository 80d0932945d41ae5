package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selsaria.viewerplus.core.data.advertising.pojo.ViewSpace;

import java.util.List;

/**
 * Where a banner is shown ("on") and where it is not ("off").
 */
@JsonDeserialize(as = ViewSpace.class)
public interface IViewSpace {

	/**
	 * A view space holding the elements of both; other may be null.
	 */
	IViewSpace merge(IViewSpace other);

	List<IViewSpaceElement> getOn();

	List<IViewSpaceElement> getOff();
}
