package com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One item of an extra definition: a file (under baseUri, or in the assets when asset is true),
 * the index file of an html extra, a text or a link, and a caption.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtraData {

  @JsonProperty("id")
  private long mId;

  @JsonProperty("baseUri")
  private String mBaseUri;

  @JsonProperty("fileName")
  private String mFileName;

  @JsonProperty("filePath")
  private String mFilePath;

  @JsonProperty("indexFile")
  private String mIndexFile;

  @JsonProperty("text")
  private String mText;

  @JsonProperty("caption")
  private String mCaption;

  @JsonProperty("asset")
  private boolean mAsset;

  public long getId() {
    return mId;
  }

  public String getBaseUri() {
    return mBaseUri;
  }

  public String getFileName() {
    return mFileName;
  }

  public String getFilePath() {
    return mFilePath;
  }

  public String getIndexFile() {
    return mIndexFile;
  }

  public String getText() {
    return mText;
  }

  public String getCaption() {
    return mCaption;
  }

  public boolean isAsset() {
    return mAsset;
  }
}
