package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

/**
 * How a note is shown: pinned on the page (punctual) or floating, stored in the display_mode column.
 */
public enum NoteDisplayMode {
  PUNCTUAL("punctual"),
  FLOAT("float");

  private String mValue;

  NoteDisplayMode(String value) {
    mValue = value;
  }

  public String getValue() {
    return mValue;
  }

  public static NoteDisplayMode noteValue(String value) {
    for (NoteDisplayMode type : values()) {
      if (type.mValue.equals(value)) {
        return type;
      }
    }
    return null;
  }
}
