package com.yahoo.spout.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import backtype.storm.spout.ISpoutOutputCollector;
import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.junit.Test;

import clojure.lang.Atom;

public class HttpSpoutTest {
  private final List<Object> emitted = new ArrayList<Object>();

  private SpoutOutputCollector collector() {
    return new SpoutOutputCollector((ISpoutOutputCollector) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ISpoutOutputCollector.class}, (proxy, method, args) -> {
          if (method.getName().equals("emit")) {
            emitted.add(((List<?>) args[1]).get(0));
          }
          return null;
        }));
  }

  private static TopologyContext context() {
    return new TopologyContext(null, new HashMap<String, Object>(), null, null, null, "test", null, null, 1, 0,
        null, null, null, null, new HashMap<>(), new Atom(false));
  }

  private static int status(Request req, String appId) throws Exception {
    if (appId != null) {
      req.header("Yahoo-App-Auth", Util.getYcaV1Cert(appId));
    }
    return req.send().getStatus();
  }

  @Test
  public void turnsAllowedRequestsIntoEvents() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    String uri = "http://localhost:" + port + "/";
    HttpSpout spout = new HttpSpout(new URI(uri), "good.app,other.app").setEventQueueSize(1);
    spout.open(new HashMap<String, Object>(), context(), collector());
    HttpClient client = new HttpClient();
    client.start();
    try {
      assertEquals(503, status(client.newRequest(uri + "?data=hello"), "good.app"));
      spout.activate();
      assertEquals(403, status(client.newRequest(uri + "?data=hello"), null));
      assertEquals(403, status(client.newRequest(uri + "?data=hello"), "bad.app"));
      assertEquals(200, status(client.newRequest(uri + "?data=hello"), "good.app"));
      spout.nextTuple();
      assertArrayEquals("hello".getBytes(), (byte[]) emitted.get(0));

      assertEquals(411, status(client.POST(uri).content(new BytesContentProvider(new byte[0])), "good.app"));
      assertEquals(200, status(client.POST(uri).content(new BytesContentProvider("one".getBytes())), "other.app"));
      assertEquals(429, status(client.POST(uri).content(new BytesContentProvider("two".getBytes())), "good.app"));
      spout.nextTuple();
      spout.nextTuple();
      assertEquals(2, emitted.size());
      assertArrayEquals("one".getBytes(), (byte[]) emitted.get(1));
    } finally {
      client.stop();
      spout.close();
    }
  }
}
