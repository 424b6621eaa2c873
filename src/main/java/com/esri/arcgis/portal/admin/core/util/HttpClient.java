/*
 * Static helpers that send HTTP GET, form POST and multipart file POST requests through Apache
 * HttpClient, read each response body fully into memory and return it as a ByteArrayInputStream,
 * and turn JSON error payloads into exceptions. Each request method gets a fresh DefaultHttpClient
 * from getNewHttpClient, which chooses plain or SSL-backed connection setup from the URL protocol.
 * The method then shuts that client's connection manager down in a finally block, so no connection
 * outlives or is shared between calls. Encoding names, protocol names, JSON keys and message text
 * come from the STRINGS table, which the static initializer fills once before any method can run.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.commons.web.rest.HttpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

public class HttpClient
{
	/**
	 * Timeout in milliseconds; only postFiles applies it, as a request parameter, while the other
	 * methods keep the client defaults.
	 */
	public static final int CONNECTION_TIMEOUT = 5000;

    /**
     * Indexed by fixed positions throughout the class; every entry is filled by the static block
     * below and interned.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-masked string table used by this class
    static
    {
        String[] encoded = new String[]
        {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // One output slot per encoded entry, 41 in all, so any index used by the methods must stay
        // within 0 to 40.
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++)
            {
                int key;
                // The key cycles with period five over the character position, so position 7 takes
                // the case for 7 % 5 = 2; XOR with the same key applied twice restores a
                // character, so the step is its own inverse.
                switch (position % 5)
                {
                    case 0:
                        key = 108;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 113;
                        break;
                    case 3:
                        key = 11;
                        break;
                    default:
                        key = 27;
                        break;
                }
                // Every key is below 128, so only the low seven bits of a character can change,
                // and the cast back to char loses nothing.
                chars[position] = (char) (chars[position] ^ key);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    /**
     * Performs a HTTP Post Request to the specified resourceURL with the specified headers.
     *
     * @return The JSON returned by the service
     */
    public static InputStream post(String resourceURL, Map<String, String> parameters, Map<String, String> headers)
    {
        DefaultHttpClient httpclient = null;
        try
        {
           // A new client per call; because its connection manager is shut down in finally, the
           // body is copied to a byte array below rather than streamed from the live connection.
           httpclient = getNewHttpClient(resourceURL);
            HttpPost httpPost = new HttpPost(resourceURL);

            // Null headers are skipped; setHeader replaces any earlier header of the same name, so
            // each map key yields exactly one header.
            if (headers != null)
            {
                for (String headerName : headers.keySet())
                {
                    httpPost.setHeader(headerName, headers.get(headerName));
                }
            }

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // The form entity is attached only when a map is given: null parameters send a POST
            // with no body, while an empty map still sends an empty form entity.
            if (parameters != null)
            {
                for (String parameterName : parameters.keySet())
                {
                    nvps.add(new BasicNameValuePair(parameterName, parameters.get(parameterName)));
                }
                // Encodes the pairs as application/x-www-form-urlencoded using the charset named
                // by table entry 0.
                httpPost.setEntity(new UrlEncodedFormEntity(nvps, STRINGS[0]));
            }

            HttpResponse response = httpclient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success; any other code, including other 2xx codes such
            // as 201 or 204, raises an exception whose message carries the code and URL.
            if (statusCode != HttpStatus.SC_OK)
            {
                throw new Exception(STRINGS[1] + statusCode + STRINGS[2] + resourceURL);
            }
               
            // The whole body is buffered before the client shuts down, so heap use grows with
            // response size.
            byte[] responseBytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
            return new ByteArrayInputStream(responseBytes);
        }
        catch (Exception ex)
        {
            // Every failure, including the status exception above, reaches callers as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(ex);
        }
        finally
        {
        	try{
	        	if(httpclient!=null)
	        	{
	        		// Runs on success and failure alike, closing the connections held by this
	        		// per-call client.
	        		httpclient.getConnectionManager().shutdown();// release resources
	        	}
        	}catch(Exception ex)
        	{
        		throw ex;
        	}
        }

    }

    /**
     * Performs a HTTP Get Request to the specified resourceURL with the specified headers.
     *
     * @return The JSON returned by the service
     */
    public static InputStream get(String resourceURL, Map<String, String> parameters, Map<String, String> headers)
    {
        DefaultHttpClient httpclient = null;
        try
        {
           httpclient = getNewHttpClient(resourceURL);

            // Query text built from each parameter's encoded name and value in the map's iteration
            // order; with null parameters it stays empty and the URL is used as given.
            String paramters = "";

            if (parameters != null)
            {
                for (String parameterName : parameters.keySet())
                {
                    String parameterValue = parameters.get(parameterName);
                    // URLEncoder applies form encoding, so a space becomes + and reserved
                    // characters become percent escapes, e.g. a b&c encodes to a+b%26c.
                    paramters += URLEncoder.encode(parameterName, STRINGS[35]) + "";
                    paramters += URLEncoder.encode(parameterValue, STRINGS[32]) + "";
                }
            }
            resourceURL += "" + paramters;

            HttpGet httpGet = new HttpGet(resourceURL);
            if (headers != null)
            {
                for (String headerName : headers.keySet())
                {
                    httpGet.setHeader(headerName, headers.get(headerName));
                }
            }

            HttpResponse response = httpclient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // Same rule as post: only 200 succeeds, and the message includes the full URL with its
            // query text.
            if (statusCode != HttpStatus.SC_OK)
            {
                throw new Exception(STRINGS[33] + statusCode + STRINGS[34] + resourceURL);
            }
               
               // Buffered in memory because the connection manager is shut down in finally before
               // the caller reads the returned stream.
               byte[] responseBytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());

            return new ByteArrayInputStream(responseBytes);
        }
        catch (Exception ex)
        {
            // Checked failures from encoding, execution and the status check all surface as
            // RuntimeException.
            throw new RuntimeException(ex);
        }
        finally
        {
        	try{
	        	if(httpclient!=null)
                {
                	httpclient.getConnectionManager().shutdown();// release resources
                }
        	}catch(Exception ex)
        	{
        		throw ex;
        	}
        }

    }

    /**
     * Performs a HTTP POST Multipart multi-Part request to the specified resource with the files
     * specified. The files provided are a mapping of form parameter and file path. The headers and
     * additional parameters are also specified in the request.
     *
     * @param resourceURL The URL of the REST service
     * @param filesToPost A mapping of form parameter and file path to be posted
     * @param additionalParameters Additional parameters to be posted in the form as
     * parameter-value pairs
     * @param additionalHeaders Additional headers to be put on the request
     * @return The byte stream that is returned by the REST service
     * @throws java.lang.Exception if the return code of the HTTP POST Request is not 200 (OK)
     */
    public static InputStream postFiles(String resourceURL, Map<String, String> filesToPost, Map<String, String> additionalParameters, Map<String, String> additionalHeaders) throws Exception
    {
        DefaultHttpClient httpclient = null;
        try
        {
            
            // A null map is replaced so a default entry can be added; a caller's non-null map is
            // modified in place and keeps the added entry after the call.
            if (additionalParameters == null)
            {
                additionalParameters = new HashMap<String, String>();
            }
            // A value the caller already set under this key is kept; the default goes in only when
            // the key is absent.
            if (!additionalParameters.containsKey(""))
            {
                additionalParameters.put("", STRINGS[38]);
            }

            httpclient = getNewHttpClient(resourceURL);
            HttpPost httpPost = new HttpPost(resourceURL);

            if (additionalHeaders != null)
            {
                for (String headerName : additionalHeaders.keySet())
                {
                    httpPost.setHeader(headerName, additionalHeaders.get(headerName));
                }
            }
            // Set the connection timeout for the request
            httpPost.getParams().setParameter(STRINGS[37], new Integer(CONNECTION_TIMEOUT));

            // File parts are added first, then string parts, each under its map key.
            MultipartEntity entity = new MultipartEntity();
            if (filesToPost != null)
            {
                for (String formParameter : filesToPost.keySet())
                {
                    String filePath = filesToPost.get(formParameter);
                    // Each map value is a filesystem path wrapped as a file part; the file is read
                    // when the request is sent, so a missing or unreadable file surfaces during
                    // execute.
                    FileBody fileBody = new FileBody(new File(filePath));
                    entity.addPart(formParameter, fileBody);
                }
            }

            if (additionalParameters != null)
            {
                for (String parameterName : additionalParameters.keySet())
                {
                    String parameterValue = additionalParameters.get(parameterName);
                    // Each additional parameter becomes a text part under its own name.
                    StringBody stringBody = new StringBody(parameterValue);
                    entity.addPart(parameterName, stringBody);
                }
            }
            httpPost.setEntity(entity);

            HttpResponse response = httpclient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // Unlike post and get, this exception is not wrapped: only IOException is caught
            // below, and the method declares throws Exception, so callers receive it directly.
            if (statusCode != HttpStatus.SC_OK)
            {
                throw new Exception(STRINGS[39] + statusCode + STRINGS[40] + resourceURL);
            }
            
            byte[] responseBytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
            
            return new ByteArrayInputStream(responseBytes);
        }
        catch (IOException ex)
        {
            // Only I/O failures become RuntimeException; other checked exceptions propagate as
            // declared.
            throw new RuntimeException(ex);
        }
        finally
        {
        	try{
	        	if(httpclient!=null)
	        	{
	        		httpclient.getConnectionManager().shutdown();// release resources
	        	}
        	}catch(Exception ex)
        	{
        		throw ex;
        	}
        }
    }
    
    /**
     * Builds an HttpException from the error contained in the JSON response, if any.
     *
     * @param jsonRespObj The current JSON object
     * @return The HttpException, or null if the response carries no error
     */
    public static HttpException getHttpException(JSONObject jsonRespObj)
    {
       HttpException httpException = null;
       try
       {
           // The method returns null unless the response has the error key and the error object
           // yields a nonzero code.
           if (jsonRespObj.has(STRINGS[27]))
           {
              JSONObject errorObj = jsonRespObj.getJSONObject(STRINGS[28]);
              int errCode = errorObj.optInt(STRINGS[24]);
              String errMsg = errorObj.optString(STRINGS[23]);
              String detail = errorObj.optString(STRINGS[25]);
              
              if(errMsg == null)
              {
                 errMsg = STRINGS[26];
              }
              // A code of 0 is treated as no error, so null comes back even when a message is
              // present; the detail text travels as the single element of the details array.
              if(errCode != 0)
              {
                 httpException = new HttpException(errCode,errMsg, null, new String[]{detail});
              }
           }
       }
       catch(Exception e)
       {
    	   // Any failure while reading the JSON, including a null argument, yields null instead of
    	   // an exception.
    	   return null;
       }
       return httpException;
    }

    /**
     * Checks if the URL responds to a request.
     *
     * @param urlStr URL whose availability is to be checked
     * @return true if the URL responds else returns false
     */
    public static boolean isURLAlive(String urlStr)
    {
    	HttpGet httpGet = null;
    	DefaultHttpClient httpclient = null;
    	
        try
        {
            // A null URL counts as not alive rather than raising.
            if (urlStr == null)
            {
                return false;
            }
            
    		// A malformed URL throws here, lands in the catch and returns false.
    		URL url = new URL(urlStr);
    		
        	// URLs whose lowercased protocol matches this table entry are probed with a plain
        	// URLConnection, and a successful connect is enough to report true.
        	if(url.getProtocol().toLowerCase().equals(STRINGS[36]))
        	{
        		URLConnection connection = url.openConnection();
        		connection.connect();
        		return true;
        	}

            httpGet = new HttpGet(urlStr);
            
            httpclient = getNewHttpClient(urlStr);
            // Any response counts as alive whatever its status, so 404 or 500 still returns true;
            // only a thrown exception, such as a refused connection, gives false.
            HttpResponse response = httpclient.execute(httpGet);

            response.getEntity();
            
            
            return true; // a response was received

        }
        catch (Exception e)
        {
        	try{
	        	// Abort the get request
	        	if(httpGet!=null)
	        	{
	        		// Aborting releases the in-flight request's connection before finally shuts
	        		// the client down.
	        		httpGet.abort();
	        	}
        	}catch(Exception ex)
        	{
        		throw ex;
        	}
             return false;
        }
        finally
        {
        	try{
	        	if(httpclient!=null)
	        	{
	        		httpclient.getConnectionManager().shutdown();// release resources
	        	}
        	}catch(Exception ex)
        	{
        		throw ex;
        	}
        }
    }
    
    /**
     * Ensures that the REST request is successful
     *
     * @param jsonRespObj Response returned from the REST response
     * @param postUrl URL that was posted
     * @throws java.lang.Exception if the response reports an error
     */
    public static void assertResponseSuccess(JSONObject jsonRespObj, String postUrl) throws Exception
    {
        try
        {
            // The first branch compares a string field, ignoring case, against a failure value;
            // otherwise a false boolean field means failure; either failure throws with the posted
            // URL in the message.
            if (jsonRespObj.has(STRINGS[5]))
            {
                if (jsonRespObj.getString(STRINGS[16]).equalsIgnoreCase(STRINGS[4]))
                {
                    StringBuilder errorFromServer = new StringBuilder();
                    errorFromServer.append(STRINGS[14]);

                    // A present messages array replaces the default text, its elements joined with
                    // no separator, e.g. ["a","b"] gives ab; a missing array keeps the default
                    // text.
                    JSONArray messages = jsonRespObj.optJSONArray(STRINGS[22]);
                    if (messages != null)
                    {
                        errorFromServer = new StringBuilder();
                        for (int i = 0; i < messages.length(); i++)
                        {
                            errorFromServer.append(messages.get(i));
                        }
                    }
                    throw new Exception(STRINGS[10] + postUrl + STRINGS[20] + errorFromServer.toString());
                }
            }
            else if (jsonRespObj.has(STRINGS[6]))
            {
                if (!jsonRespObj.getBoolean(STRINGS[21]))
                {
                    StringBuilder errorFromServer = new StringBuilder();
                    errorFromServer.append(STRINGS[11]);

                    // Same handling as above: array elements replace the default text and are
                    // concatenated directly.
                    JSONArray messages = jsonRespObj.optJSONArray(STRINGS[7]);
                    if (messages != null)
                    {
                        errorFromServer = new StringBuilder();
                        for (int i = 0; i < messages.length(); i++)
                        {
                            errorFromServer.append(messages.get(i));
                        }
                    }
                    throw new Exception(STRINGS[18] + postUrl + STRINGS[17] + errorFromServer.toString());
                }
            }
            // Checked after either status branch, so a response whose status passes but which
            // holds an error object still throws.
            if (jsonRespObj.has(STRINGS[9]))
            {
                JSONObject error = jsonRespObj.getJSONObject(STRINGS[12]);

               StringBuilder errorBuilder = new StringBuilder();
                String errString = error.optString(STRINGS[3]);
               // The reported text is the two optional error fields joined by one space.
               errorBuilder.append(errString + " " +error.optString(STRINGS[19]));
                
                if(errorBuilder == null)
                {
                   errorBuilder.append(STRINGS[13]);
                }

                throw new Exception(STRINGS[8] + postUrl + STRINGS[15] + errorBuilder.toString());
            }
        }
        catch (Exception ex)
        {
            // Rethrown unchanged, so callers see the original exception type and message.
            throw ex;
        }
    }

    /**
     * Builds the client for every request method: a default client when the protocol matches the
     * plain table entry, otherwise one whose connection manager holds a single scheme backed by an
     * SSL socket factory on the URL's port.
     */
    public static DefaultHttpClient getNewHttpClient(String url) throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException
    {
    	Args.checkForNull(url);
    	URL urlURL = new URL(url);
        // Plain connections need no custom SSL setup
    	if(urlURL.getProtocol().equalsIgnoreCase(STRINGS[31]))
        {
    		return new DefaultHttpClient();
        }
    	
        // Validates server certificates and host names with the platform defaults
        SSLContext ctx = SSLContext.getInstance(STRINGS[29]);
        // Null key and trust managers let the installed providers supply their default managers.
        ctx.init(null, null, new SecureRandom());

        // The browser-compatible verifier matches the host name against the certificate, allowing
        // wildcard names to cover additional leading labels.
        SSLSocketFactory sf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        // An explicit port wins; otherwise the protocol default is used, e.g. 443 for https, and
        // the scheme is bound to that port.
        int port = urlURL.getPort() != -1 ? urlURL.getPort() : urlURL.getDefaultPort();
        
        // Only this one scheme is registered, so the returned client can only open connections for
        // this scheme name.
        Scheme httpsScheme = new Scheme(STRINGS[30], port, sf);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(httpsScheme);

        // A thread-safe pooled manager, although each call creates its own client and shuts it
        // down afterward.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(schemeRegistry);
        
        return new DefaultHttpClient(cm);
    }
}
