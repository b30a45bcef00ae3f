package com.yahoo.spout.http;

import backtype.storm.ICredentialsListener;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSpout extends HttpSpoutCompat implements ICredentialsListener
{
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(HttpSpout.class);
  
  /**
   * Initialize an HTTP Spout so that it will listen on serviceUri and 
   * accept application package IDs that are present in allowedAppIds.
   * @param serviceUri the port/interface to listen for HTTP requests on.
   * @param allowedAppIds a white list of application IDs that will be accepted for this spout.
   */
  public HttpSpout(URI serviceUri, String allowedAppIds) {
    super(serviceUri, allowedAppIds);
  }

  /**
   * Initialize an HTTP Spout so that it will listen on serviceUri and 
   * accept application package IDs that are present in allowedAppIds.
   * @param serviceUri the port/interface to listen for HTTP requests on.
   * @param enqueuer an object that turns received request bodies into queued events
   * @param allowedAppIds a white list of application IDs that will be accepted for this spout.
   */
  public HttpSpout(URI serviceUri, Enqueuer enqueuer, String allowedAppIds) {
    super(serviceUri, enqueuer, allowedAppIds);
  }


  /**
   * Sets the frequency that this Spout will register its port/uri with the service registry
   * @param freq milliseconds between registrations, Minimum allowed is 10 sec, default is 30 sec
   */
  @Override
  public HttpSpout setRegHbFreq(long freq) {
    return (HttpSpout) super.setRegHbFreq(freq);
  }

  /**
   * Sets the number of http events that can be queued up internally before it starts
   * refusing new requests. 
   * @param size number of events that can be queued up. Minimum 1, default 50
   */
  @Override
  public HttpSpout setEventQueueSize(int size) {
    return (HttpSpout) super.setEventQueueSize(size);
  }
  
  /**
   * setRegistryUri - Sets registry URI
   */
  @Override
  public HttpSpout setRegistryUri(String registryUri) {
    return (HttpSpout) super.setRegistryUri(registryUri);
  }
  
  /**
   * setRegistryProxy - Sets registry proxy
   */
  @Override
  public HttpSpout setRegistryProxy(String registryProxy) {
    return (HttpSpout) super.setRegistryProxy(registryProxy);
  }

  /**
   * setV1RegistryRole - set yca v1 role to provide secret
   */
  @Override
  public HttpSpout setV1RegistryRole(String ycaV1Role) {
    return (HttpSpout) super.setV1RegistryRole(ycaV1Role);
  }
  
  /**
   * setUseSSLEncryption indicates whether ciphers used should support encryption
   * @param useEncryption boolean whether to use encryption
   * @return the Spout
   */
  @Override
  public HttpSpout setUseSSLEncryption(boolean useEncryption) {
    return (HttpSpout)super.setUseSSLEncryption(useEncryption);
  }
  
  /**
   * Tell the spout to think about acking and such for each message it 
   * sends so we will know what failed.  NOTE: even if this option is turned
   * on acking for the HTTP request will still be ignored.
   * @param acking if true the spout will try to do acking in each tuple.
   * @return the Spout
   */
  @Override
  public HttpSpout setAcking(boolean acking) {
    return (HttpSpout)super.setAcking(acking);
  }
  

  @Override
  public void setCredentials(Map<String, String> creds) {
    LOG.info("new credentials were set.");
    headers = new HashMap<String,String>();
    if(creds != null) {
    for(Map.Entry<String, String> entry: creds.entrySet()) {
      if(entry.getKey().startsWith(REGISTRY_HEADER_KEY)) {
        LOG.info("Adding registry header "+entry.getKey());
        headers.put(entry.getKey().substring(REGISTRY_HEADER_KEY.length()), entry.getValue());
      }
      
    }
    }
    if(registry != null) {
      LOG.info("Updating registry headers");
      registry.updateHeaders(headers);
    }
    
  }
}
