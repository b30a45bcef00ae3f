/*
 * Small working replacement for the embedded-Jetty filter library, which no registry serves:
 * it describes filters in a configuration map and installs them on a servlet handler.
 * Map keys: FILTER_PREFIX + name + ".class", FILTER_PREFIX + name + ".init." + param,
 * and MAPPING_PREFIX + name for the path spec.
 */
package yjava.jetty.embedded;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHandler;

public class DefaultFiltersConfigurator {
  public static final String FILTER_PREFIX = "yjava.jetty.embedded.filters.filter.";
  public static final String MAPPING_PREFIX = "yjava.jetty.embedded.filters.mappings.";

  /**
   * The configuration of a filter that lets through only requests whose app certificate
   * names one of allowedAppIDs (comma separated), each prefixed with appIdPrefix.
   */
  public static Map<String, String> getDefaultYcaFilterConfiguration(String allowedAppIDs, String appIdPrefix) {
    StringBuilder ids = new StringBuilder();
    for (String id : allowedAppIDs.split(",")) {
      if (!id.trim().isEmpty()) {
        ids.append(ids.length() == 0 ? "" : ",").append(appIdPrefix).append(id.trim());
      }
    }
    Map<String, String> conf = new HashMap<String, String>();
    conf.put(FILTER_PREFIX + "yca.class", YcaFilter.class.getName());
    conf.put(FILTER_PREFIX + "yca.init." + YcaFilter.ALLOWED_APP_IDS, ids.toString());
    conf.put(MAPPING_PREFIX + "yca", "/*");
    return conf;
  }

  public static void setupFilterFromMap(Map<String, String> conf, String filterPrefix, String mappingPrefix,
      ServletHandler handler) throws ClassNotFoundException {
    Map<String, FilterHolder> holders = new HashMap<String, FilterHolder>();
    for (Map.Entry<String, String> e : conf.entrySet()) {
      if (!e.getKey().startsWith(filterPrefix)) {
        continue;
      }
      String rest = e.getKey().substring(filterPrefix.length());
      int dot = rest.indexOf('.');
      String name = rest.substring(0, dot);
      FilterHolder holder = holders.get(name);
      if (holder == null) {
        holder = new FilterHolder();
        holder.setName(name);
        holders.put(name, holder);
      }
      String field = rest.substring(dot + 1);
      if (field.equals("class")) {
        holder.setClassName(e.getValue());
      } else if (field.startsWith("init.")) {
        holder.setInitParameter(field.substring("init.".length()), e.getValue());
      }
    }
    for (Map.Entry<String, FilterHolder> e : holders.entrySet()) {
      String pathSpec = conf.get(mappingPrefix + e.getKey());
      if (pathSpec != null) {
        handler.addFilterWithMapping(e.getValue(), pathSpec, EnumSet.of(DispatcherType.REQUEST));
      }
    }
  }
}
