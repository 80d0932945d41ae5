package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums;

/**
 * Kind of object a bookmark points at, stored as its value in the bookmark_obj type column.
 */
public enum BookmarkType {
  PAGE("page"),
  ARTICLE("article");

  private String mValue;

  BookmarkType(String value) {
    mValue = value;
  }

  public String getValue() {
    return mValue;
  }

  public static BookmarkType bookmarkValue(String value) {
    for (BookmarkType type : values()) {
      if (type.mValue.equals(value)) {
        return type;
      }
    }
    return null;
  }
}
