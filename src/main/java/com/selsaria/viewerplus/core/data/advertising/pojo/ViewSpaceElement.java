/*
 * Value object naming a magazine, issue and page, built by Jackson through the no-argument
 * constructor and setters. match tests it against a rule element whose null fields act as
 * wildcards.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewSpaceElement implements IViewSpaceElement {

	String magazineId;
	String issueCode;
	String page;

	public ViewSpaceElement() {

	}

	public ViewSpaceElement(String magazineId, String issueCode, String page) {
		this.magazineId = magazineId;
		this.issueCode = issueCode;
		this.page = page;
	}

	@Override
	public String getMagazineId() {
		return magazineId;
	}

	public void setMagazineId(String magazineId) {
		this.magazineId = magazineId;
	}

	@Override
	public String getIssueCode() {
		return issueCode;
	}

	public void setIssueCode(String issueCode) {
		this.issueCode = issueCode;
	}

	@Override
	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	@Override
	public boolean match(IViewSpaceElement rule) {
		// A rule field that is not null is compared with equals, so a null field of this element
		// matches only a null rule field. Rule (m1, null, null) matches (m1, i7, 3) but not (m2,
		// i7, 3).
		return (rule.getMagazineId() == null || rule.getMagazineId().equals(magazineId))
				&& (rule.getIssueCode() == null || rule.getIssueCode().equals(issueCode))
				&& (rule.getPage() == null || rule.getPage().equals(page));
	}
}
