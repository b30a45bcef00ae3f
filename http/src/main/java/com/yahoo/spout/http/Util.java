package com.yahoo.spout.http;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import yjava.security.yca.CertDatabase;
import yjava.security.yca.YCAException;

public class Util {
  private static final String YCA_HEADER = "Yahoo-App-Auth";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * The service ID is the virtual host's name in the registry and the CN of its certificate.
   */
  public static String ServiceURItoID(URI serviceURI) {
    return serviceURI.getHost();
  }

  public static boolean useHttps(URI serviceURI) {
    return "https".equalsIgnoreCase(serviceURI.getScheme());
  }

  public static ObjectNode mkNode() {
    return JsonNodeFactory.instance.objectNode();
  }

  public static byte[] toBytes(JsonNode node) throws IOException {
    return MAPPER.writeValueAsBytes(node);
  }

  public static JsonNode parseJson(String json) throws IOException {
    return MAPPER.readTree(json);
  }

  public static String toString(JsonNode node) throws IOException {
    return node == null ? null : MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node);
  }

  /**
   * Walks path down from root.
   * @param required whether a missing node is an error; if not, a missing node gives null
   */
  public static JsonNode getNode(JsonNode root, boolean required, String... path) {
    JsonNode node = root;
    for (String name : path) {
      node = node == null ? null : node.get(name);
    }
    if (node == null && required) {
      throw new IllegalArgumentException("Missing JSON node " + String.join(".", path));
    }
    return node;
  }

  public static String getString(JsonNode root, boolean required, String... path) {
    JsonNode node = getNode(root, required, path);
    return node == null ? null : node.asText();
  }

  public static String getYcaV1Cert(String role) throws YCAException {
    return new CertDatabase().getCert(role);
  }

  /**
   * Puts the app certificate that registry calls carry: a v1 cert when no v2 is asked for,
   * else a v2 cert for v2Role through proxyRole, based on the v1 cert when there is one.
   */
  public static void addYcaHeaders(Map<String, String> headers, String v1Role, String proxyRole, String v2Role)
      throws YCAException {
    String v1Cert = v1Role == null ? null : getYcaV1Cert(v1Role);
    if (v2Role == null) {
      headers.put(YCA_HEADER, v1Cert);
    } else {
      headers.put(YCA_HEADER, new CertDatabase().getV2Cert(v2Role, proxyRole, v1Cert));
    }
  }
}
