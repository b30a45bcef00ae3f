/*
 * Client for an HTTP registry service that registers virtual hosts and their servers and reads
 * them back. The constructor builds and starts a Jetty HttpClient, optionally through a proxy.
 * Each request method joins urlBase with a resource path, adds the shared headers through
 * addHeadersToReq, sends synchronously and maps the status code to a return value or an
 * IOException. A null or empty base URL turns every call into a no-op. After stop() the client is
 * cleared, so it must be the last call.
 */
package com.yahoo.spout.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.ProxyConfiguration;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import yjava.security.yca.YCAException;

public class RegistryStub {
	static final Logger LOG = LoggerFactory.getLogger(RegistryStub.class);
	
	/**
	 * Joined to resource paths with no separator, so it needs a trailing slash: a base ending in
	 * "/reg/" gives "/reg/virtualHost".
	 */
	private String urlBase;
	private HttpClient client;
	/**
	 * Sent on every request and replaced as a whole by the constructor or updateHeaders; null
	 * means no extra headers.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * When set, each request also gets an auth header fetched for this role.
	 */
	private String v1Role = null;
	
	/**
	 * Only the host and port of the proxy URI are used. The client starts here, so the stub is
	 * ready once construction returns, and a start failure surfaces as an IOException.
	 */
	public RegistryStub(String url, String proxy, Map<String, String> headers) throws IOException {
		this.headers = headers;
		urlBase = url;
		client = new HttpClient();
		
		if(proxy != null && !proxy.isEmpty()) {
			try {
				URI proxyUri = new URI(proxy);
				client.setProxyConfiguration(new ProxyConfiguration(proxyUri.getHost(), proxyUri.getPort()));
			} catch(URISyntaxException ue) {
				throw new IllegalArgumentException(proxy + " is not formatted correctly, should be a URI", ue);
			}
		}
		try {
			client.start();
		} catch (Exception e) {
			throw new IOException("Could not start http client", e);
		}
	}

	public void setYCAv1Role(String role) {
		v1Role = role;
	}
	
	public void updateHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * The certificate is fetched again for every request. If fetching fails, only a warning is
	 * logged and the request goes out without that header.
	 */
	private void addHeadersToReq(Request req) {
		if(headers != null) {
			for(Map.Entry<String,String> entry : headers.entrySet()) {
				req.header(entry.getKey(), entry.getValue());
			}
		}
		if(v1Role != null) {
			try {
				req.header("Yahoo-App-Auth", Util.getYcaV1Cert(v1Role));
			} catch(YCAException ye) {
				LOG.warn("Error trying to get YCAv1 Cert for " + v1Role, ye);
			}
		}
	}
	
	public String getBaseUrl() {
		return urlBase;
	}
	
	public void stop() throws IOException {
		try {
			client.stop();
		} catch (Exception e) {
			throw new IOException("Could not stop http client", e);
		}
		client = null;
	}
	
	/**
	 * Posts {"virtualHost":{"name":serviceID}}. With use_https it also adds the owners and a
	 * SelfSignedSSL block whose alias is the service ID and whose dname starts with "CN=" plus the
	 * service ID. Only 204 counts as success.
	 */
	public void addVirtualHost(String serviceID, String[] owners, boolean use_https) throws IOException {
		LOG.info("add service: " + serviceID);
		// With no base URL the registry is treated as disabled and the call returns silently.
		if (urlBase == null || urlBase.isEmpty())
			return;
		final String url = urlBase + "virtualHost";

		final ObjectNode root = Util.mkNode();
		final ObjectNode vh = root.putObject("virtualHost");
		vh.put("name", serviceID);

		if (use_https) {
			// Owners are required only when https is requested.
			if (owners == null || owners.length == 0) {
				throw new IllegalArgumentException("Owner must be supplied if https is requested");
			}
			final ArrayNode on = vh.putArray("owner");
			for (String owner : owners) {
				on.add(owner);
			}
			final ObjectNode ssl = vh.putObject("securityData").putObject("SelfSignedSSL");
			ssl.put("alias", serviceID);
			ssl.put("dname", "CN=" + serviceID + ",  OU=Unknown, O=storm");
		}
		
		Request req = client.POST(url).content(new BytesContentProvider(Util.toBytes(root)), "application/json");
		addHeadersToReq(req);
		ContentResponse resp = null;
		try {
			resp = req.send();
		} catch(Exception e) {
			throw new IOException("Error while sending request", e);
		}
		
		// Any other status, 200 included, is an error that carries the response body.
		if (resp.getStatus() != HttpStatus.NO_CONTENT_204) {
			LOG.warn("Registry resp status (addVirtualHost):" + resp.getStatus());
			throw new IOException("Error while adding virtual host " + new String(resp.getContent(), "UTF-8"));
		}
	}
	
	/**
	 * Returns the parsed JSON of the entry, null on 404 or when no base URL is set, and throws on
	 * any other non-200 status.
	 */
	public JsonNode getVirtualHost(final String serviceID) throws IOException {
		LOG.info("get VH: " + serviceID);
		if (urlBase == null || urlBase.isEmpty())
			return null;

		// The ID is form-encoded so it cannot change the path; for example "a b" becomes "a+b".
		final String encodedServID = URLEncoder.encode(serviceID, "UTF-8");
		final String url = urlBase + "virtualHost/" + encodedServID;
		
		Request req = client.newRequest(url);
		addHeadersToReq(req);
		ContentResponse resp = null;
		try {
			resp = req.send();
		} catch(Exception e) {
			throw new IOException("Error while sending request", e);
		}
		if (resp.getStatus() == HttpStatus.NOT_FOUND_404)
			return null;
		if (resp.getStatus() != HttpStatus.OK_200) {
			LOG.warn("Registry resp status (getHost):" + resp.getStatus());
			throw new IOException("Error while getting host " + resp.getContentAsString());
		}
		return Util.parseJson(new String(resp.getContent(), "UTF-8"));
	}

	/**
	 * PUTs this machine's host name and the given port. The server ID appears only in the path.
	 */
	public void addServer (final String serviceID, final String serverID, final int port) throws IOException {
		LOG.info("add " + serverID + ":" + port +" into service " + serviceID);
		if (urlBase == null || urlBase.isEmpty())
			return;
		
		final String encodedServiceID = URLEncoder.encode(serviceID, "UTF-8");
		final String encodedServerID = URLEncoder.encode(serverID, "UTF-8");
		// Can throw UnknownHostException, which is an IOException, before any request is sent.
		final String localHostName = InetAddress.getLocalHost().getHostName();
		final String url = urlBase  + "virtualHost/" + encodedServiceID + "/server/" + encodedServerID;
		
		final ObjectNode root = Util.mkNode();
		final ObjectNode server = root.putObject("server");
		server.put("host", localHostName);
		server.put("port", port);
		
		Request req = client.newRequest(url).method(HttpMethod.PUT).content(new BytesContentProvider(Util.toBytes(root)), "application/json");
		addHeadersToReq(req);
		ContentResponse resp = null;
		try {
			resp = req.send();
		} catch(Exception e) {
			throw new IOException("Error while sending request", e);
		}
		
		if (resp.getStatus() != HttpStatus.NO_CONTENT_204) {
			LOG.warn("Registry resp status (addServer):" + resp.getStatus());
			throw new IOException("Error while adding server " + new String(resp.getContent(),"UTF-8") );
		}
	}
	
	/**
	 * Builds one URI per registered server from its host, taking the scheme and port from
	 * serviceURI, so any stored port is not used. For example, scheme https and port 4443 with
	 * host h1 give the URI https, h1, 4443.
	 */
	public List<URI> getServers(String serviceID, URI serviceURI) throws IOException {
		ArrayList<URI> uris = new ArrayList<URI>();
		if (urlBase == null || urlBase.isEmpty())
			return uris;
		
		final String encodedServID = URLEncoder.encode(serviceID, "UTF-8");
		final String url = urlBase + "virtualHost/" + encodedServID + "/server";
		
		Request req = client.newRequest(url);
		addHeadersToReq(req);
		ContentResponse resp = null;
		try {
			resp = req.send();
		} catch(Exception e) {
			throw new IOException("Error while sending request", e);
		}
		// An unknown service yields an empty list rather than an error.
		if (resp.getStatus() == HttpStatus.NOT_FOUND_404)
			return uris;
		if (resp.getStatus() != HttpStatus.OK_200) {
			LOG.warn("Registry resp status (getServer):" + resp.getStatus());
			throw new IOException("Error while getting host " + resp.getContentAsString());
		}
		JsonNode node = Util.parseJson(new String(resp.getContent(), "UTF-8"));
		JsonNode servers = Util.getNode(node, false, "server");
		for (JsonNode s : servers) {
			try {
				URI found = new URI(serviceURI.getScheme(), null, 
						Util.getString(s, false, "host"), 
						serviceURI.getPort(), null, null, null);
				uris.add(found);
			} catch (URISyntaxException ue) {
				LOG.warn("Error trying to parse server URI", ue);
			}
		}
		return uris;
	}
	
}
