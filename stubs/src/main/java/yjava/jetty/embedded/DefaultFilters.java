/*
 * Stand-in for the embedded-Jetty filter library, which no registry serves.
 * This replacement has no default filters of its own.
 */
package yjava.jetty.embedded;

import java.util.HashMap;
import java.util.Map;

public class DefaultFilters {
  public static Map<String, String> getDefaultFiltersConfigurationMap() {
    return new HashMap<String, String>();
  }
}
