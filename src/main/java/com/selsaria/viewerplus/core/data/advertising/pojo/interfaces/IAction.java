package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selsaria.viewerplus.core.data.advertising.pojo.Action;

import java.util.Map;

/**
 * What a banner click does: type WEBPAGE, VIDEO or APP_SECTION, with its definition (URL,
 * section).
 */
@JsonDeserialize(as = Action.class)
public interface IAction {

	String getType();

	Map<String, Object> getDefinition();
}
