/*
 * Plain stand-in for the app-certificate (YCA) service, which cannot be had here.
 * The certificate for a role is a token that names the role; appIdOf reads it back.
 * It proves nothing: any caller can get a certificate for any role.
 */
package yjava.security.yca;

public class CertDatabase {
  private static final String V1 = "yca-v1;appid=";
  private static final String V2 = "yca-v2;appid=";

  /** The v1 certificate for an app role. */
  public String getCert(String role) throws YCAException {
    if (role == null || role.isEmpty()) {
      throw new YCAException("No YCA certificate for an empty role");
    }
    return V1 + role;
  }

  /** The v2 certificate for an app role, asked for through a proxy role, based on a v1 certificate or none. */
  public String getV2Cert(String role, String proxyRole, String v1Cert) throws YCAException {
    if (role == null || role.isEmpty()) {
      throw new YCAException("No YCA v2 certificate for an empty role");
    }
    String cert = V2 + role;
    if (proxyRole != null) {
      cert += ";proxy=" + proxyRole;
    }
    if (v1Cert != null) {
      cert += ";base=" + appIdOf(v1Cert);
    }
    return cert;
  }

  /** The app ID a certificate names, or null when it is not one. */
  public static String appIdOf(String cert) {
    if (cert == null || !(cert.startsWith(V1) || cert.startsWith(V2))) {
      return null;
    }
    String rest = cert.substring(V1.length());
    int end = rest.indexOf(';');
    return end < 0 ? rest : rest.substring(0, end);
  }
}
