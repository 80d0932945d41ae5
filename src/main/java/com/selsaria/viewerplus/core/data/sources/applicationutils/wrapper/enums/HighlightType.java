package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

/**
 * Kind of text a highlight marks, stored in the highlight type column; the reference id is that object's id.
 */
public enum HighlightType {
  ARTICLE("article");

  private String mValue;

  HighlightType(String value) {
    mValue = value;
  }

  public String getValue() {
    return mValue;
  }

  public static HighlightType highlightTypeValue(String value) {
    for (HighlightType type : values()) {
      if (type.mValue.equals(value)) {
        return type;
      }
    }
    return null;
  }
}
