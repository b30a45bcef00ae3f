/*
 * Command-line tool for the event-count test topology. args4j fills this object's own fields, then
 * run dispatches on the first positional word: run submits a topology with a RainbowSpout feeding
 * an EventCountBolt, pushCreds uploads credentials to a running topology, addVH registers a
 * virtual host and prints it, and getVH only prints it. Before dispatch, run adds YCA headers to
 * the registry headers, copies them into the credentials map and loads the Storm config, and every
 * command depends on that state.
 */
package com.yahoo.spout.http.rainbow;

import backtype.storm.Config;
import backtype.storm.StormSubmitter;
import backtype.storm.generated.Credentials;
import backtype.storm.generated.SubmitOptions;
import backtype.storm.generated.TopologyInitialStatus;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.utils.NimbusClient;
import backtype.storm.utils.Utils;

import com.yahoo.dhrainbow.dhapi.AvroEventRecord;
import com.yahoo.dhrainbow.dhapi.ByteBlobEventRecord;
import com.yahoo.spout.http.HttpSpout;
import com.yahoo.spout.http.RegistryStub;
import com.yahoo.spout.http.Util;
import com.yahoo.storm.metrics.yamas.YamasMetricsConsumer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.MapOptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventCountTopology {
    private static final Logger LOG = LoggerFactory.getLogger(EventCountTopology.class);
    @Option(name="--help", aliases={"-h"}, usage="print help message")
    private boolean _help = false;

    @Option(name="--name", aliases={"-n"}, usage="the name of the topology")
    private String _topologyName = "default";

    @Option(name="--yca_v1_role", usage="The YCA V1 role to request a cert for (Will be used if no V2 is requested)")
    private String _ycaV1Role = null; 

    @Option(name="--yca_proxy_role", usage="The YCA proxy role that will be used as part of the V2 cert request")
    private String _ycaProxyRole = null;

    @Option(name="--yca_v2_role", usage="Get the YCAv2 cert based off of a YCA V1 certificate, or kerberos if no V1 cert is given")
    private String _ycaV2Role = null; 

    //Extra headers for the registry, e.g. to manually pass in a YCA V1 or V2 cert
    @Option(name="--registry_header", aliases={"-H"}, handler=MapOptionHandler.class)
    private Map<String, String> _registryHeaders = new HashMap<String, String>();

    @Option(name="--debug", usage="run with debug on")
    private boolean _debug = false;

    @Option(name="--byte_blobs", aliases={"-b"}, usage="send byte blob events")
    private boolean _byteBlobs = false;

    @Option(name="--no_ssl_encryption", usage="disable encryption when using SSL (in colo data transfers only)")
    private boolean _noSslEncryption = false;

    /**
     * Number of executors for the rainbow spout.
     */
    @Option(name="--spout_parallel", aliases={"-p"}, usage="spout parallelism")
    private int _spoutParallel = 1;

    @Option(name="--allowed_ids", aliases={"-a"}, usage="allowed client YCA app ids (comma separated list)")
    private String _allowedAppIds = null;

    /**
     * Passed to the spout as its per-spout event queue size.
     */
    @Option(name="--queue_size", aliases={"-q"}, usage="The size of the event queue in each spout.")
    private int _queueSize = 50;

    //To enable Yamas metrics specify the appname for them.
    @Option(name="--yamas_app", usage="The application name to use for yamas monitoring")
    private String _yamasApp = null;

    @Option(name="--acked", usage="Should the spout anchor the tuples it releases (This does not include replay of dropped tuples)")
    private boolean _acked = false;

    
    
    @Argument
    private List<String> _args = new ArrayList<String>();

    /**
     * Filled from the registry headers in run; sent to Nimbus by pushCreds and attached to the
     * topology at submission.
     */
    private Map<String, String> _creds = new HashMap<String, String>();
    /**
     * Null until run builds it, so the command methods only work after run's setup.
     */
    private Config _conf;

    public static void main(String[] args) throws Exception {
        EventCountTopology count = new EventCountTopology();
        count.run(args);
    }

    public void run(String[] args) throws Exception {
        CmdLineParser parser = new CmdLineParser(this);
        parser.setUsageWidth(80);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            // A parse error is reported, then the help text is printed.
            _help = true;
        }
        if(_args.isEmpty()) {
            // With no positional words the command is run, which then exits because no service URI
            // was given.
            _args.add("run");
        }

        if("help".equalsIgnoreCase(_args.get(0))) {
            _help = true;
        }

        if (_help) {
            System.err.println("Supported commands are run, pushCreds, getVH, and addVH");
            parser.printUsage(System.err);
            System.err.println();
            return;
        }

        if(_ycaV1Role != null || _ycaV2Role != null) {
            // YCA headers go into the registry headers first, so they reach both registry calls
            // and the credentials copied below.
            Util.addYcaHeaders(_registryHeaders, _ycaV1Role, _ycaProxyRole, _ycaV2Role);
        }

        for(Map.Entry<String, String> entry: _registryHeaders.entrySet()) {
            HttpSpout.addCredHeader(_creds, entry.getKey(), entry.getValue());
        }

        _conf = new Config();
        _conf.putAll(Utils.readStormConfig());
        _conf.putAll(Utils.findAndReadConfigFile("storm.yaml"));
        // Later sources override earlier keys: Storm defaults, then storm.yaml, then command-line
        // options.
        _conf.putAll(Utils.readCommandLineOpts());
        
        if("run".equalsIgnoreCase(_args.get(0))) {
            if(_args.size() < 2) {
                System.err.println("run requires a service URI as the first argument");
                // A missing service URI exits the JVM with status 1.
                System.exit(1);
            }
            runTopology(new URI(_args.get(1)));
        } else if ("pushCreds".equalsIgnoreCase(_args.get(0))) {
            pushCreds();
        } else if ("addVH".equalsIgnoreCase(_args.get(0))) {
            if(_args.size() < 2) {
                System.err.println("addVH requires a service URI as the first argument");
                System.exit(1);
            }
            addVirtualHost(new URI(_args.get(1)));
            // Reads the virtual host back and prints it.
            getVirtualHost(new URI(_args.get(1)));
        } else if ("getVH".equalsIgnoreCase(_args.get(0))) {
            if(_args.size() < 2) {
                System.err.println("getVH requires a service URI as the first argument");
                System.exit(1);
            }
            getVirtualHost(new URI(_args.get(1)));
        } else {
            System.err.println(_args.get(0) + " is an invalid command");
            System.exit(1);
        }
    }

    public void pushCreds() throws Exception {
        LOG.info("Pushing Creds to topology: "+_topologyName);
        // Try-with-resources closes the Nimbus client after the credentials for the named topology
        // are uploaded.
        try (NimbusClient client = NimbusClient.getConfiguredClient(_conf)) {
            client.getClient().uploadNewCredentials(_topologyName, new Credentials(_creds));
        }
    }

    public void addVirtualHost(URI serviceURI) throws Exception {
        String registryURI = (String)_conf.get("http.registry.uri");
        String registryProxy = (String)_conf.get("http.registry.proxy");
        LOG.info("registry uri:"+registryURI);
        LOG.info("registry proxy uri:"+registryProxy);

        // The registry stub carries the extra headers and is stopped in finally whether or not the
        // call succeeds.
        RegistryStub registry = new RegistryStub(registryURI, registryProxy, _registryHeaders);
        try {
            LOG.info("service uri:"+serviceURI);

            String serviceID = Util.ServiceURItoID(serviceURI);
            // Owners are entered as yca:<role>; the set collapses equal V1 and V2 roles, and with
            // neither role the owner array is empty.
            HashSet<String> owners = new HashSet<String>();
            if(_ycaV1Role != null) {
                owners.add("yca:"+_ycaV1Role);
            }
            if(_ycaV2Role != null) {
                owners.add("yca:"+_ycaV2Role);
            }
        
            // Whether the virtual host is registered for HTTPS follows the service URI.
            registry.addVirtualHost(serviceID, owners.toArray(new String[owners.size()]), Util.useHttps(serviceURI));
        } finally {
            if(registry != null) {
                registry.stop();
            }
        }
    }

    public void getVirtualHost(URI serviceURI) throws Exception {
        String registryURI = (String)_conf.get("http.registry.uri");
        String registryProxy = (String)_conf.get("http.registry.proxy");
        LOG.info("registry uri:"+registryURI);
        LOG.info("registry proxy uri:"+registryProxy);

        RegistryStub registry = new RegistryStub(registryURI, registryProxy, _registryHeaders);
        try {

            LOG.info("service uri:"+serviceURI);

            String serviceID = Util.ServiceURItoID(serviceURI);

        
            System.out.println(Util.toString(registry.getVirtualHost(serviceID)));
        } finally {
            if(registry != null) {
                registry.stop();
            }
        }
    }

    public void runTopology(URI serviceURI) throws Exception {
        TopologyBuilder builder = new TopologyBuilder();

        // SSL encryption stays on unless --no_ssl_encryption is given.
        RainbowSpout s = new RainbowSpout(serviceURI, _byteBlobs, _allowedAppIds);
        s.setUseSSLEncryption(!_noSslEncryption);

        s.setEventQueueSize(_queueSize);

        s.setAcking(_acked);

        builder.setSpout("rainbow", s, _spoutParallel);
        // A single count bolt receives the spout's tuples by shuffle grouping.
        builder.setBolt("count", new EventCountBolt(), 1).shuffleGrouping("rainbow");

        // Both event record types use KryoEventRecord, so tuples carrying them can be serialized
        // between workers.
        _conf.registerSerialization(AvroEventRecord.class, KryoEventRecord.class);
        _conf.registerSerialization(ByteBlobEventRecord.class, KryoEventRecord.class);
        
        if(_yamasApp != null) {
            // Metrics go to one consumer task under the given app name.
            _conf.registerMetricsConsumer(YamasMetricsConsumer.class, _yamasApp, 1l);
        }

        if(_debug) {
            _conf.setDebug(true);
        }

        //Spread the spout's executors across workers
       _conf.put("topology.spread.components", Arrays.asList("rainbow"));

        // The worker count is fixed at 2.
        _conf.setNumWorkers(2);

        //Submit credentials so they can be passed to the workers
        SubmitOptions opts = new SubmitOptions(TopologyInitialStatus.ACTIVE);
        // The credentials start with the topology so workers receive them from the first launch.
        opts.set_creds(new Credentials(_creds));

        // Submitted under the topology name, which is "default" unless --name is given.
        StormSubmitter.submitTopology(_topologyName, _conf, builder.createTopology(), opts);
    }
}
