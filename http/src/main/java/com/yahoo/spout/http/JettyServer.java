/*
 * Builds and starts an embedded Jetty server that sends every path to one servlet and listens on
 * the service URI's port. Filters built from the allowed app IDs are added when that list is
 * non-empty. The URI scheme picks the connector: plain HTTP, or TLS whose context comes from
 * SpoutSslContextFactory. Any other scheme throws before the server starts.
 */
package com.yahoo.spout.http;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import yjava.jetty.embedded.DefaultFilters;
import yjava.jetty.embedded.DefaultFiltersConfigurator;

public class JettyServer {
    static final Logger LOG = LoggerFactory.getLogger(JettyServer.class);
    /**
     * NewServer creates a new http instances and starts it
     * @param conf topology configuration of the instance
     * @param serviceURI service URI of the server
     * @param servlet which servlet to use
     * @return a new Http server instance 
     * @throws Exception
     */
    public static Server NewServer(@SuppressWarnings("rawtypes") Map conf, RegistryStub registry,
            URI serviceURI, HttpServlet servlet, String allowedAppIDs, String[] ciphers, String password)
            throws Exception {
        // A null or empty ID string skips the filter setup below.
        boolean useFilters = !(allowedAppIDs == null || allowedAppIDs.isEmpty());

        // Extract scheme, service id and port from URL
        String scheme = serviceURI.getScheme();
        String serviceID = Util.ServiceURItoID(serviceURI);
        // URI.getPort is -1 when the URI has no port, and that value goes to the connector as is.
        int port = serviceURI.getPort();

        // Create server
        Server server = new Server();
        server.addBean(new ScheduledExecutorScheduler());
        server.setDumpAfterStart(false);
        server.setDumpBeforeStop(false);
        server.setStopAtShutdown(true);

        // Add servlet to server
        ServletHandler servletHandler = new ServletHandler();
        servletHandler.addServletWithMapping(new ServletHolder(servlet), "/*");
        server.setHandler(servletHandler);
        Map<String, String> configurationMap = new HashMap<String, String>();
        if(useFilters) {
          // Add app signature filter
          DefaultFilters.getDefaultFiltersConfigurationMap();
          
          // The map is filled only here, so it stays empty when filters are off.
          configurationMap.putAll(DefaultFiltersConfigurator
                  .getDefaultYcaFilterConfiguration(allowedAppIDs, ""));
          // Filter definitions are read back from the map by the two key prefixes and attached to
          // the same handler, so they run before the servlet.
          DefaultFiltersConfigurator.setupFilterFromMap(configurationMap,
                  "yjava.jetty.embedded.filters.filter.",
                  "yjava.jetty.embedded.filters.mappings.", servletHandler);
        }
        // Configure connectors
        HttpConfiguration http_config = new HttpConfiguration();
        http_config.setSendServerVersion(true); // Send Server header
        // The comparison is case-sensitive, so "HTTP" reaches the exception branch, and a URI with
        // no scheme gives a NullPointerException here.
        if (scheme.equals("http")) {
          ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(http_config));
          http.setPort(port);
          server.addConnector(http);
        } else if (scheme.equals("https")) {
          LOG.info("Set up HTTPS server");

          // set https config
          http_config.setSecureScheme("https");
          // Marks requests as secure and exposes TLS session details to the servlet and filters.
          http_config.addCustomizer(new SecureRequestCustomizer());
          
          // TLS is negotiated first and then handed to the HTTP/1.1 factory. The SSL context uses
          // the registry, service ID, ciphers and password; the spout passes a null password.
          ServerConnector sslConnector = new ServerConnector(server, 
              new SslConnectionFactory(new SpoutSslContextFactory(conf, 
                  registry, serviceID, ciphers, password), "http/1.1"),
                  new HttpConnectionFactory(http_config));
          sslConnector.setPort(port);
          server.addConnector(sslConnector);
        } else {
          throw new IllegalArgumentException("Scheme " + scheme + " is not supported by this server");
        }
        // start opens the listening socket, so a port conflict fails here rather than during
        // connector setup.
        server.start();
        return server;
      }
}
