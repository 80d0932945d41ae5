/*
 * A banner or set action as read by Jackson, with unknown JSON keys skipped. It holds a type
 * string and a definition map of arbitrary values whose keys depend on that type.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Action implements IAction {

	String type;
	Map<String, Object> definition;

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public Map<String, Object> getDefinition() {
		return definition;
	}

	public void setDefinition(Map<String, Object> definition) {
		this.definition = definition;
	}
}
