/*
 * Small working replacement for the event batch library, which no registry serves:
 * loads schemas from the resources schemas/NAME-VERSION.avsc beside this class, once each.
 */
package com.yahoo.dhrainbow.dhapi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchemaCache {
  private static final SchemaCache INSTANCE = new SchemaCache();
  private final Map<String, Schema> schemas = new ConcurrentHashMap<String, Schema>();

  public static SchemaCache getInstance() {
    return INSTANCE;
  }

  public Schema lookup(String name, String version) throws IOException {
    String key = name + "-" + version;
    Schema schema = schemas.get(key);
    if (schema == null) {
      InputStream in = SchemaCache.class.getResourceAsStream("/com/yahoo/dhrainbow/schemas/" + key + ".avsc");
      if (in == null) {
        throw new IOException("Unknown schema " + name + " version " + version);
      }
      try {
        schema = new Schema(name, version, new org.apache.avro.Schema.Parser().parse(in));
      } finally {
        in.close();
      }
      schemas.put(key, schema);
    }
    return schema;
  }
}
