/*
 * Runs the EventCountTopology command line against a registry server started once for the whole
 * class and checks its output and effects. The addVH and getVH verbs are tested through captured
 * stdout, the simulated sender's host refresh through its fields, and a full run by submitting the
 * topology to an in-process cluster, posting events over HTTPS and summing the count bolt's
 * executed statistics. Settings reach the command through the storm.options system property and
 * reach the test's own helpers through conf.
 */
package com.yahoo.spout.http.rainbow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;
import backtype.storm.generated.ExecutorSummary;
import backtype.storm.generated.TopologyInfo;

import com.yahoo.spout.http.RegistryStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import serviceregistry.RegistryServer;

public class EventCountTopologyTest {
    private static Server registry;
    /**
     * Shared by every test for the registry URI that DHSimulator and RegistryStub read.
     */
    private static Map<String, Object> conf = new HashMap<String, Object>();

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startRegistry() throws Exception {
        int port = freePort();
        registry = RegistryServer.start(port);
        conf.put("http.registry.uri", "http://localhost:" + port + "/");
        // A stats sample rate of 1.0 makes the executed counts read later exact rather than
        // sampled estimates.
        System.setProperty("storm.options", "http.registry.uri=http://localhost:" + port + "/,topology.stats.sample.rate=1.0,storm.cluster.mode=local");
    }

    @AfterClass
    public static void stopRegistry() throws Exception {
        registry.stop();
        System.clearProperty("storm.options");
    }

    /**
     * Swaps stdout for an auto-flushing capture and restores it in finally, so a failing command
     * cannot leave stdout redirected for later tests.
     */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            new EventCountTopology().run(args);
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    public void addVHThenGetVH() throws Exception {
        String added = run("addVH", "https://secure.test:9443/", "--yca_v1_role", "my.role");
        // addVH prints the virtual host as JSON, holding the quoted role and a PEM certificate.
        assertTrue(added, added.contains("\"yca:my.role\""));
        assertTrue(added, added.contains("-----BEGIN CERTIFICATE-----"));
        assertEquals(added, run("getVH", "https://secure.test:9443/"));
        // A host the registry does not know prints null.
        assertEquals("null", run("getVH", "http://unknown.test:1/").trim());
    }

    @Test
    public void senderGoesOnWhenARefreshFindsFewerServers() throws Exception {
        DHSimulator dh = new DHSimulator(conf, new URI("http://localhost:1/"), null, null, 1, false, new URI("http://b.test:1/"), 1);
        try {
            dh.hosts = Arrays.asList(new URI("http://a.test:1/"), new URI("http://b.test:1/"));
            dh.lastUpdate = System.currentTimeMillis();
            // With lastUpdate current, no refresh happens and the two hosts set here are used,
            // a.test first.
            assertEquals(new URI("http://a.test:1/"), dh.getHttpURI());
            dh.lastUpdate = 0;
            // Zeroing lastUpdate forces a refresh; the test expects b.test, the URI given to the
            // constructor, rather than a failure.
            assertEquals(new URI("http://b.test:1/"), dh.getHttpURI());
        } finally {
            dh.halt();
        }
    }

    @Test
    public void runCountsEveryEventPostedOverHttps() throws Exception {
        URI serviceURI = new URI("https://localhost:" + freePort() + "/");
        LocalCluster cluster = new LocalCluster();
        try {
            // Makes StormSubmitter send the topology to this in-process cluster.
            StormSubmitter.setLocalNimbus(cluster);
            run("addVH", serviceURI.toString(), "--yca_v1_role", "my.role");
            run("run", serviceURI.toString(), "-n", "counting", "-q", "20");
            // The sender sets Jetty's SSL password properties, which this JVM shares with the spout: wait for it to serve first
            RegistryStub registryStub = new RegistryStub((String) conf.get("http.registry.uri"), null, null);
            // Polls every 500 ms, for up to 30 seconds, until the registry lists a server for
            // localhost at the service URI.
            for (long end = System.currentTimeMillis() + 30000; registryStub.getServers("localhost", serviceURI).isEmpty()
                    && System.currentTimeMillis() < end; Thread.sleep(500)) {
            }
            registryStub.stop();
            DHSimulator dh = new DHSimulator(conf, serviceURI, null, null, 7, false, null, 6);
            dh.start();
            // Waits up to a minute for the sender to finish; halt stops it either way.
            dh.join(60000);
            dh.halt();

            long executed = 0;
            // Polls each second, for up to 30 seconds, until 42 is reached; executed resets on
            // each pass because the statistics are running totals, not increments.
            for (long end = System.currentTimeMillis() + 30000; executed < 42 && System.currentTimeMillis() < end; Thread.sleep(1000)) {
                executed = 0;
                TopologyInfo info = cluster.getTopologyInfo(cluster.getClusterInfo().get_topologies().get(0).get_id());
                for (ExecutorSummary e : info.get_executors()) {
                    // An executor may have no statistics yet, so null stats are skipped rather
                    // than read.
                    if (e.get_component_id().equals("count") && e.get_stats() != null) {
                        // Executed counts are kept per stream under the ":all-time" window; all
                        // streams are summed.
                        for (Long n : e.get_stats().get_specific().get_bolt().get_executed().get(":all-time").values()) {
                            executed += n;
                        }
                    }
                }
            }
            assertEquals(42, executed);
        } finally {
            cluster.shutdown();
        }
    }
}
