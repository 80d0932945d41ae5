package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the issue_properties rows of one issue into a name to value map.
 */
public class IssuePropertiesWrapper {

  public static Map<String,String> toMapProperties(List<Map<String,Object>> rows) {
    Map<String,String> properties = new HashMap<>();
    for (Map<String,Object> row : rows) {
      properties.put((String)row.get("name"), (String)row.get("value"));
    }
    return properties;
  }
}
