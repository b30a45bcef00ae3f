/*
 * Drives an HttpSpout through real HTTP requests from a Jetty client and checks the status codes
 * it answers with across its life: before activation, by app certificate, by body, and when its
 * event queue is full. A proxy collector records what each nextTuple call emits, so the test can
 * match emitted bodies to the requests that carried them. The second test starts a registry server
 * and checks that the spout opens on HTTPS twice: first with the key the registry holds for its
 * virtual host, then, with an empty config, with the key store named by system properties.
 */
package com.yahoo.spout.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import backtype.storm.spout.ISpoutOutputCollector;
import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.Test;

import clojure.lang.Atom;
import serviceregistry.RegistryServer;

public class HttpSpoutTest {
  /**
   * Filled by the collector proxy in emit order, so index 0 is the first body the spout emitted;
   * JUnit makes a fresh instance, and so a fresh list, for each test method.
   */
  private final List<Object> emitted = new ArrayList<Object>();

  private SpoutOutputCollector collector() {
    // Every collector call lands in this handler, and null is returned for all of them, emit's
    // task list included.
    return new SpoutOutputCollector((ISpoutOutputCollector) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ISpoutOutputCollector.class}, (proxy, method, args) -> {
          if (method.getName().equals("emit")) {
            // args[1] is the emitted tuple's value list; only its first value, the body, is kept.
            emitted.add(((List<?>) args[1]).get(0));
          }
          return null;
        }));
  }

  /**
   * Holds storm id "test", task 1, worker port 0, empty config and executor maps and a false atom,
   * with null for the rest.
   */
  private static TopologyContext context() {
    return new TopologyContext(null, new HashMap<String, Object>(), null, null, null, "test", null, null, 1, 0,
        null, null, null, null, new HashMap<>(), new Atom(false));
  }

  /**
   * With a null appId the request goes out with no app certificate, which the first test expects
   * an active spout to refuse with 403.
   */
  private static int status(Request req, String appId) throws Exception {
    if (appId != null) {
      req.header("Yahoo-App-Auth", Util.getYcaV1Cert(appId));
    }
    return req.send().getStatus();
  }

  /**
   * Binds port 0 so the system picks a free port, then closes the socket so the spout can bind
   * that port itself.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Test
  public void turnsAllowedRequestsIntoEvents() throws Exception {
    String uri = "http://localhost:" + freePort() + "/";
    // A queue size of 1 lets the second POST below overflow while the first is still queued.
    HttpSpout spout = new HttpSpout(new URI(uri), "good.app,other.app").setEventQueueSize(1);
    spout.open(new HashMap<String, Object>(), context(), collector());
    HttpClient client = new HttpClient();
    client.start();
    try {
      // Even an allowed app gets 503 until activate is called.
      assertEquals(503, status(client.newRequest(uri + "?data=hello"), "good.app"));
      spout.activate();
      assertEquals(403, status(client.newRequest(uri + "?data=hello"), null));
      assertEquals(403, status(client.newRequest(uri + "?data=hello"), "bad.app"));
      assertEquals(200, status(client.newRequest(uri + "?data=hello"), "good.app"));
      spout.nextTuple();
      // The GET's data query parameter, not a body, becomes the emitted bytes.
      assertArrayEquals("hello".getBytes(), (byte[]) emitted.get(0));

      // An empty POST body is refused with 411 and queues nothing.
      assertEquals(411, status(client.POST(uri).content(new BytesContentProvider(new byte[0])), "good.app"));
      assertEquals(200, status(client.POST(uri).content(new BytesContentProvider("one".getBytes())), "other.app"));
      // "one" still fills the single queue slot, so "two" gets 429.
      assertEquals(429, status(client.POST(uri).content(new BytesContentProvider("two".getBytes())), "good.app"));
      spout.nextTuple();
      spout.nextTuple();
      // Two nextTuple calls emit only one more tuple, "one", since "two" was never queued: hello
      // plus one makes 2.
      assertEquals(2, emitted.size());
      assertArrayEquals("one".getBytes(), (byte[]) emitted.get(1));
    } finally {
      client.stop();
      spout.close();
    }
  }

  /** The spout serves HTTPS with the key the registry made for its virtual host, or else with javax.net.ssl.keyStore. */
  @Test
  public void servesHttpsWithTheRegistryKeyOrTheKeyStore() throws Exception {
    int registryPort = freePort();
    Server registryServer = RegistryServer.start(registryPort);
    Map<String, Object> conf = new HashMap<String, Object>();
    conf.put(Config.REGISTRY_URI, "http://localhost:" + registryPort + "/");
    RegistryStub registry = new RegistryStub((String) conf.get(Config.REGISTRY_URI), null, null);
    // Built with trustAll set to true, so the client accepts the spout's certificate, whichever
    // key it came from.
    HttpClient client = new HttpClient(new SslContextFactory(true));
    client.start();
    File store = File.createTempFile("spout", ".p12");
    try {
      registry.addVirtualHost("localhost", new String[] {"yca:my.role"}, true);
      String uri = "https://localhost:" + freePort() + "/";
      HttpSpout spout = new HttpSpout(new URI(uri), null);
      spout.open(conf, context(), collector());
      // 503 from an inactive spout shows that the HTTPS listener came up with the registry key.
      assertEquals(503, status(client.newRequest(uri), null));
      spout.close();

      // The registry keeps the host's key as a base64 PKCS#12 store, with its password, under
      // virtualHost.securityData.SelfSignedSSL.
      JsonNode ssl = Util.getNode(registry.getVirtualHost("localhost"), true, "virtualHost", "securityData", "SelfSignedSSL");
      Files.write(store.toPath(), Base64.getDecoder().decode(Util.getString(ssl, true, "pkcs12")));
      System.setProperty("javax.net.ssl.keyStore", store.getPath());
      System.setProperty("javax.net.ssl.keyStorePassword", Util.getString(ssl, true, "password"));
      uri = "https://localhost:" + freePort() + "/";
      spout = new HttpSpout(new URI(uri), null);
      // An empty config names no registry, so this spout can only take its key from the
      // javax.net.ssl properties set above.
      spout.open(new HashMap<String, Object>(), context(), collector());
      assertEquals(503, status(client.newRequest(uri), null));
      spout.close();
    } finally {
      // The key store properties are JVM-wide, so they are cleared here, whatever the outcome, to
      // keep them from reaching other tests in the same JVM.
      System.clearProperty("javax.net.ssl.keyStore");
      System.clearProperty("javax.net.ssl.keyStorePassword");
      store.delete();
      client.stop();
      registry.stop();
      registryServer.stop();
    }
  }
}
