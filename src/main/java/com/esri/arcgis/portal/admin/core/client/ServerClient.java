/*
 * Talks to a GIS server's REST and admin endpoints on behalf of portal administration.
 * generateToken obtains an AccessInfo first; most other calls take a server or admin URL plus that
 * AccessInfo. They build a parameter map carrying the token and a format value, send a referer
 * header, and issue a GET or POST through HttpClient. Each response is read whole into a
 * JSONObject and checked with HttpClient.assertResponseSuccess. It is then returned raw or wrapped
 * in a typed JSON holder. Path suffixes and most parameter keys and values come from the static
 * texts table, which the class initializer fills before any method can run.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.portal.admin.AdminMessages;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.commons.web.rest.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance fields and the constructor does nothing, so one instance can serve any number
 * of servers and be shared across threads as far as this class is concerned.
 */
@SuppressWarnings({"nls"})
public class ServerClient {

  //---------------------------------------------------------------------------
  // URL SUFFIX
  //---------------------------------------------------------------------------
  public static final String GENERATE_TOKEN_URL = "";
  public static final String REST_INFO_URL = "";

  public static final String REST_SELF_URL = "";
  public static final String ADMIN_INFO_URL = "";
  public static final String ADMIN_SITE_MODE_URL = "";
  public static final String PUBLISHING_TOOL_STATUS_URL = "";
  public static final String SECURITY_CONFIG_URL = "";
  public static final String SECURITY_CONFIG_UPDATE_URL = "";
  public static final String CHANGE_SERVER_ROLE = "";
  public static final String FIND_ITEMS_URL = "";
  public static final String VALIDATE_ITEM_URL = "";
  public static final String LICENSES_URL = "";
  public static final String UPDATE_PORTAL_PROPERTIES = "";

  // Product names that validateLicense accepts; a server passes when any license entry's product
  // equals one of these two. Arrays.asList gives a fixed-size list, so add or remove throws
  // UnsupportedOperationException.
  public static final List<String> HOSTING_SERVER_LICENSES;

  private static final String textA;
  private static final String textB;

  private static Logger logger;

  // Read only by hard-coded index inside each request method. It holds 75 entries, indexes 0 to
  // 74, and index 74 is the highest one read, so reordering or shrinking it silently changes or
  // breaks the keys every caller sends.
  private static final String[] texts;

  // Obfuscated string literals, decoded at class load.
  static {
    textB = decode("");
    textA = decode("");
    texts = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };
    HOSTING_SERVER_LICENSES = Arrays.asList(decode(""), decode(""));
    // Runs last in the initializer; if PathLocator or LoggerFactory throws here, class loading
    // fails with ExceptionInInitializerError and no method of this class can be called.
    logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
        PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
  }

  public ServerClient() {
  }

  /**
   * Generate an access token for the specified base url.
   */
  public AccessInfo generateToken(String serverUrl, String username, String password)
      throws Exception {
    // Delegates with an expiration of 60, which the four-argument overload sends as the decimal
    // string "60".
    return generateToken(serverUrl, username, password, 60L);
  }

	public AccessInfo generateToken(String serverUrl, String username, String password, long expiration)
			throws Exception
	{
		// The token request carries credentials, the default referer and the expiration as form
		// parameters rather than headers, which is why HttpClient.post below receives null
		// headers.
		Map<String, String> qParams = new HashMap<String, String>();
		qParams.put(texts[32], username);
		qParams.put(texts[33], password);
		qParams.put(texts[27], DefaultReferer.value);
		qParams.put(texts[29], String.valueOf(expiration));
		qParams.put("", texts[31]);

    String path = withSuffix(serverUrl) + texts[30];
    try {
      // The whole response body is read before parsing, so a non-JSON body fails in the JSONObject
      // constructor and lands in the generic catch below.
      String tokenString = StreamUtil.readStringFromStream(HttpClient.post(path, qParams, null));
      JSONObject tokenObject = new JSONObject(tokenString);
      // Errors can arrive inside a successful HTTP body, so the parsed object is inspected first:
      // a 401 becomes a BadRequestException whose detail array is the error message followed by
      // the server's detail strings. Other error codes fall through to assertResponseSuccess.
      HttpException ex = HttpClient.getHttpException(tokenObject);
      if (ex != null && ex.getErrorCode() == 401 ) {
        List<String> details = new ArrayList<String>();
        details.add(ex.getMessage());
        details.addAll(ex.getDetails());
        throw new BadRequestException(AdminMessages.SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS.message(), ex.getCause(), 
        	details.toArray(new String[details.size()]));
      }
      HttpClient.assertResponseSuccess(tokenObject, path);

      // The token is paired with the same referer value it was requested with, so later calls send
      // that referer in their header alongside the token.
      return new AccessInfo()
          .setReferer(DefaultReferer.value)
          .setToken(tokenObject.getString(texts[28]));
    } catch (HttpException ex) {
      // HttpException is rethrown unchanged so callers keep the HTTP status; any other exception
      // is wrapped with a message naming the server URL, user and original text, keeping it as the
      // cause.
      throw ex;
    } catch (Exception ex) {
      throw new Exception(
          AdminMessages.FAILED_GENERATE_TOKEN_FOR_SERVER
              .getMessage(serverUrl, username, ex.getLocalizedMessage()), ex);
    }
  }

	/**
   * Get the self content of the specified url.
   */
  public ServerRestSelfJson getServerRestSelf(String serverUrl, AccessInfo accessInfo) throws Exception {
    // Declared outside the try so the finally block can close whatever stream was opened; a close
    // failure is swallowed so it cannot replace the result or the original exception.
    InputStream input = null;
    try {
      String path = withSuffix(serverUrl) + texts[12];
      Map<String, String> qParams = new HashMap<String, String>();
      qParams.put(texts[9], accessInfo.getToken());
      qParams.put("", texts[11]);
      Map<String, String> headers = new HashMap();
      headers.put(texts[10], accessInfo.getReferer());
      
      // A null AccessInfo throws NullPointerException before any request is sent. A null stream
      // from HttpClient is treated as a failure and reported with the full request path.
      input = HttpClient.get(path, qParams, headers);

      if (input == null) {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(path));
      }
      String jsonStr = StreamUtil.readStringFromStream(input);
      JSONObject jsonObject = new JSONObject(jsonStr);

      //---------------------------------------------------------------------------
      // ASSERT
      //---------------------------------------------------------------------------
      HttpClient.assertResponseSuccess(jsonObject, path);
      
      // Round-trips through toString so the wrapper is built from the parsed JSON text rather than
      // the raw stream text.
      return new ServerRestSelfJson(jsonObject.toString());
    }
    finally {
    	try {
        if (input != null) input.close();
      } catch (IOException e) {
        //
      }
    }
  }

  /**
   * Get the security config of the specified url.
   */
  public ServerSecurityConfigJson getSecurityConfig(String serverUrl, AccessInfo accessInfo) throws Exception {
    // Same request pattern as getServerRestSelf, differing only in the path suffix and the keys
    // taken from texts.
    InputStream input = null;
    try {
      String path = withSuffix(serverUrl) + texts[26];
      Map<String, String> qParams = new HashMap<String, String>();
      qParams.put(texts[25], accessInfo.getToken());
      qParams.put("", texts[23]);
      Map<String, String> headers = new HashMap();
      headers.put(texts[24], accessInfo.getReferer());
      
      input = HttpClient.get(path, qParams, headers);

      if (input == null) {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(path));
      }
      String jsonStr = StreamUtil.readStringFromStream(input);
      JSONObject jsonObject = new JSONObject(jsonStr);

      //---------------------------------------------------------------------------
      // ASSERT
      //---------------------------------------------------------------------------
      HttpClient.assertResponseSuccess(jsonObject, path);

      return new ServerSecurityConfigJson(jsonObject.toString());
    }
    finally {
      try {
        if (input != null) input.close();
      } catch (IOException e) {
        //
      }
    }
  }

  /**
   * Get the server rest info of the specified url.
   */
  public ServerRestInfoJson getServerRestInfo(String serviceUrl) throws Exception {
    // Sends no token, only the default referer, so it can be called before generateToken, for
    // example to inspect a server before signing in.
    InputStream input = null;
    try {
      String path = withSuffix(serviceUrl) + texts[36];
      Map<String, String> qParams = new HashMap<String, String>();
      qParams.put("", texts[34]);
      Map<String, String> headers = new HashMap();
      headers.put(texts[35], DefaultReferer.value);

      input = HttpClient.get(path, qParams, headers);

      if (input == null) {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(path));
      }
      String jsonStr = StreamUtil.readStringFromStream(input);
      JSONObject jsonObject = new JSONObject(jsonStr);

      //---------------------------------------------------------------------------
      // ASSERT
      //---------------------------------------------------------------------------
      HttpClient.assertResponseSuccess(jsonObject, path);

      return new ServerRestInfoJson(jsonObject.toString());
    }
    finally {
      try {
        if (input != null) input.close();
      } catch (IOException e) {
        //
      }
    }
  }

	
	/**
	 * Get the server admin info of the specified rest admin url.
	 */
	public ServerAdminInfoJson getServerAdminInfo(String adminUrl, AccessInfo accessInfo) throws Exception
	{
		// Same authenticated GET pattern as getServerRestSelf, applied to the admin URL rather
		// than the REST URL.
		InputStream input = null;
		try
		{
			String path = withSuffix(adminUrl) + texts[56];
			Map<String, String> qParams = new HashMap<String, String>();
			qParams.put(texts[57], accessInfo.getToken());
			qParams.put("", texts[55]);
			Map<String, String> headers = new HashMap();
			headers.put(texts[58], accessInfo.getReferer());
      
      input = HttpClient.get(path, qParams, headers);

      if (input == null) {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(path));
      }
      String jsonStr = StreamUtil.readStringFromStream(input);
      JSONObject jsonObject = new JSONObject(jsonStr);

      //---------------------------------------------------------------------------
      // ASSERT
      //---------------------------------------------------------------------------
      HttpClient.assertResponseSuccess(jsonObject, path);

      return new ServerAdminInfoJson(jsonObject.toString());
    }
    finally {
      try {
        if (input != null) input.close();
      } catch (IOException e) {
        //
      }
    }
  }

  /**
   * Find the managed data items.
   */
  public List<ServerDataItemJson> getManagedDataItems(String adminUrl, AccessInfo accessInfo) throws Exception {
    // Builds a one-entry filter and lets getDataItems merge it into the query.
    Map<String, String> filter = new HashMap<String, String>();
    filter.put(texts[0], texts[1]);
    return getDataItems(adminUrl, accessInfo, filter);
  }

  /**
   * Find the folder type data items.
   */
  public List<ServerDataItemJson> getFolderTypeDataItems(String adminUrl, AccessInfo accessInfo) throws Exception {
    Map<String, String> filter = new HashMap<String, String>();
    // The filter value is the ItemType enum constant's name, so renaming that constant changes
    // what is sent to the server.
    filter.put(texts[68], ServerDataItemJson.ItemType.folder.toString());
    return getDataItems(adminUrl, accessInfo, filter);
  }

  /**
   * Find the cloud store type data items.
   */
  public List<ServerDataItemJson> getCloudStoreTypeDataItems(String adminUrl, AccessInfo accessInfo)
      throws Exception {
    Map<String, String> filter = new HashMap<String, String>();
    filter.put(texts[13], ServerDataItemJson.ItemType.cloudStore.toString());
    return getDataItems(adminUrl, accessInfo, filter);
  }

  /**
   * Find the raster store type data items.
   */
  public List<ServerDataItemJson> getRasterStoreTypeDataItems(String adminUrl, AccessInfo accessInfo)
      throws Exception {
    Map<String, String> filter = new HashMap<String, String>();
    filter.put(texts[8], ServerDataItemJson.ItemType.rasterStore.toString());
    return getDataItems(adminUrl, accessInfo, filter);
  }

  /**
   * Find the data items matching the specified filter.
   */
  public List<ServerDataItemJson> getDataItems(String adminUrl, AccessInfo accessInfo, Map<String, String> filter)
      throws Exception {
    // Parameter order matters: the token goes in first and the filter is merged after it, so a
    // filter key equal to the token key would replace the token. The format entry is put last and
    // always wins over the filter.
    InputStream input = null;
    try {
      String path = withSuffix(adminUrl) + texts[69];
      Map<String, String> qParams = new HashMap<String, String>();
      qParams.put(texts[70], accessInfo.getToken());

      // A null filter sends the query with only the token and format entries.
      if (filter != null) {
        qParams.putAll(filter);
      }

      qParams.put("", texts[71]);
      Map<String, String> headers = new HashMap();
      headers.put(texts[74], accessInfo.getReferer());

      input = HttpClient.get(path, qParams, headers);

      // An empty items array gives an empty list, while a null stream throws instead, so callers
      // can tell "no items" from "no response".
      List<ServerDataItemJson> ret = new ArrayList<ServerDataItemJson>();
      if (input != null) {
        String jsonStr = StreamUtil.readStringFromStream(input);
        JSONObject jsonObject = new JSONObject(jsonStr);

        //---------------------------------------------------------------------------
        // ASSERT
        //---------------------------------------------------------------------------
        HttpClient.assertResponseSuccess(jsonObject, path);

        JSONArray itemsJson = jsonObject.getJSONArray(texts[73]);
        // Each array element becomes its own ServerDataItemJson built from that element's JSON
        // text; list order follows the response.
        for (int i = 0; i < itemsJson.length(); i++) {
          String sub = jsonObject.getJSONArray(texts[72]).getJSONObject(i).toString();
          ret.add(new ServerDataItemJson(sub));
        }
      }
      else {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(path));
      }
      return ret;
    }
    finally {
      try {
        if (input != null) input.close();
      } catch (IOException e) {
        //
      }
    }
  }

  /**
   * Get the egdb data item among the managed data items.
   */
  public ServerDataItemJson getEgdbManagedDataItem(String adminUrl,
      AccessInfo accessInfo) throws Exception {
    // Returns the first managed item whose type is egdb, in response order, or null when none
    // matches; network and assertion failures propagate from getManagedDataItems.
    List<ServerDataItemJson> sources = getManagedDataItems(adminUrl, accessInfo);

    for (ServerDataItemJson dataItemJson : sources) {
      if (dataItemJson.getType().equals(ServerDataItemJson.ItemType.egdb.toString())) {
        return dataItemJson;
      }
    }
    return null;
  }

  /**
   * Get the ArcGIS Data Store item among the managed data items.
   */
  public ServerDataItemJson getArcGISDataStoreManagedDataItem(String adminUrl,
      AccessInfo accessInfo) throws Exception {
    List<ServerDataItemJson> sources = getManagedDataItems(adminUrl, accessInfo);
    for (ServerDataItemJson dataItemJson : sources) {
      // Both type and provider must match; among several matching items only the first is
      // returned.
      if (dataItemJson.getType().equals(ServerDataItemJson.ItemType.egdb.toString()) &&
          dataItemJson.getProvider().equals(texts[37])) {
        return dataItemJson;
      }
    }
    return null;
  }

  /**
   * Get the spatiotemporal big data store item among the managed data items.
   */
  public ServerDataItemJson getSpatiotemporalBigDataStoreManagedDataItem(String adminUrl,
      AccessInfo accessInfo) throws Exception {
    List<ServerDataItemJson> sources = getManagedDataItems(adminUrl, accessInfo);
    for (ServerDataItemJson dataItemJson : sources) {
      // Three conditions must all hold: nosql type, the expected provider, and a data-store
      // feature equal to the spatioTemporal constant's name. Null is returned when no item passes.
      if (dataItemJson.getType().equals(ServerDataItemJson.ItemType.nosql.toString()) &&
          dataItemJson.getProvider().equals(texts[17]) &&
          dataItemJson.getInfo().getDsFeature().equals(ServerDataItemJson.DataItemStoreTypes.spatioTemporal.toString())) {
        return dataItemJson;
      }
    }
    return null;
  }

  // Uses the shared getJson helper, so it carries the same token, referer and failure handling as
  // the other GET calls.
  public ServerSiteModeJson getSiteMode(String adminUrl, AccessInfo accessInfo) throws Exception {
    JSONObject jsonObject = getJson(withSuffix(adminUrl) + texts[67], accessInfo);
    return new ServerSiteModeJson(jsonObject.toString());
  }

  public ServiceStatus getPublishingToolStatus(String adminUrl, AccessInfo accessInfo) throws Exception {
    JSONObject jsonObject = getJson(withSuffix(adminUrl) + texts[54], accessInfo);
    return new ServiceStatus(jsonObject.toString());
  }

  // Shared authenticated GET: token and format as parameters, referer as header. A null stream
  // raises an exception naming the path, the body is parsed and asserted, and the stream is closed
  // in finally even when parsing fails.
  private JSONObject getJson(String path, AccessInfo accessInfo) throws Exception {
    InputStream in = null;
    try {
      Map<String, String> params = new HashMap<String, String>();
      params.put(texts[64], accessInfo.getToken());
      params.put("", texts[65]);

      Map<String, String> headers = new HashMap();
      headers.put(texts[66], accessInfo.getReferer());
      
      in = HttpClient.get(path, params, headers);

      if (in == null) {
        throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(path));
      }
      String jsonStr = StreamUtil.readStringFromStream(in);
      JSONObject jsonObject = new JSONObject(jsonStr);

      //---------------------------------------------------------------------------
      // ASSERT
      //---------------------------------------------------------------------------
      HttpClient.assertResponseSuccess(jsonObject, path);

      return jsonObject;
    }
    finally {
      try {
        if (in != null) in.close();
      } catch (IOException e) {
        //
      }
    }
  }

  /**
   * Validate the specified data item.
   */
  public boolean validateDataItem(String adminUrl, AccessInfo accessInfo,
      ServerDataItemJson item) throws Exception {
    InputStream input = null;
    try {
      // POSTs the item's JSON text for validation. Failed requests or error responses throw, while
      // a success response that lacks the expected fields returns false.
      String path = withSuffix(adminUrl) + texts[41];

      Map<String, String> qParams = new HashMap<String, String>();
      qParams.put(texts[39], accessInfo.getToken());
      qParams.put(texts[42], item.toString());
      qParams.put("", texts[38]);
      Map<String, String> headers = new HashMap();
      headers.put(texts[43], accessInfo.getReferer());
      
      input = HttpClient.post(path, qParams, headers);

      if (input == null) {
        throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(path));
      }
      String jsonStr = StreamUtil.readStringFromStream(input);
      JSONObject jsonObject = new JSONObject(jsonStr);

      //---------------------------------------------------------------------------
      // ASSERT
      //---------------------------------------------------------------------------
      HttpClient.assertResponseSuccess(jsonObject, path);

      if (jsonObject.has(texts[45]) && jsonObject.get(texts[40]).equals(texts[44])) {
        return true;
      }
      else {
        return false;
      }
    }
    finally {
      try {
        if (input != null) input.close();
      } catch (IOException e) {
        //
      }
    }
  }

  /**
   * Check whether the server has one of the hosting server licenses.
   */
  public boolean validateLicense(String adminUrl, AccessInfo accessInfo) throws Exception {
    // POSTs to the licenses endpoint and scans the returned array; the result is false when the
    // array key is absent or the array is empty.
    InputStream input = null;
    try {
      String path = withSuffix(adminUrl) + texts[49];

      Map<String, String> qParams = new HashMap<String, String>();
      qParams.put(texts[51], accessInfo.getToken());
      qParams.put("", texts[47]);
      Map<String, String> headers = new HashMap();
      headers.put(texts[48], accessInfo.getReferer());
      
      input = HttpClient.post(path, qParams, headers);

      if (input == null) {
        throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(path));
      }
      String jsonStr = StreamUtil.readStringFromStream(input);
      JSONObject jsonObject = new JSONObject(jsonStr);

      //---------------------------------------------------------------------------
      // ASSERT
      //---------------------------------------------------------------------------
      HttpClient.assertResponseSuccess(jsonObject, path);
      
      
      if (jsonObject.has(texts[53])) {
        JSONArray jsonArray = jsonObject.getJSONArray(texts[50]);
        if (jsonArray != null && jsonArray.length() > 0) {
          for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject returns null for non-object elements, so those entries and objects
            // without the product field are skipped rather than failing. The first product found
            // in HOSTING_SERVER_LICENSES returns true at once.
            JSONObject child = jsonArray.optJSONObject(i);
            if (child != null && child.has(texts[46])) {
              String product = child.getString(texts[52]);

              if (HOSTING_SERVER_LICENSES.contains(product)) {
                return true;
              }
            }
          }
        }
        return false;
      }
      else {
        return false;
      }
    }
    finally {
      try {
        if (input != null) input.close();
      } catch (IOException e) {
        //
      }
    }
  }

  /**
   * Post to the specified url with the access token.
   */
  public JSONObject urlPostToServer(String url, AccessInfo accessInfo) throws Exception {
    // Posts to url exactly as given, with no suffix or withSuffix applied, so callers pass the
    // complete endpoint URL.
    InputStream input = null;
    try {
      Map<String, String> params = new HashMap<String, String>();
      params.put(texts[14], accessInfo.getToken());
      params.put("", texts[15]);
      Map<String, String> headers = new HashMap();
      headers.put(texts[16], accessInfo.getReferer());
      
      input = HttpClient.post(url, params, headers);

      if (input == null) {
        throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(url));
      }
      String jsonStr = StreamUtil.readStringFromStream(input);
      JSONObject jsonObject = new JSONObject(jsonStr);

      //---------------------------------------------------------------------------
      // ASSERT
      //---------------------------------------------------------------------------
      HttpClient.assertResponseSuccess(jsonObject, url);

      return jsonObject;
    }
    finally {
      try {
        if (input != null) input.close();
      } catch (IOException e) {
        //
      }
    }
  }

	/**
	 * Change the server role.
	 */
	public JSONObject changeServerRole(ServerRole serverRole, String serverFunction, String serverUrl,
			AccessInfo accessInfo) throws Exception
	{
		InputStream input = null;
		try
		{
			// The role is sent as the ServerRole's toString value; the server function is optional
			// and is left out of the request entirely when null.
			String path = withSuffix(serverUrl) + texts[3];

			Map<String, String> qParams = new HashMap<String, String>();
			qParams.put(texts[6], accessInfo.getToken());
			qParams.put("", texts[7]);
			qParams.put(texts[4], serverRole.toString());
			if ( serverFunction != null )
			{
				qParams.put(texts[5], serverFunction);
			}

      Map<String, String> headers = new HashMap();
      headers.put(texts[2], accessInfo.getReferer());

      input = HttpClient.post(path, qParams, headers);

      if (input == null) {
        throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(path));
      }
      String jsonStr = StreamUtil.readStringFromStream(input);
      JSONObject jsonObject = new JSONObject(jsonStr);

      //---------------------------------------------------------------------------
      // ASSERT
      //---------------------------------------------------------------------------
      HttpClient.assertResponseSuccess(jsonObject, path);

      return jsonObject;
    }
    finally {
      try {
        if (input != null) input.close();
      } catch (IOException e) {
        //
      }
    }
  }

	/**
	 * Update the portal properties of the server.
	 */
	public JSONObject updatePortalProperties(String serverUrl,
			AccessInfo accessInfo, JSONObject portalPropsToUpdate) throws Exception
	{
		InputStream input = null;
		try
		{
			// A null portalPropsToUpdate sends the request without the properties parameter;
			// otherwise the object's JSON text is sent as one value.
			String path = withSuffix(serverUrl) + texts[60];

			Map<String, String> qParams = new HashMap<String, String>();
			qParams.put(texts[62], accessInfo.getToken());
			qParams.put("", texts[63]);
			if ( portalPropsToUpdate != null )
			{
				qParams.put(texts[59], portalPropsToUpdate.toString());
			}

			Map<String, String> headers = new HashMap();
			headers.put(texts[61], accessInfo.getReferer());

			input = HttpClient.post(path, qParams, headers);

			if (input == null)
			{
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(path));
			}
			String jsonStr = StreamUtil.readStringFromStream(input);
			JSONObject jsonObject = new JSONObject(jsonStr);

			//---------------------------------------------------------------------------
			// ASSERT
			//---------------------------------------------------------------------------
			HttpClient.assertResponseSuccess(jsonObject, path);

			return jsonObject;
		}
		finally
		{
			try
			{
				if ( input != null )
					input.close();
			}
			catch (IOException e)
			{
				//
			}
		}
	}

	/**
	 * Update the server security configuration
	 */
	public JSONObject updateSecurityConfig(String serverUrl, AccessInfo accessInfo, String securityConfigJsonStr)
			throws Exception
	{
		InputStream input = null;
		try
		{
			// The security configuration string is sent as given without local parsing, so
			// malformed JSON is only reported by the server through assertResponseSuccess.
			final String path = withSuffix(serverUrl) + texts[22];
			final Map<String, String> qParams = new HashMap<String, String>();
			qParams.put(texts[19], accessInfo.getToken());
			qParams.put("", texts[20]);
			if ( securityConfigJsonStr != null )
				qParams.put(texts[21], securityConfigJsonStr);

			final Map<String, String> headers = new HashMap();
			headers.put(texts[18], accessInfo.getReferer());

			input = HttpClient.post(path, qParams, headers);

			if (input == null)
			{
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(path));
			}
			String jsonStr = StreamUtil.readStringFromStream(input);
			JSONObject jsonObject = new JSONObject(jsonStr);

			//---------------------------------------------------------------------------
			// ASSERT
			//---------------------------------------------------------------------------
			HttpClient.assertResponseSuccess(jsonObject, path);

			return jsonObject;
		}
		finally
		{
      try {
        if (input != null) input.close();
      } catch (IOException e) {
        //
      }
    }
  }


	// Picks what to append from how uri already ends, after which each caller adds its endpoint
	// suffix; a null uri throws NullPointerException from endsWith.
	private static String withSuffix(String uri)
	{
	  return uri+(uri.endsWith("") ? "" : "");
	}

	// Each character is XORed with one of five fixed keys chosen by its index modulo 5, so the key
	// pattern repeats every five characters; index 7 gives 7 % 5 = 2 and uses 45. XOR is its own
	// inverse, so applying decode twice restores the input. The result is interned, so equal
	// results share one String instance.
	private static String decode(final String str)
	{
		char[] c = str.toCharArray();
		for ( int i = 0; i < c.length; i++ )
		{
			switch ( i % 5 )
			{
				case 0:
					c[i] = (char) (c[i] ^ 4);
					break;
				case 1:
					c[i] = (char) (c[i] ^ 117);
					break;
				case 2:
					c[i] = (char) (c[i] ^ 45);
					break;
				case 3:
					c[i] = (char) (c[i] ^ 106);
					break;
				default:
					c[i] = (char) (c[i] ^ 19);
					break;
			}
		}
		return new String(c).intern();
	}
}
