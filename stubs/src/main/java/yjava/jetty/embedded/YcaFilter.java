/*
 * Small working replacement for the app-certificate filter of the embedded-Jetty filter library:
 * lets through a request whose Yahoo-App-Auth certificate names an allowed app ID, else 403.
 */
package yjava.jetty.embedded;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import yjava.security.yca.CertDatabase;

public class YcaFilter implements Filter {
  public static final String ALLOWED_APP_IDS = "allowedAppIds";
  private Set<String> allowed;

  @Override
  public void init(FilterConfig config) {
    allowed = new HashSet<String>(Arrays.asList(config.getInitParameter(ALLOWED_APP_IDS).split(",")));
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    String appId = CertDatabase.appIdOf(((HttpServletRequest) request).getHeader("Yahoo-App-Auth"));
    if (appId != null && allowed.contains(appId)) {
      chain.doFilter(request, response);
    } else {
      ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }

  @Override
  public void destroy() {
  }
}
