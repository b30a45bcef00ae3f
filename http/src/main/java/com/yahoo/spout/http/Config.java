package com.yahoo.spout.http;

public class Config {
  /**
   * The URI the topology should use to connect to the SSL registry.
   */
  public static final String REGISTRY_URI = "http.registry.uri";
  /**
   * The URI for the forwarding proxy that should be used when querying the SSL registry.
   */
  public static final String REGISTRY_PROXY = "http.registry.proxy";
}
