package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The file a banner's images are named after, when it is not the position name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerDefinition {

	String fileName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
