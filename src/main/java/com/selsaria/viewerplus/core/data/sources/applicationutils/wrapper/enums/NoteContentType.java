package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

/**
 * What a note holds, stored in the content_type column. A value that is not known reads as UNKNOWN.
 */
public enum NoteContentType {
  TEXT("text"),
  AUDIO("audio"),
  HYPERLINK("hyperlink"),
  TEXTOVERLAY("textoverlay"),
  UNKNOWN("unknown");

  private String mValue;

  NoteContentType(String value) {
    mValue = value;
  }

  public String getValue() {
    return mValue;
  }

  public static NoteContentType noteValue(String value) {
    for (NoteContentType type : values()) {
      if (type.mValue.equals(value)) {
        return type;
      }
    }
    return UNKNOWN;
  }
}
