package com.yahoo.spout.http;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.IRichSpout;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import com.yahoo.storm.metrics.yamas.CountMetric;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSpoutCompat extends HttpServlet implements IRichSpout
{
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(HttpSpoutCompat.class);
  
  public static final String REGISTRY_HEADER_KEY = "http.spout.registry.header.";
  
  /**
   * Initialize an HTTP Spout so that it will listen on serviceUri and 
   * accept application package IDs that are present in allowedAppIds.
   * @param serviceUri the port/interface to listen for HTTP requests on.
   * @param allowedAppIds a white list of application IDs that will be accepted for this spout.
   */
  public HttpSpoutCompat(URI serviceUri, String allowedAppIds) {
    this(serviceUri, new SimpleEnqueuer(), allowedAppIds);
  }
  
  
  private static class GetStatusWorkaround extends HttpServletResponseWrapper {
    int resp = HttpServletResponse.SC_OK;
    
    public GetStatusWorkaround(HttpServletResponse wrapped) {
      super(wrapped);
    }

    @Override
    public void setStatus(int sc) {
      super.setStatus(sc);
      resp = sc;
    }

    @Override
    public void setStatus(int sc, String message) {
      super.setStatus(sc, message);
      resp = sc;
    }

    @Override
    public void sendError(int sc) throws IOException {
      super.sendError(sc);
      resp = sc;
    }

    @Override
    public void sendError(int sc, String message) throws IOException {
      super.sendError(sc, message);
      resp = sc;
    }
    
    public int getStatus() {
      return resp;
    }
  }

  public static final String[] SESSION_ENCRYPTION_CIPHERS = new String[] {
    "TLS_RSA_WITH_AES_128_CBC_SHA"
  };
  public static final String[] SESSION_NON_ENCRYPTION_CIPHERS = new String[] {
    "SSL_RSA_WITH_NULL_MD5"
  };
  
  private final URI serviceUri;
  protected final Enqueuer enqueuer;
  private final String allowedAppIds;
  private String registryUri;
  private String registryProxy;
  private long regHbFreq = 30000;
  private int eventQueueSize = 50;
  private boolean useSslEncryption = true;
  
  protected SpoutOutputCollector collector;
  private Server server;
  protected EventQueue queue;
  protected RegistryStub registry;
  protected Map<String,String> headers;
  private String v1RegistryRole;
  protected volatile boolean active = false;
  private CountMetric reject400;
  private CountMetric reject429;
  private CountMetric reject503;
  private CountMetric rejectOther;
  private CountMetric acceptedBatches;
  protected boolean enableAcking = false;
  private Timer timer;

  /**
   * Initialize an HTTP Spout so that it will listen on serviceUri and 
   * accept application package IDs that are present in allowedAppIds.
   * @param serviceUri the port/interface to listen for HTTP requests on.
   * @param enqueuer an object that turns received request bodies into queued events
   * @param allowedAppIds a white list of application IDs that will be accepted for this spout.
   */
  public HttpSpoutCompat(URI serviceUri, Enqueuer enqueuer, String allowedAppIds) {
    this.serviceUri = serviceUri;
    this.enqueuer = enqueuer;
    this.allowedAppIds = allowedAppIds;
  }

  /**
   * Sets the frequency that this Spout will register its port/uri with the service registry
   * @param freq milliseconds between registrations, Minimum allowed is 10 sec, default is 30 sec
   */
  public HttpSpoutCompat setRegHbFreq(long freq) {
    if (freq < 10000) {
      throw new IllegalArgumentException("10 sec HB is the minimum allowed time");
    }
    this.regHbFreq = freq;
    return this;
  }

  /**
   * Sets the number of http events that can be queued up internally before it starts
   * refusing new requests. 
   * @param size number of events that can be queued up. Minimum 1, default 50
   */
  public HttpSpoutCompat setEventQueueSize(int size) {
    if (size < 1) {
      throw new IllegalArgumentException("need to have at least 1 event queued up");
    }
    this.eventQueueSize = size;
    return this;
  }
  
  /**
   * setRegistryUri - set registry URI
   */
  public HttpSpoutCompat setRegistryUri(String registryUri) {
    this.registryUri = registryUri;
    return this;
  }
  
  /**
   * setRegistryProxy - set registry proxy
   */
  public HttpSpoutCompat setRegistryProxy(String registryProxy) {
    this.registryProxy = registryProxy;
    return this;
  }
  
  /**
   * Tell the spout to think about acking and such for each message it 
   * sends so we will know what failed.  NOTE: even if this option is turned
   * on acking for the HTTP request will still be ignored.
   * @param acking if true the spout will try to do acking in each tuple.
   * @return the Spout
   */
  public HttpSpoutCompat setAcking(boolean acking) {
    this.enableAcking = acking;
    return this;
  }

  /**
   * Sets the yca v1 role that the registry should use to obtain its secret.
   * @param ycaV1Role the role for the password
   * @return the spout
   */
  public HttpSpoutCompat setV1RegistryRole(String ycaV1Role) {
    this.v1RegistryRole = ycaV1Role;
    return this;
  }
  
  /**
   * setUseSSLEncryption indicates whether ciphers used should support encryption
   * @param useEncryption boolean whether to use encryption
   * @return the Spout
   */
  public HttpSpoutCompat setUseSSLEncryption(boolean useEncryption) {
    this.useSslEncryption = useEncryption;
    return this;
  }
  
  /**
   * Adds a registry header to a credentials map, using the key prefix
   * that setCredentials picks up. For example
   * HttpSpoutCompat.addCredHeader(entries, "APP_ID", "1234");
   * stores "http.spout.registry.header.APP_ID" = "1234".
   * 
   * @param creds the creds to add the header to.
   * @param key the header key
   * @param value the value of the token
   */
  public static void addCredHeader(Map<String, String> creds, String key, String value) {
    creds.put(REGISTRY_HEADER_KEY+key, value);
  }
  
  @SuppressWarnings("rawtypes")
  @Override
  public void open(final Map conf, final TopologyContext context, SpoutOutputCollector collector)
  {
    try {
      reject400 = new CountMetric();
      reject429 = new CountMetric();
      reject503 = new CountMetric();
      rejectOther = new CountMetric();
      acceptedBatches = new CountMetric();
      context.registerMetric("http_spout_reject400", reject400, 30);
      context.registerMetric("http_spout_reject429", reject429, 30);
      context.registerMetric("http_spout_reject503", reject503, 30);
      context.registerMetric("http_spout_rejectOther", rejectOther, 30);
      context.registerMetric("http_spout_acceptedBatches", acceptedBatches, 30);
      enqueuer.init(conf, context);
      this.collector = collector;

      this.queue = new EventQueue(eventQueueSize, context);

      if(registryUri == null) {
        registryUri = (String)conf.get(Config.REGISTRY_URI);
      }
      if (registryProxy == null) {
        registryProxy = (String)conf.get(Config.REGISTRY_PROXY);
      }
      LOG.info("Creating new registry with headers "+(headers == null ? null : headers.keySet()));
      registry = new RegistryStub(registryUri, registryProxy, headers);
      if(v1RegistryRole != null) {
        registry.setYCAv1Role(v1RegistryRole);
      }
      
      timer = new Timer(true);
      tryBind(conf, context);
    } catch (Exception e) {
      if(e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      throw new RuntimeException("Fail to initialize HttpSpout", e);
    }
    LOG.info("HttpSpout has been initialized");
  }

  @SuppressWarnings("rawtypes")
  private void tryBind(final Map conf, final TopologyContext context) throws Exception {
    try {
      server = JettyServer.NewServer(conf, 
          registry, 
          serviceUri, 
          this, 
          allowedAppIds, 
          useSslEncryption ? SESSION_ENCRYPTION_CIPHERS : SESSION_NON_ENCRYPTION_CIPHERS, 
              null);
      
      // Register server url into registry proxy
      String serviceID = Util.ServiceURItoID(this.serviceUri);
      int taskId = context == null ? 0 : context.getThisTaskId();
      String serverID = "httpspout-" + taskId;
      try {
        registry.addServer(serviceID, serverID, getPort());
      } catch(IOException e) {
        throw new RuntimeException("Fail to add spout with service registry", e);
      }
      //Setup to renew with registry periodically
      RegistryRenewalTask task = new RegistryRenewalTask(
          registry, serviceID, serverID, getPort());
      timer.scheduleAtFixedRate(task, this.regHbFreq, 
          this.regHbFreq);
    } catch (BindException be) {
      LOG.warn("Spout failed to bind to the assigned port, spout is not going to receive any events until bind succeeds.  Will retry periodically",be);
      timer.schedule(new TimerTask() { 
        public void run() {
          try {
            tryBind(conf, context);
          } catch (Exception ex) {
            LOG.error("Got fatal exception trying to bind, no events will be received from now on", ex);
          }
        }
      },1000);
    }
  }
  
  public int getPort() throws Exception {
    return server == null ? -1: server.getURI().getPort();
  }

  @Override
  public void close()
  {
    try {
      if(timer != null) {
        timer.cancel(); 
      }
      if(server != null) {
        server.stop();
      }
    } catch (Exception ex) {
      LOG.warn("Error stopping server", ex);
    }
  }

  @Override
  public void fail(Object key) {
    // no-op
  }

  @Override
  public void ack(Object msgId) {
    // no-op
  }

  @Override
  public void activate() {
   active = true;
  }

  @Override
  public void deactivate() {
    active = false;
  }
  
  @Override
  public void nextTuple() {
   Object event = queue.poll();
   if(event != null) {
     if(enableAcking) {
       collector.emit(new Values(event),"TODO-REAL-ID");
     } else {
       collector.emit(new Values(event));
     }
   }
  }

  @Override
  public void declareOutputFields(OutputFieldsDeclarer declarer)
  {
   declarer.declare(new Fields("event"));
  }

  @Override
  public Map<String, Object> getComponentConfiguration()
  {
    return null;
  }
  
  private static class RegistryRenewalTask extends TimerTask {
    RegistryStub registry;
    String serviceID;
    String serverID;
    int port;
    RegistryRenewalTask(RegistryStub registry, String serviceID, String serverID,
        int port) {
      this.registry = registry;
      this.serviceID = serviceID;
      this.serverID = serverID;
      this.port = port;
    }
    @Override
    public void run() {
      try {
        registry.addServer(serviceID, serverID, port);
      } catch(Exception ex) {
        LOG.warn("Failed to renew server with service registry for "+serviceID+" "+serverID, ex);
      }
    }
  }
  
  protected void doPut(HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {
    doPost(request, response);
  }
  
  private void updateBatchMetrics(GetStatusWorkaround response) {
    switch(response.getStatus()) {
    case HttpServletResponse.SC_OK:
      acceptedBatches.incr();
      return;
    case HttpServletResponse.SC_BAD_REQUEST:
      reject400.incr();
      return;
    case 429: //No constant for this one hard coding it
      reject429.incr();
      return;
    case HttpServletResponse.SC_SERVICE_UNAVAILABLE:
      reject503.incr();
      return;
    default:
      rejectOther.incr();
      return;
    }
  }


  /**
   * Reads the body of an HTTP post and hands it to the enqueuer.
   */
  protected void doPost(HttpServletRequest request,
      HttpServletResponse response) throws IOException
  {
    LOG.info("REQUEST: " + request);
    GetStatusWorkaround resp = new GetStatusWorkaround(response);
    try {
      if(!active) {
        resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return;
      }
      int len = request.getContentLength();
      if(len <= 0) {
        LOG.warn("Content length too small for us to process.");
        resp.setStatus(HttpServletResponse.SC_LENGTH_REQUIRED);
        return;
      }
      // The buffer grows as the data arrives, never past the declared length
      ByteBuffer buf = ByteBuffer.allocate(Math.min(len, 64 * 1024));
      ServletInputStream inputStream = request.getInputStream();
      int totalRead = 0;
      int got = 0;
      while (totalRead < len && (got = inputStream.read(buf.array(), totalRead, buf.capacity() - totalRead)) >= 0) {
        totalRead += got;
        if (totalRead == buf.capacity() && totalRead < len) {
          buf = ByteBuffer.wrap(Arrays.copyOf(buf.array(), (int) Math.min(len, 2L * totalRead)));
        }
      }

      if (totalRead != len) {
        LOG.warn("Content length did not match the amount of data read expected " + len + " got " + totalRead);
        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      enqueuer.enqueue(buf, queue, request, resp);
    } catch (IOException | RuntimeException e) {
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      throw e;
    } finally {
      updateBatchMetrics(resp);
    }
  }

  protected void doGet(HttpServletRequest request, 
      HttpServletResponse response) {
    LOG.info("REQUEST: " + request);
    GetStatusWorkaround resp = new GetStatusWorkaround(response);
    try {
      if(!active) {
        resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return;
      }
      String data = request.getParameter("data");
      ByteBuffer buf = null;
      if (data != null) {
        buf = ByteBuffer.wrap(data.getBytes());
      }
      enqueuer.enqueue(buf, queue, request, resp);
    } catch (RuntimeException e) {
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      throw e;
    } finally {
      updateBatchMetrics(resp);
    }
  }
}
