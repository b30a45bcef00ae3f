/*
 * Stand-in for the app-certificate (YCA) service's client library, which no
 * registry serves: the error raised when no certificate can be had for a role.
 */
package yjava.security.yca;

public class YCAException extends Exception {
  private static final long serialVersionUID = 1L;

  public YCAException(String message) {
    super(message);
  }
}
