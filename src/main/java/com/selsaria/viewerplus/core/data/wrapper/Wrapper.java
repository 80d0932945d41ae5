package com.selsaria.viewerplus.core.data.wrapper;

import java.util.Map;

/**
 * A row read from or written to a database, kept as its column map.
 */
public interface Wrapper {
  Map<String,Object> unwrap();
}
