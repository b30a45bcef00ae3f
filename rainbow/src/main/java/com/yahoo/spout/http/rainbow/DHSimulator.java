/*
 * Drives test traffic for a service: it repeatedly POSTs one prebuilt batch of events to the spout
 * hosts registered for a service URI. main parses positional arguments and Storm config, builds
 * the simulator, runs it as a thread, joins it and always calls halt. The constructor sets up the
 * registry stub and a Jetty HttpClient; for HTTPS it fetches the service's self-signed certificate
 * from the registry and installs it as the JVM-wide trust store. run builds the payload once and
 * then loops: getHttpURI picks the next host round robin, skipping blacklisted ones, and
 * send-delay responses blacklist a host for a while. The volatile done flag, set by run itself or
 * by halt from another thread, ends the loop.
 */
package com.yahoo.spout.http.rainbow;

import backtype.storm.utils.Utils;

import com.yahoo.dhrainbow.batchutil.EventBatchBuilder;
import com.yahoo.dhrainbow.batchutil.EventBatchType;
import com.yahoo.dhrainbow.dhapi.AvroEventRecord;
import com.yahoo.dhrainbow.dhapi.ByteBlobEventRecord;
import com.yahoo.dhrainbow.dhapi.Schema;
import com.yahoo.dhrainbow.dhapi.SchemaCache;
import com.yahoo.dhrainbow.dhapi.Serializer;
import com.yahoo.spout.http.RegistryStub;
import com.yahoo.spout.http.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.codehaus.jackson.JsonNode;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.ByteBufferContentProvider;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DHSimulator extends Thread {
    static final Logger LOG = LoggerFactory.getLogger(DHSimulator.class);

    /**
     * Maps a host to the epoch millisecond until which getHttpURI skips it; a concurrent map,
     * since blacklist() can be called from other threads.
     */
    private ConcurrentHashMap<URI, Long> blacklist = new ConcurrentHashMap<URI, Long>();
    URI serviceURI;
    String serviceID;
    HttpClient httpClient;
    RegistryStub registry;
    String yca_role;
    /**
     * When set, updateHosts uses this single URI instead of asking the registry.
     */
    URI override = null;

    int batch_size;
    /**
     * Count of non-429 responses after which run stops; zero or negative (the short constructor
     * passes -1) means run never stops by count.
     */
    int numBatches;
    boolean useByteBuffers;

    List<URI> hosts = new ArrayList<URI>();
    /**
     * Starting at 0 makes the first updateHosts call always refresh.
     */
    long lastUpdate = 0;
    
    /**
     * Volatile so that halt, called from another thread, is seen by the send loop in run.
     */
    volatile boolean done = false;

    /**
     * Positional arguments are, in order: service URI, YCA role, batch size and number of batches.
     */
    private static class DHSimulatorMainArgs {
        @Option(name = "--help", aliases = {"-h"}, usage = "print help message")
        boolean help = false;

        @Option(name = "--byte_blobs", aliases = {"-b"}, usage = "use byte blob events")
        boolean byteBlobs = false;

        @Option(name = "--cipher", aliases = {"-c"}, usage = "the SSL cipher to use, if SSL is enabled")
        String cipher = null;

        @Option(name = "--overrideYfor", aliases = {"-o"}, usage = "Pass in a url of the spout to send events to. (yfor is no longer used directly for resolution)")
        String overrideYfor = null;

        @Argument
        List<String> args = new ArrayList<String>();
    }

    public static void main(String[] args) throws Exception {
        DHSimulatorMainArgs parsedArgs = new DHSimulatorMainArgs();
        CmdLineParser parser = new CmdLineParser(parsedArgs);
        parser.setUsageWidth(80);
        try {
            parser.parseArgument(args);
            // Throwing here sends a missing service URI down the same help path as a parse error.
            if(parsedArgs.args.isEmpty()) {
                throw new CmdLineException(parser, "The service uri is required.");
            }
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            parsedArgs.help = true;
        }
        if (parsedArgs.help) {
            System.err.println("cmd [options] <serviceURI>");
            parser.printUsage(System.err);
            System.err.println();
            return;
        }

        @SuppressWarnings("rawtypes")
        Map conf = Utils.readStormConfig();
        // Later sources override earlier keys: the Storm defaults, then storm.yaml, then
        // command-line options.
        conf.putAll(Utils.findAndReadConfigFile("storm.yaml"));
        conf.putAll(Utils.readCommandLineOpts());
        
        URI serviceURI = new URI(parsedArgs.args.get(0));
        LOG.info("service uri:" + serviceURI);

        String yca_role = parsedArgs.args.size() > 1 ? parsedArgs.args.get(1) : null;

        // Optional positional values default to a null role, a batch size of 1 and 2 batches; a
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        int batchSize = parsedArgs.args.size() > 2 ? Integer.valueOf(parsedArgs.args.get(2)) : 1;

        int numBatches = parsedArgs.args.size() > 3 ? Integer.valueOf(parsedArgs.args.get(3)) : 2;

        URI override = parsedArgs.overrideYfor == null ? null : new URI(parsedArgs.overrideYfor);

        DHSimulator dh = new DHSimulator(conf, serviceURI, parsedArgs.cipher, yca_role, batchSize, parsedArgs.byteBlobs, override, numBatches);
        try {
            dh.start();
            dh.join();
        } finally {
            // Runs even if join is interrupted, so the registry stub and HTTP client are stopped.
            dh.halt();
        }
    }

    /**
     * Convenience form with no cipher, role or override, and -1 batches, so run keeps sending
     * until halted or failing.
     */
    public DHSimulator(Map conf, URI serviceURI, int batchSize, boolean useByteBuffers) throws Exception {
        this(conf, serviceURI, null, null, batchSize, useByteBuffers, null, -1);
    }


    public DHSimulator(Map conf, URI serviceURI, String cipher, String yca_role, int batchSize, boolean useByteBuffers, URI override, int numBatches) throws Exception {

        String registryBase = (String) conf.get("http.registry.uri");
        String registryProxy = (String) conf.get("http.registry.proxy");
        LOG.info("registry uri:" + registryBase);
        LOG.info("registry proxy uri:" + registryProxy);
        registry = new RegistryStub(registryBase, registryProxy, null);
        this.serviceURI = serviceURI;
        this.yca_role = yca_role;
        this.batch_size = batchSize;
        this.useByteBuffers = useByteBuffers;
        this.override = override;
        this.numBatches = numBatches;

        LOG.info("service uri:" + serviceURI);
        // The service ID is the registry key for hosts and the virtual host, and the trust store
        // alias of the certificate.
        serviceID = Util.ServiceURItoID(serviceURI);

        if(!Util.useHttps(serviceURI)) {
            httpClient = new HttpClient();
        } else {
            JsonNode root = registry.getVirtualHost(serviceID);
            // The certificate, if any, is read from virtualHost.securityData.SelfSignedSSL.cert in
            // the registry's JSON.
            JsonNode ssl = Util.getNode(root, false, "virtualHost", "securityData", "SelfSignedSSL");

            //Trust the certificate for the server we are talking to.
            String ssl_pwd = new BigInteger(130, new SecureRandom()).toString(32);
            System.setProperty("org.eclipse.jetty.ssl.password", ssl_pwd);
            System.setProperty("org.eclipse.jetty.ssl.keypassword", ssl_pwd);

            KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store to add the certificate to.
            trustStore.load(null, ssl_pwd.toCharArray());
    
            String cert = Util.getString(ssl, false, "cert");
            // With no certificate in the registry the trust store is still written, just empty.
            if(cert != null) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream in = new ByteArrayInputStream(cert.getBytes("ASCII"));
                Certificate certificate = factory.generateCertificate(in);
                in.close();
                trustStore.setCertificateEntry(serviceID, certificate);
            }

            // The store is saved to a temp file and set as javax.net.ssl.trustStore, which affects
            // every later default SSL use in this JVM, not just this client.
            File truststore_fs = File.createTempFile("truststore", KeyStore.getDefaultType());
            String truststore_path = truststore_fs.getAbsolutePath();
            try (FileOutputStream truststore_out = new FileOutputStream(truststore_fs)) {
                trustStore.store(truststore_out, ssl_pwd.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", truststore_path);
            System.setProperty("javax.net.ssl.trustStorePassword", ssl_pwd);

            SslContextFactory sslContextFactory = new SslContextFactory();
            // Only TLSv1.2 is offered; a given cipher further limits the suites.
            sslContextFactory.setIncludeProtocols("TLSv1.2");
            if(cipher != null) {
                sslContextFactory.setIncludeCipherSuites(cipher);
            }
            httpClient = new HttpClient(sslContextFactory);
        }
        
        // The client must be started before run can send requests.
        httpClient.start();
    }

    /**
     * Refreshes the host list at most every 5 seconds: with lastUpdate 10000, a call at 14000
     * keeps the old list and a call at 15001 refreshes it.
     */
    public void updateHosts() throws Exception {
        long now = System.currentTimeMillis();
        //Refresh the host list at most every 5 seconds
        if((now - lastUpdate) > (5 * 1000)) {
            if(override != null) {
                hosts = Arrays.asList(override);
            } else {
                hosts = registry.getServers(serviceID, serviceURI);
            }
            lastUpdate = now;
        }
    }

    int hostsIndex = 0;

    /**
     * Returns null only when there are no hosts, so run can wait for registration; otherwise it
     * blocks until some host is off the blacklist.
     */
    public URI getHttpURI() throws Exception {
        updateHosts();
        if(hosts.size() <= 0) {
            return null;
        }
        //A refresh may have left fewer hosts than the index
        if(hostsIndex >= hosts.size()) {
            hostsIndex = 0;
        }

        //Round robin
        int startIndex = hostsIndex;

        long now = System.currentTimeMillis();

        //Skip over any hosts that have been blacklisted
        long nextDone = -1;
        // Walks hosts from hostsIndex with wraparound and returns the first one with no entry or
        // an expired one, keeping the smallest remaining wait. After a full circle it sleeps that
        // long and scans again with a fresh time. Example: three hosts blacklisted for 200, 50 and
        // 500 more ms sleep 50 ms, then the second host is returned.
        while(true) {
            URI host = hosts.get(hostsIndex);
            hostsIndex++;
            if(hostsIndex >= hosts.size()) {
                hostsIndex = 0;
            }
            Long endTime = blacklist.get(host);
            if(endTime == null || now >= endTime) {
                //Remove from blacklist if it is done
                blacklist.remove(host, endTime);
                return host;
            }
            long doneIn = Math.max(0,  endTime - now);
            if(nextDone < 0) {
                nextDone = doneIn;
            } else {
                nextDone = Math.min(nextDone, doneIn);
            }

            // Back at the starting index means every host was checked and all are blacklisted.
            if(startIndex == hostsIndex) {
                //Every host has been blacklisted, wait for the next one to be available
                if(nextDone > 0) {
                    Thread.sleep(nextDone);
                }
                nextDone = -1;
                now = System.currentTimeMillis();
            }
        }
    }

    /**
     * diff is in milliseconds from now and replaces any earlier end time for the host.
     */
    public void blacklist(URI host, long diff) throws Exception {
        blacklist.put(host, System.currentTimeMillis() + diff);
    }

    /**
     * Builds iterations byte-blob events whose payloads are prefix plus index, e.g. SOMETHING-0,
     * SOMETHING-1, SOMETHING-2 for 3. Each one is serialized into its own 1 MiB + 1 byte buffer,
     * which is rewound to its start before the builder takes it.
     */
    static EventBatchBuilder buildEventBatch(String prefix, int iterations) throws Exception {
        Serializer serializer = new Serializer();
        EventBatchBuilder builder = new EventBatchBuilder(EventBatchType.PRISM_UFF);

        for (int j = 0; j < iterations; j++) {
            String payload = prefix + j;
            ByteBuffer event = ByteBuffer.wrap(payload.getBytes());
            ByteBlobEventRecord record = new ByteBlobEventRecord(event);
            ByteBuffer record_buf = ByteBuffer.allocate(1024 * 1024 + 1);
            serializer.serializeRecord(record, record_buf);
            record_buf.rewind();
            builder.add(record_buf, 0);
        }

        return builder;
    }

    /**
     * Same as buildEventBatch, but each event is an Avro record of the ystormtest schema version
     * v1.1 with the payload in its name field.
     */
    static EventBatchBuilder buildAvroEventBatch(String prefix, int iterations) throws Exception {
        SchemaCache sc = SchemaCache.getInstance();
        Schema s = sc.lookup("ystormtest", "v1.1");
        Serializer serializer = new Serializer();
        EventBatchBuilder builder = new EventBatchBuilder(EventBatchType.PRISM_UFF);

        for (int j = 0; j < iterations; j++) {
            String payload = prefix + j;
            GenericRecord rec = new GenericData.Record(s.getAvroSchema());
            rec.put("name", payload);
            AvroEventRecord record = new AvroEventRecord(s, rec);

            ByteBuffer record_buf = ByteBuffer.allocate(1024 * 1024 + 1);
            serializer.serializeRecord(record, record_buf);
            record_buf.rewind();
            builder.add(record_buf, 0);
        }

        return builder;
    }

    @Override
    public void run() {
        // errorCount counts consecutive exceptions; any response other than 429 resets it.
        int errorCount = 0;
        int batchCount = 0;
        Serializer serializer = new Serializer();
        // The whole serialized batch must fit in this 10 MiB buffer.
        ByteBuffer payload = ByteBuffer.allocate(10 * 1024 * 1024);

        try {
            String prefix = "SOMETHING-";
            EventBatchBuilder builder;
            if(useByteBuffers) {
                builder = buildEventBatch(prefix, batch_size);
            } else {
                builder = buildAvroEventBatch(prefix, batch_size);
            }
            builder.writeTo(payload);
            // Flipping makes the written bytes readable from position 0.
            payload.flip();
        } catch (Exception e) {
            LOG.error("Could not create payload", e);
            // If the payload cannot be built the thread ends without sending anything.
            throw new RuntimeException(e);
        }

        while (!done) {
            try {
                URI httpURI = getHttpURI();
                // No hosts are registered yet, so poll again in a second.
                if(httpURI == null) {
                    LOG.info("Waiting for spout to register...");
                    Thread.sleep(1000);
                    continue;
                }

                // Each POST gets a duplicate view of the payload, so the shared buffer's position
                // is untouched and the same bytes go out every time.
                Request req = httpClient.POST(httpURI).content(new ByteBufferContentProvider(payload.duplicate()), "application/binary");
                if (yca_role != null) {
                    // The auth header is only added when a role was given, and a cert is fetched
                    // for each request.
                    req.header("Yahoo-App-Auth", Util.getYcaV1Cert(yca_role));
                }

                ContentResponse resp = req.send();
                int statusCode = resp.getStatus();
                if(statusCode != HttpStatus.OK_200) {
                    LOG.info(httpURI + " resp status:" + statusCode);
                }
                // A 429 neither counts as a sent batch nor resets the error count; every other
                // status, including other errors, does both.
                if(statusCode != 429) {
                    errorCount = 0;
                    if(numBatches > 0) {
                        batchCount++;
                        if (batchCount >= numBatches) {
                            done = true;
                        }
                    }
                }
                //Honor the send delay the spout asks for
                if(statusCode == HttpStatus.OK_200 || statusCode == 429 || statusCode == HttpStatus.SERVICE_UNAVAILABLE_503) {
                    HttpFields fields = resp.getHeaders();
                    // getLongField returns -1 when the header is absent, which the next check
                    // handles.
                    long sleep = fields.getLongField("X-Yahoo-Send-Delay");
                    if(sleep < 0) {
                        //No delay given, back off only when there are too many pending
                        sleep = statusCode == 429 ? 60000 : 0;
                    }
                    if(sleep > 0) {
                        blacklist(httpURI, sleep);
                    }
                }
            } catch (Exception e) {
                // The 16th consecutive exception ends the thread; before that each failure is
                // logged and retried after a one-second pause.
                if(++errorCount > 15) {
                    throw new RuntimeException("Failed too many times...", e);
                }
                LOG.error("Error sending data to spout, Trying again...", e);
                try {
                    Thread.sleep(1000);
                } catch (Exception e2) {
                    LOG.error("AHHHHHH!!!!", e2);
                }
            }
        }
    }

    @Override
    protected void finalize() throws Exception {
        halt();
    }

    /**
     * Setting done first makes the send loop exit at its next check; the registry and HTTP client
     * are then stopped before the thread itself is stopped.
     */
    public void halt() throws Exception {
        done = true;
        registry.stop();
        httpClient.stop();
        stop();
    }
}
