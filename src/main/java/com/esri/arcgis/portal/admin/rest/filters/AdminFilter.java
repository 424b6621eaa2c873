/*
 * Wraps each incoming HTTP request so that its URL, URI, context path, host and port are rebuilt
 * from a configured gateway URL or, lacking one, from request headers and the request itself. It
 * redirects by string substitution when the scheme differs from a configured value and the path
 * lacks a marker; otherwise it passes the wrapped request down the chain. init reads the gateway
 * URL once. Every request then builds its own wrapper, and the finally block clears the user name
 * in UserContext. Literal strings come from two tables filled at class load by a character-wise
 * XOR.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AdminFilter implements Filter {

  /**
   * Set only in init and read by every request afterwards; stays null if the site was not
   * initialized, the properties were null or init failed, so each wrapper then derives its base
   * URL from the request.
   */
  private String gatewayUrl = null;

  /**
   * Default constructor.
   */
  public AdminFilter() { }

  /**
   * @see Filter#destroy()
   */
  @Override
  public void destroy() { }

  /**
   * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
   */
  @Override
  public void doFilter(ServletRequest request,
                       ServletResponse response,
                       FilterChain chain) throws IOException, ServletException {

    // The finally block clears the user context on every exit path, including redirects and
    // exceptions from the chain; its own exceptions are swallowed so they cannot mask the original
    // one.
    try {

      String pathMarker = strings[4];

      //  wrap the request so the user ends up at the right location
      PortalRequestWrapper contextRequest = new PortalRequestWrapper((HttpServletRequest) request, gatewayUrl);

      // get the redirect URL
      HttpServletResponse contextResponse = (HttpServletResponse) response;

      // Built from the wrapper's rewritten URL, so a redirect points at the externally visible
      // address rather than the container's own.
      String redirectURL = contextRequest.getRequestURL().toString();
      if (contextRequest.getQueryString() != null) {
        redirectURL += "" + contextRequest.getQueryString();
      }

      // Stays false for a null path; the path is the decoded URI with the context path removed.
      boolean pathMatches = false;
      String path = contextRequest.path;
      if (path != null && path.contains(pathMarker)) {
        pathMatches = true;
      }

      // redirect unless the scheme matches or the path contains the marker
      if (! (contextRequest.getScheme().equalsIgnoreCase(strings[5]) || pathMatches) ) {

        // This is the wrapper's override, the port parsed from the base URL (80 if none was
        // parsed), not the connector port; any other port skips the redirect and reaches the
        // chain.
        if (contextRequest.getServerPort() == 80) {
          // String.replace substitutes every occurrence, not only the first.
          String newURL = redirectURL.replace(strings[2], strings[3]);
          contextResponse.sendRedirect(newURL);
          // Returning skips the chain entirely; the finally block still runs.
          return;

        } else if (contextRequest.getServerPort() == 7080) {
          // Both replacements apply in order, the second working on the result of the first.
          String newURL = redirectURL.replace(strings[7], strings[8]);
          newURL = newURL.replace(strings[1], strings[6]);
          contextResponse.sendRedirect(newURL);
          return;
        }
      }

      // Downstream code receives the wrapper, so its URL, URI and host queries see the rewritten
      // values.
      chain.doFilter(contextRequest, contextResponse);


    } finally {
      try {
        // clear the user context
        UserContext.setUserName("");

      } catch(Exception e) { }
    }

  }

  /**
   * Reads a URL from the system properties.
   *
   * @return the URL, or null if the property is not set.
   */
  private String readUrlProperty() {
    String url = null;
    // Unlike init, there is no site-initialized check here and no catch, so failures propagate
    // through buildBaseUrl to the wrapper constructor and doFilter.
    SystemManager sysMgr = SiteManager.getInstance().getSystemManager();

    if (sysMgr.getSystemProperties().has(strings[10]))
      url = sysMgr.getSystemProperties().getString(strings[9]);

    return url;
  }

  /**
   * @see Filter#init(FilterConfig)
   */
  @Override
  public void init(FilterConfig fConfig) throws ServletException {
    // Any exception is swallowed, leaving gatewayUrl null for the filter's lifetime, since the
    // container calls init only once.
    try {
      SiteManager manager = SiteManager.getInstance();
      if (manager.isSiteInitialized()) {
        SystemManager sysMgr = manager.getSystemManager();
        SystemProperties sysProps = sysMgr.getSystemProperties();
        if (sysProps != null)
          gatewayUrl = sysProps.getString(strings[0]);
      }
    } catch (Exception e) { }

  }

  // Wrapper that rewrites the URL, URI, context path, host and port of a request
  public class PortalRequestWrapper extends HttpServletRequestWrapper {

    /**
     * All fields are fixed in the constructor; host stays null and serverPort stays 80 when
     * parseHostAndPath returns before setting them.
     */
    String baseUrl = null;
    String requestUrl = null;
    String requestUri = null;
    String basePath = null;
    String prefix = null;
    String contextPath = null;
    String path = null;
    int serverPort = 80;
    String host = null;
    String gatewayUrl = null;

    public PortalRequestWrapper(HttpServletRequest request, String gatewayURL)
    {
      super(request);
      // get the base URL from gatewayURL, or from the request if there is none
      gatewayUrl = gatewayURL;
      // A null or empty gateway URL falls back to headers and the request; a marker at index 0 or
      // absent keeps the gateway URL verbatim.
      if (gatewayURL == null || gatewayURL.isEmpty()) {
        baseUrl = buildBaseUrl(request);
      } else {
        int indx = gatewayURL.indexOf(wrapperStrings[34]);
        if (indx > 0) {
          // Example: a marker at index 5 yields the request scheme, wrapperStrings[32], then the
          // gateway URL from index 8 onward.
          baseUrl = request.getScheme() + wrapperStrings[32] + gatewayURL.substring(indx + 3);
        } else {
          baseUrl = gatewayURL;
        }
      }

      // Sets host and serverPort as side effects, so it must run before any getter is used.
      basePath = parseHostAndPath(baseUrl);
      basePath = basePath != null ? basePath : "";
      prefix = baseUrl + "" + wrapperStrings[35];

      try {

        // replace removes every occurrence of the original context path, not only a leading one;
        // an unsupported charset aborts the request as an unchecked exception.
        path = URLDecoder.decode(request.getRequestURI(), wrapperStrings[36]).replace(request.getContextPath(), "");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }

      requestUrl = prefix + path;
      // drop a trailing separator
      if (requestUrl.lastIndexOf("") == requestUrl.length() - 1) {
        requestUrl = requestUrl.substring(0, requestUrl.lastIndexOf(""));
      }

      // An empty base path gives an empty context path, so the URI is the path alone.
      if (basePath == null || basePath.isEmpty()) {
        contextPath = "";
      } else {
        contextPath = "" + basePath + "" + wrapperStrings[33];
      }

      requestUri = contextPath + path;

    }

    @Override
    public String getContextPath() {
      return this.contextPath;
    }

    @Override
    public StringBuffer getRequestURL() {
      // A new buffer each call keeps callers' appends from changing the stored URL.
      return new StringBuffer(this.requestUrl);
    }

    @Override
    public int getServerPort() {
      return this.serverPort;
    }

    /**
     * Returns the host parsed from the base URL, the same value as getServerName, not a client
     * address.
     */
    public String getRemoteHost() {
      return this.host;
    }

    @Override
    public String getRequestURI() {
      return this.requestUri;
    }

    @Override
    public String getServerName() {
      return this.host;
    }

    /**
     * Parses the host and port information from the base URL.
     * If the URL contains a port it will be excluded from the path.
     *
     * @return Path part of the base URL.
     */
    private String parseHostAndPath(String url)
    {
      // Example: marker at index 4, so the host starts at 6 and ends at the next '/'; without the
      // marker or that slash it returns null and host and port keep their defaults.
      int _pIdx = -1;
      int _pIdx2 = -1;

      _pIdx = url.indexOf(wrapperStrings[1]);
      if (_pIdx == -1) {
        return null;
      }

      _pIdx2 = url.indexOf('/', _pIdx + 2);
      if (_pIdx2 == -1) {
        return null;
      }

      String _host = url.substring(_pIdx + 2, _pIdx2);
      if (_host.contains("")) {
        String[] bits = _host.split("");
        this.host = bits[0];
        this.serverPort = Integer.parseInt(bits[1]);
      } else {
        this.host = _host;
        // Without an explicit port, 443 is chosen when the URL starts with wrapperStrings[0],
        // otherwise 80.
        if (url.startsWith(wrapperStrings[0])) {
          this.serverPort = 443;
        } else {
          this.serverPort = 80;
        }
      }

      // the path runs up to the next '/' or the end of the URL
      _pIdx = _pIdx2 + 1;

      // Only the first segment after the host is returned: with the host slash at 20 and the next
      // at 28, characters 21 to 27.
      _pIdx2 = url.indexOf('/', _pIdx);
      if (_pIdx2 == -1) {
        _pIdx2 = url.length();
      }
      return url.substring(_pIdx, _pIdx2);
    }

    /**
     * Constructs the base URL from the request headers or from the values read
     * from the request object.
     *
     * @param req HTTP servlet request.
     * @return Base URL that needs to be used by the filters.
     */
    private String buildBaseUrl(HttpServletRequest req) {
      // An empty string marks "not yet built"; the fallback below runs only while it is still
      // empty.
      String _baseUrl = "";

      boolean firstHeaderExists = req.getHeader(wrapperStrings[11]) != null;
      boolean secondHeaderExists = req.getHeader(wrapperStrings[10]) != null;

      if (firstHeaderExists) {

        String headerValue = req.getHeader(wrapperStrings[28]);
        if ((headerValue != null) && (headerValue.length() > 0)) {
          if (headerValue.indexOf("") > 0) {
            String[] tokens = headerValue.split("");
            headerValue = tokens[0].trim();
          }

          // replace the server part of the request URL with the header value
          String serverName = req.getServerName();
          // Pattern.quote makes regex characters in the server name literal, and quoteReplacement
          // likewise treats '$' and '\' in the header value literally.
          String quotedName = Pattern.quote(serverName);
          String pattern = wrapperStrings[26] + quotedName + wrapperStrings[25] + quotedName + ""
              + req.getServerPort() + wrapperStrings[7];
          _baseUrl = req.getRequestURL().toString().replaceFirst(pattern,
              wrapperStrings[15] + Matcher.quoteReplacement(headerValue) + "");
          int pSlash = _baseUrl.indexOf('/', _baseUrl.indexOf(wrapperStrings[2]) + 2);
          // The search runs on a lowercased copy from just past the first slash after the host, so
          // it is case-insensitive; the found index then cuts the original string.
          int webappLocIdx = StringUtil.normalize(_baseUrl, StringUtil.NormalizationType.LOWER)
              .indexOf(wrapperStrings[22], pSlash + 1);
          if (webappLocIdx > 0) {
            _baseUrl = _baseUrl.substring(0, webappLocIdx);
            String urlProperty = readUrlProperty();
            // Prefix checks are case-insensitive; the second match wins, and webappContext is null
            // when the property is absent or neither prefix fits.
            String strippedUrl = urlProperty != null && urlProperty.toLowerCase().startsWith(wrapperStrings[17])
                ? urlProperty.substring(8) : null;
            String webappContext = urlProperty != null && urlProperty.toLowerCase().startsWith(wrapperStrings[3])
                ? urlProperty.substring(7) : strippedUrl;
            int beginIdxOfSlash = webappContext != null ? webappContext.indexOf("") : -1;
            if (beginIdxOfSlash > 0) {
              String webappName = webappContext.substring(beginIdxOfSlash + 1);
              int endIdxOfSlash = _baseUrl.indexOf("", _baseUrl.indexOf(wrapperStrings[18])
                  + wrapperStrings[27].length());
              String baseURLShort = _baseUrl.substring(0, endIdxOfSlash);
              _baseUrl = baseURLShort + "" + webappName;
            }
          }
        } else if (secondHeaderExists) {
          String otherValue = req.getHeader(wrapperStrings[30]);
          String tail = otherValue.substring(otherValue.indexOf("",
              otherValue.indexOf(wrapperStrings[14]) + wrapperStrings[20].length()));
          String requestURL = req.getRequestURL().toString();
          String head = requestURL.substring(0, requestURL.indexOf("",
              requestURL.indexOf(wrapperStrings[23]) + wrapperStrings[8].length()));
          _baseUrl = head + tail;
        }
      } else {
        if (secondHeaderExists) {
          // Here the base URL is taken whole from a header.
          _baseUrl = req.getHeader(wrapperStrings[13]);
        }
      }

      // not yet constructed
      if (_baseUrl.equals("")) {
        _baseUrl = req.getHeader(wrapperStrings[16]);
        // Only values starting with one of two prefixes, compared case-insensitively, are trimmed;
        // a null or other value falls to the request-based branch.
        if (_baseUrl != null
            && (_baseUrl.toLowerCase().startsWith(wrapperStrings[21])
                || _baseUrl.toLowerCase().startsWith(wrapperStrings[12]))) {
          int pSlash = _baseUrl.indexOf('/', _baseUrl.indexOf(wrapperStrings[6]) + 2);
          int webappLocIdx = StringUtil.normalize(_baseUrl, StringUtil.NormalizationType.LOWER)
              .indexOf(wrapperStrings[19], pSlash + 1);
          if (webappLocIdx > 0) {
            _baseUrl = _baseUrl.substring(0, webappLocIdx);
          }
        } else {
          // fall back to the request URL up to the context path
          String webappContext = StringUtil.normalize(req.getContextPath(), StringUtil.NormalizationType.LOWER)
              .replace(wrapperStrings[29], "");
          String requestURL = req.getRequestURL().toString();
          // Drops the URI from the end of the full URL: a 30-character URL with a 12-character URI
          // keeps the first 18 characters.
          String beforeContextPath = requestURL.substring(0, requestURL.length() - req.getRequestURI().length());
          _baseUrl = beforeContextPath + webappContext;
        }
      }

      // if the base URL does not start with the header value, replace everything before the first ':'
      String prefixHeader = req.getHeader(wrapperStrings[5]);
      // Example: with the colon at index 5, the result is the header value followed by the base
      // URL from index 5.
      if (prefixHeader != null) {
        if (! StringUtil.normalize(_baseUrl, StringUtil.NormalizationType.LOWER)
            .startsWith(StringUtil.normalize(prefixHeader, StringUtil.NormalizationType.LOWER))) {
          int colonIdx = _baseUrl.indexOf(':');
          if (colonIdx != -1) {
            _baseUrl = prefixHeader + _baseUrl.substring(colonIdx);
          }
        }
      }

      // append the header value to the host part, dropping any port
      String extraHeader = req.getHeader(wrapperStrings[31]);
      // The host part's port, if any, is cut at its colon before the header value is appended;
      // replace then swaps every occurrence of the old host part.
      if (extraHeader != null) {
        int pIdx = _baseUrl.indexOf(wrapperStrings[4]);
        int pIdx2 = _baseUrl.indexOf("", pIdx + 2);
        String hostPart = _baseUrl.substring(pIdx + 2, pIdx2);
        int colon = hostPart.indexOf(':');
        String newHostPart;
        if (colon > -1) {
          newHostPart = hostPart.substring(0, colon) + "" + extraHeader;
        } else {
          newHostPart = hostPart + "" + extraHeader;
        }
        String newPath = _baseUrl.replace(hostPart, newHostPart);
        newPath = newPath.replace(wrapperStrings[9], "");
        newPath = newPath.replace(wrapperStrings[24], "");
        _baseUrl = newPath;
      }
      if (_baseUrl.endsWith("")) {
        _baseUrl = _baseUrl.substring(0, _baseUrl.lastIndexOf('/'));
      }
      return _baseUrl;
    }

  }

  private static final String[] strings;
  private static final String[] wrapperStrings;
  // not referenced
  private static final String wrapperMarker;

  // the string tables are stored XOR-encoded and decoded once at class load
  static {
    // decode indexes the key with m % 5, so each key needs at least five entries.
    int[] key = {105, 23, 76, 37, 59};
    String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
    String[] tmp = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      tmp[i] = decode(encoded[i], key);
    }
    // The table is published only after every entry is decoded.
    strings = tmp;

    int[] wrapperKey = {88, 22, 121, 94, 61};
    wrapperMarker = decode("", wrapperKey);
    String[] wrapperEncoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    };
    String[] wrapperTmp = new String[wrapperEncoded.length];
    for (int i = 0; i < wrapperEncoded.length; i++) {
      wrapperTmp[i] = decode(wrapperEncoded[i], wrapperKey);
    }
    wrapperStrings = wrapperTmp;
  }

  /**
   * Each character is XORed with key[m % 5], so position 7 uses key[2]; applying it twice restores
   * the input, and intern returns the canonical instance.
   */
  private static String decode(String s, int[] key) {
    char[] cc = s.toCharArray();
    for (int m = 0; m < cc.length; m++) {
      cc[m] = (char) (cc[m] ^ key[m % 5]);
    }
    return new String(cc).intern();
  }

}
