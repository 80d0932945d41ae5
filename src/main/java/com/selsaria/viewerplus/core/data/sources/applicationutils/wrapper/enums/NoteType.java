package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

/**
 * Kind of object a note is attached to, stored as its value in the note type column.
 */
public enum NoteType {
  PAGE("page"),
  ARTICLE("article");

  private String mValue;

  NoteType(String value) {
    mValue = value;
  }

  public String getValue() {
    return mValue;
  }

  public static NoteType noteValue(String value) {
    for (NoteType type : values()) {
      if (type.mValue.equals(value)) {
        return type;
      }
    }
    return null;
  }
}
