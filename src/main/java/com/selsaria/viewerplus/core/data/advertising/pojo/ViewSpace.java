/*
 * Holds the two element lists a banner is shown on and kept off, filled from JSON through the
 * setters. merge combines two such spaces into a new one.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewSpace implements IViewSpace {

	/**
	 * Both lists start empty, and the setters replace a null with a new empty list, so a JSON null
	 * leaves an empty list.
	 */
	List<IViewSpaceElement> on = new ArrayList<IViewSpaceElement>();
	List<IViewSpaceElement> off = new ArrayList<IViewSpaceElement>();

	@Override
	public IViewSpace merge(IViewSpace other) {
		// Neither input is changed. Elements are appended this space's first, with duplicates
		// kept: on [a] merged with on [b, a] gives [a, b, a].
		ViewSpace merged = new ViewSpace();
		merged.on.addAll(on);
		merged.off.addAll(off);
		if (other != null) {
			merged.on.addAll(other.getOn());
			merged.off.addAll(other.getOff());
		}
		return merged;
	}

	@Override
	public List<IViewSpaceElement> getOn() {
		return on;
	}

	public void setOn(List<IViewSpaceElement> on) {
		this.on = on != null ? on : new ArrayList<IViewSpaceElement>();
	}

	@Override
	public List<IViewSpaceElement> getOff() {
		return off;
	}

	public void setOff(List<IViewSpaceElement> off) {
		this.off = off != null ? off : new ArrayList<IViewSpaceElement>();
	}
}
