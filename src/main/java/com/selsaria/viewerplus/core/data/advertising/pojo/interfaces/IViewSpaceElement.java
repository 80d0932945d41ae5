package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.selsaria.viewerplus.core.data.advertising.pojo.ViewSpaceElement;

/**
 * A magazine, issue and page the user is looking at, or a rule naming them.
 */
@JsonDeserialize(as = ViewSpaceElement.class)
public interface IViewSpaceElement {

	String getMagazineId();

	String getIssueCode();

	String getPage();

	/**
	 * True when every field the rule sets equals this element's field (an unset field of the
	 * rule matches anything).
	 */
	boolean match(IViewSpaceElement rule);
}
