package com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * The JSON definition of an extra (extra_content.definition): the list of its items.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtraDefinition {

  @JsonProperty("items")
  private ArrayList<ExtraData> mItems = new ArrayList<>();

  public ArrayList<ExtraData> getItems() {
    return mItems;
  }

  /**
   * Returns null when the definition has no item.
   */
  @JsonIgnore
  public ExtraData getFirstItem() {
    return mItems.isEmpty() ? null : mItems.get(0);
  }
}
