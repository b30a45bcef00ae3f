/*
 * Small working replacement for the service registry server, which cannot be had here.
 * It answers what com.yahoo.spout.http.RegistryStub sends, relative to the registry URI:
 *   POST virtualHost                           store a virtual host, 204
 *   GET  virtualHost/{id}                      the virtual host, 200, or 404
 *   PUT  virtualHost/{id}/server/{serverID}    store or replace a server, 204
 *   GET  virtualHost/{id}/server               {"server":[...]}, 200, or 404
 * A virtual host that asks for SelfSignedSSL gets an RSA key and a self-signed certificate
 * for its dname, made by the JDK's keytool, published as password, alias, pkcs12 (Base64)
 * and cert (PEM). Everything is kept in memory and open to every caller.
 * Usage: RegistryServer PORT
 */
package serviceregistry;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistryServer extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(RegistryServer.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Map<String, JsonNode> virtualHosts = new ConcurrentHashMap<String, JsonNode>();
  private final Map<String, Map<String, JsonNode>> servers = new ConcurrentHashMap<String, Map<String, JsonNode>>();

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0])).join();
  }

  public static Server start(int port) throws Exception {
    Server server = new Server(port);
    ServletHandler handler = new ServletHandler();
    handler.addServletWithMapping(new ServletHolder(new RegistryServer()), "/*");
    server.setHandler(handler);
    server.start();
    LOG.info("Service registry listening on port " + port);
    return server;
  }

  /** The path after "virtualHost", or null when there is none. */
  private static List<String> path(HttpServletRequest req) {
    List<String> parts = Arrays.asList(String.valueOf(req.getPathInfo()).split("/"));
    int at = parts.indexOf("virtualHost");
    return at < 0 ? null : parts.subList(at + 1, parts.size());
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    LOG.info(req.getMethod() + " " + req.getRequestURI() + " headers " + Collections.list(req.getHeaderNames()));
    List<String> path = path(req);
    try {
      if (path == null) {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      } else if (req.getMethod().equals("POST") && path.isEmpty()) {
        addVirtualHost(MAPPER.readTree(req.getInputStream()), resp);
      } else if (req.getMethod().equals("GET") && path.size() == 1) {
        send(virtualHosts.get(path.get(0)), resp);
      } else if (req.getMethod().equals("PUT") && path.size() == 3 && path.get(1).equals("server")) {
        addServer(path.get(0), path.get(2), MAPPER.readTree(req.getInputStream()), resp);
      } else if (req.getMethod().equals("GET") && path.size() == 2 && path.get(1).equals("server")) {
        Map<String, JsonNode> found = servers.get(path.get(0));
        ObjectNode list = null;
        if (found != null) {
          list = MAPPER.createObjectNode();
          list.putArray("server").addAll(new ArrayList<JsonNode>(found.values()));
        }
        send(list, resp);
      } else {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      }
    } catch (IllegalArgumentException | InterruptedException e) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
    }
  }

  private void send(JsonNode node, HttpServletResponse resp) throws IOException {
    if (node == null) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("application/json");
    MAPPER.writeValue(resp.getOutputStream(), node);
  }

  private void addVirtualHost(JsonNode root, HttpServletResponse resp) throws IOException, InterruptedException {
    JsonNode vh = root.get("virtualHost");
    if (vh == null || vh.get("name") == null) {
      throw new IllegalArgumentException("virtualHost.name is required");
    }
    JsonNode ssl = vh.path("securityData").get("SelfSignedSSL");
    if (ssl instanceof ObjectNode) {
      makeSelfSignedKey((ObjectNode) ssl);
    }
    virtualHosts.put(vh.get("name").asText(), root);
    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
  }

  private void addServer(String serviceID, String serverID, JsonNode root, HttpServletResponse resp) {
    JsonNode server = root.get("server");
    if (server == null || server.get("host") == null || server.get("port") == null) {
      throw new IllegalArgumentException("server.host and server.port are required");
    }
    servers.computeIfAbsent(serviceID, id -> new ConcurrentHashMap<String, JsonNode>()).put(serverID, server);
    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
  }

  /** Puts password, pkcs12 and cert for a new RSA key under ssl's alias, certified for ssl's dname. */
  private static void makeSelfSignedKey(ObjectNode ssl) throws IOException, InterruptedException {
    String alias = ssl.path("alias").asText();
    String password = new BigInteger(130, new SecureRandom()).toString(32);
    File dir = Files.createTempDirectory("registry").toFile();
    File store = new File(dir, "key.p12");
    try {
      keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-alias", alias, "-dname", ssl.path("dname").asText(),
          "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password);
      String cert = keytool("-exportcert", "-rfc", "-alias", alias,
          "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password);
      ssl.put("password", password);
      ssl.put("pkcs12", Base64.getEncoder().encodeToString(Files.readAllBytes(store.toPath())));
      ssl.put("cert", cert);
    } finally {
      store.delete();
      dir.delete();
    }
  }

  private static String keytool(String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String text = new String(p.getInputStream().readAllBytes(), "ASCII");
    if (p.waitFor() != 0) {
      throw new IllegalArgumentException("keytool failed: " + text);
    }
    return text;
  }
}
