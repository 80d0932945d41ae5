/*
 * Builds request paths for the CDN web service, overriding the catalog, issue descriptor and page
 * routes of WebServiceManager and passing every other shown route straight to the superclass. Each
 * overridden route puts its arguments in the path and appends the remaining parameters through the
 * inherited getQueryString.
 */
package com.selsaria.viewerplus.core.data.ws.cdn;

import android.content.Context;

import com.selsaria.viewerplus.core.data.ws.WebServiceManager;

import java.util.Map;

public class WebServiceManagerCDN extends WebServiceManager {

	public WebServiceManagerCDN(Context context) {
		super(context);
	}
	
	@Override
	public String getCatalogRoute(String appCode, Map<String, String> parameters) {
		// platform and type are removed from the caller's map, which is changed in place, so they
		// appear only as path segments and not again in the query string. With appCode "abc",
		// platform "android" and type "test" the path starts "/catalog/abc/android/test"; a
		// missing key gives the segment "null".
		String platform = parameters.get("platform");
		parameters.remove("platform");
		
		String type = parameters.get("type");
		parameters.remove("type");
		
		return String.format("/catalog/%1$s", appCode) + "/" + platform + "/" + type + this.getQueryString(parameters);
	}

	@Override
	public String getGetAuthorizationsRoute(Map<String, String> parameters) {
		return super.getGetAuthorizationsRoute(parameters);
	}

	@Override
	public String getIssueArticlesRoute(String issueId, Map<String, String> parameters) {
		return super.getIssueArticlesRoute(issueId, parameters);
	}

	@Override
	public String getIssueBaseRoute(String issueId, Map<String, String> parameters) {
		return super.getIssueBaseRoute(issueId, parameters);
	}

	@Override
	public String getIssuePageRoute(String issueId, String pageIndex, String format, String resolution, Map<String, String> parameters) {
		final String route = "/issue/%1$s/page/%2$s/%3$s";
		// Only the issue id goes through encodeUtf8; page index and format are placed as given,
		// and resolution does not enter the path.
		return String.format(route, encodeUtf8(issueId), pageIndex, format) + this.getQueryString(parameters);
	}

	@Override
	public String getIssuePagePreviewRoute(String issueId, String pageIndex, String format, String resolution, Map<String, String> parameters) {
		final String route = "/issue/%1$s/previewPage/%2$s/%3$s";
		return String.format(route, encodeUtf8(issueId), pageIndex, format) + this.getQueryString(parameters);
	}

	@Override
	public String getIssueRasterRoute(String issueId, String resolution, Map<String, String> parameters) {
		return super.getIssueRasterRoute(issueId, resolution, parameters);
	}

	@Override
	public String getIssueSearchdataRoute(String issueId, Map<String, String> parameters) {
		return super.getIssueSearchdataRoute(issueId, parameters);
	}

	@Override
	public String getIssueRoute(String issueId, Map<String, String> parameters) {
		return String.format("/issue/%1$s", encodeUtf8(issueId)) + "/descriptor" + "/" + this.getQueryString(parameters);
	}

}
