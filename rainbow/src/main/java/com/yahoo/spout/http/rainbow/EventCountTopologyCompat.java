/*
 * Parses command-line options and a positional command into fields, merges Storm configuration,
 * then does one of three things: submits a topology that counts events from an HTTP spout,
 * registers a virtual host for a service URI with a registry, or prints the registry's record for
 * that host. run must execute first because it fills _conf, which the other public methods read.
 * Calling them on a fresh instance would dereference a null config. Each registry action creates
 * its own stub and stops it in a finally block.
 */
package com.yahoo.spout.http.rainbow;

import backtype.storm.Config;
import backtype.storm.StormSubmitter;
import backtype.storm.topology.TopologyBuilder;
import backtype.storm.utils.Utils;

import com.yahoo.dhrainbow.dhapi.AvroEventRecord;
import com.yahoo.dhrainbow.dhapi.ByteBlobEventRecord;
import com.yahoo.spout.http.RegistryStub;
import com.yahoo.spout.http.Util;
import com.yahoo.storm.metrics.yamas.YamasMetricsConsumer;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventCountTopologyCompat {
	private static final Logger LOG = LoggerFactory.getLogger(EventCountTopologyCompat.class);
	
	@Option(name="--help",aliases={"-h"}, usage="print help message")
	private boolean _help = false;
	
	@Option(name="--name",aliases={"-n"}, usage="the name of the topology")
	private String _topologyName = "default";
	
	@Option(name="--yca_v1_role", usage="The YCA V1 role to request a cert for")
	private String _ycaV1Role = null;
	
	@Option(name="--debug", usage="run with debug on")
	private boolean _debug = false;
	
	@Option(name="--byte_blobs", aliases={"-b"}, usage="Expect ByteBlobEventRecords")
	private boolean _byteBlobs = false;
	
	@Option(name="--no_ssl_encryption", usage="disable encryption when using SSL (in colo data transfers only)")
	private boolean _noSslEncryption = false;

	@Option(name="--spout_parallel",aliases={"-p"}, usage="spout parallelism")
	private int _spoutParallel = 1;
	
	@Option(name="--allowed_ids", aliases={"-a"}, usage="allowed client YCA app ids (comma separated list)")
	private String _allowedAppIds = null;
	
	@Option(name="--yamas_app", usage="The application name to use for yamas monitoring")
	private String _yamasApp = null;
	
	/**
	 * Positional arguments: the first is the command and the second is the service URI.
	 */
	@Argument
	private List<String> _args = new ArrayList<String>();
	
	/**
	 * Assigned only in run, after option parsing and the help check, so it stays null when help is
	 * printed.
	 */
	private Config _conf;
	
	public static void main(String[] args) throws Exception {
		EventCountTopologyCompat count = new EventCountTopologyCompat();
		count.run(args);
	}
	
	public void run(String[] args) throws Exception {
		CmdLineParser parser = new CmdLineParser(this);
		parser.setUsageWidth(80);
		try {
			parser.parseArgument(args);
		} catch (CmdLineException e) {
			System.err.println(e.getMessage());
			_help = true;
		}
		
		// With no positional arguments the command defaults to run, which still needs a URI, so a
		// bare invocation exits with the missing-URI message.
		if (_args.isEmpty()) {
			_args.add("run");
		}
		
		if ("help".equalsIgnoreCase(_args.get(0))) {
			_help = true;
		}
		
		if (_help) {
			System.err.println("Supported commands are run, getVH, and addVH");
			parser.printUsage(System.err);
			System.err.println();
			return;
		}
		
		_conf = new Config();
		// Each putAll overwrites earlier values for the same key, so command-line options override
		// storm.yaml, which overrides what readStormConfig returned.
		_conf.putAll(Utils.readStormConfig());
		_conf.putAll(Utils.findAndReadConfigFile("storm.yaml"));
		_conf.putAll(Utils.readCommandLineOpts());
		
		if ("run".equalsIgnoreCase(_args.get(0))) {
			if (_args.size() < 2) {
				System.err.println("run requires a service URI as the first argument");
				System.exit(1);
			}
			
			runTopology(new URI(_args.get(1)));
		} else if ("addVH".equalsIgnoreCase(_args.get(0))) {
			if (_args.size() < 2) {
				System.err.println("addVH requires a service URI as the first argument");
				System.exit(1);
			}
			
			addVirtualHost(new URI(_args.get(1)));
			// The host is read back right after being added, so the caller sees the record the
			// registry now holds.
			getVirtualHost(new URI(_args.get(1)));
		} else if ("getVH".equalsIgnoreCase(_args.get(0))) {
			if (_args.size() < 2) {
				System.err.println("getVH requires a service URI as the first argument");
				System.exit(1);
			}
			
			getVirtualHost(new URI(_args.get(1)));
		} else {
			System.err.println(_args.get(0)+" is an invalid command");
			System.exit(1);
		}
	}
	
	public void addVirtualHost(URI serviceURI) throws Exception {
		// Missing keys give null here, and the nulls are passed to the stub unchanged.
		String registryURI = (String)_conf.get("http.registry.uri");
		String registryProxy = (String)_conf.get("http.registry.proxy");
		LOG.info("registry uri:"+registryURI);
		LOG.info("registry proxy uri:"+registryProxy);
		
		RegistryStub registry = 
			new RegistryStub(registryURI, registryProxy, null);

		registry.setYCAv1Role(_ycaV1Role);

		try {
			LOG.info("service uri:"+serviceURI);
			String serviceID = Util.ServiceURItoID(serviceURI);
			HashSet<String> owners = new HashSet<String>();
			// Without a YCA role the owner set stays empty and an empty array is sent.
			if (_ycaV1Role != null) {
				owners.add("yca:" + _ycaV1Role);
			}
			registry.addVirtualHost(serviceID, owners.toArray(new String[owners.size()]), Util.useHttps(serviceURI));
		} finally {
			if (registry != null) { 
				registry.stop();
			}
		}
	}
	
	public void getVirtualHost(URI serviceURI) throws Exception {
		String registryURI = (String)_conf.get("http.registry.uri");
		String registryProxy = (String)_conf.get("http.registry.proxy");
		LOG.info("registry uri:"+registryURI);
		LOG.info("registry proxy uri:"+registryProxy);
		
		RegistryStub registry = new RegistryStub(registryURI, registryProxy, null);

		registry.setYCAv1Role(_ycaV1Role);

		try {
			LOG.info("service uri:"+serviceURI);
			String serviceID = Util.ServiceURItoID(serviceURI);
			System.out.println(Util.toString(registry.getVirtualHost(serviceID)));
		} finally {
			if (registry != null) {
				registry.stop();
			}
		}
	}
	
	public void runTopology(URI serviceURI) throws Exception {
		TopologyBuilder builder = new TopologyBuilder();
		
		// Parallelism comes from -p, SSL encryption stays on unless --no_ssl_encryption is set,
		// and the YCA role is handed to the spout as well.
		builder.setSpout("rainbow", new RainbowSpoutCompat(serviceURI, _byteBlobs, _allowedAppIds).setUseSSLEncryption(!_noSslEncryption).setV1RegistryRole(_ycaV1Role), _spoutParallel);
		// A single count task receives tuples spread across it by shuffle grouping from every
		// spout task.
		builder.setBolt("count", new EventCountBolt(), 1).shuffleGrouping("rainbow");
		// Both record types use KryoEventRecord as their serializer so they can be sent between
		// the two workers.
		_conf.registerSerialization(AvroEventRecord.class, KryoEventRecord.class);
		_conf.registerSerialization(ByteBlobEventRecord.class, KryoEventRecord.class);

		if (_yamasApp != null) {
			// The metrics consumer is added only when --yamas_app is given, with parallelism 1.
			_conf.registerMetricsConsumer(YamasMetricsConsumer.class, _yamasApp, 1L);
		}
		
		if (_debug) {
			_conf.setDebug(true);
		}
		// The worker count is fixed at 2 whatever the options say.
		_conf.setNumWorkers(2);

		// Submits under the --name value, which is "default" if the option is absent.
		StormSubmitter.submitTopology(_topologyName, _conf, builder.createTopology());
	}
}
