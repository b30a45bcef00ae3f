/*
 * Jetty SSL context factory whose key store comes from this service's registry entry when that
 * entry publishes a base64 PKCS12 blob. Otherwise it comes from the file named by the
 * javax.net.ssl.keyStore system property. The constructor's password is applied to the key
 * manager, key store and trust store, and is replaced by the registry's password whenever an entry
 * is found.
 */
package com.yahoo.spout.http;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.codehaus.jackson.JsonNode;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SpoutSslContextFactory extends SslContextFactory {
	static final Logger LOG = LoggerFactory.getLogger(SpoutSslContextFactory.class);

	/**
	 * Holds the last value given to setPassword, null included; loadStore opens the key store file
	 * with it.
	 */
	String ssl_password;
	RegistryStub registry;
	String serviceID;

	SpoutSslContextFactory(Map conf, RegistryStub registry,
			String serviceID, String[] ciphers, String password) {
		this.registry = registry;
		this.serviceID = serviceID;
		setKeyStorePath("keystore");
		setPassword(password);

		// Restricts connections to TLS 1.0 through 1.2 and the given ciphers, with renegotiation
		// refused.
		setIncludeProtocols("TLSv1.2", "TLSv1.1", "TLSv1");
		setIncludeCipherSuites(ciphers);
		setRenegotiationAllowed(false);
	}

	private void setPassword(String password) {
		this.ssl_password = password;
		// A null password is recorded, but the Jetty passwords keep their earlier values.
		if( password == null )
			return;
		setKeyManagerPassword(password);
		setKeyStorePassword(password);
		setTrustStorePassword(password);
	}

	@Override
	protected KeyStore loadTrustStore() throws Exception {
		return null;
	}

	@SuppressWarnings("restriction")
	@Override
	protected KeyStore loadKeyStore() throws Exception {
		JsonNode root = null;
		if (registry != null) {
			root = registry.getVirtualHost(serviceID);
		}
		// root is null with no registry, no base URL, or a 404 for the service.
		if (root != null) {
			JsonNode ssl = Util.getNode(root, false, "virtualHost", "securityData", "SelfSignedSSL");
			String password = Util.getString(ssl, false, "password");
			// Overrides the constructor password even when the entry has none. In that case
			// ssl_password becomes null, and the fallback below switches to the system property
			// password.
			setPassword(password);
			Util.getString(ssl, false, "alias");
			String pkcs12 = Util.getString(ssl, false, "pkcs12");

			// Prefer the key material published by the service registry
			if( pkcs12 != null ) {
				LOG.info("TrustStore loaded per service registry");
				KeyStore store = KeyStore.getInstance("PKCS12");
				ByteArrayInputStream in = new ByteArrayInputStream(
						DatatypeConverter.parseBase64Binary(pkcs12));
				store.load(in, password.toCharArray());
				return store;
			}
		}

		// Fallback path: the system property password is used only when no password is held.
		String keystore_path = System.getProperty("javax.net.ssl.keyStore");
		if (ssl_password == null)
			setPassword(System.getProperty("javax.net.ssl.keyStorePassword"));
		KeyStore store = loadStore(keystore_path);
		LOG.info("KeyStore loaded: " + keystore_path);
		return store;
	}

	private KeyStore loadStore(final String store_path) throws Exception {
		// Without registry key material and without the property, loading the key store fails
		// here.
		if( store_path == null ) 
			throw new Exception("No trust store available");
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream fis = null;
		try {
			if (store_path != null)
				fis = new FileInputStream(store_path);
			else
				fis = null;
			store.load(fis, ssl_password == null ? null : ssl_password.toCharArray());
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		return store;
	}
}
