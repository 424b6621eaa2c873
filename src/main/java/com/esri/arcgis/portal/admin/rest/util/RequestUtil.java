package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.commons.web.rest.HttpException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class RequestUtil {

    private static final String[] strings;
    public static final String TOMCAT_DEFAULT_ENCODING = "";
    public static HTMLInputFilter inputFilter = new HTMLInputFilter(false);

    static {
        String str[] = new String[11];
        str[0] = decode("");
        str[1] = decode("");
        str[2] = decode("");
        str[3] = decode("");
        str[4] = decode("");
        str[5] = decode("");
        str[6] = decode("");
        str[7] = decode("");
        str[8] = decode("");
        str[9] = decode("");
        str[10] = decode("");
        strings = str;
    }

    // Reverses the XOR encoding of the stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 81;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public static String xssSanitize(String input) {
        try {
            if (input == null) {
                return input;
            }
            else {
                return inputFilter.filter(input);
            }
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Gets a parameter value from the request, ignoring case when finding the
     * parameter. If the parameter value is an empty String, ignore this and
     * continue searching.
     *
     * @param paramName the name of the parameter, ignoring case
     * @param request the request containing the parameter
     * @return the String value of the parameter
     */
    public static String getParameterIgnoreCase(String paramName, ServletRequest request) {
        try {
            // Must be called before any request.getParameter() call.
            request.setCharacterEncoding(strings[5]);
        }
        catch (UnsupportedEncodingException  ex) {
            /** Do nothing */ 
        }

        for (Enumeration paramNames = request.getParameterNames(); paramNames.hasMoreElements();) {
            String theParam = (String) paramNames.nextElement();
            if (theParam.equalsIgnoreCase(paramName) && !request.getParameter(theParam).equals(TOMCAT_DEFAULT_ENCODING)) { // Ignore empty values
                return request.getParameter(theParam).trim();
            }
        }
        return null;
    }

    /**
     * Gets a parameter value from the request, ignoring case when finding the
     * parameter. An empty value is returned as well.
     *
     * @param paramName the name of the parameter, ignoring case
     * @param request the request containing the parameter
     * @return the String value of the parameter
     */
    public static String getParameterIgnoreCaseAllowEmptyString(String paramName, ServletRequest request) {
        try {
            // Must be called before any request.getParameter() call.
            request.setCharacterEncoding(strings[0]);
        } catch(UnsupportedEncodingException  ex) {/** Do nothing */}

        for (Enumeration paramNames = request.getParameterNames(); paramNames.hasMoreElements();) {
            String theParam = (String) paramNames.nextElement();
            if (theParam.equalsIgnoreCase(paramName)) {                    
                return request.getParameter(theParam).trim();
            }
        }
        return null;
    }
    
    /**
     * Gets a parameter values from the request, ignoring case when finding the
     * parameter
     *
     * @param paramName the name of the parameter, ignoring case
     * @param request the request containing the parameter
     * @return the String array of values for the parameter
     */
    public static String[] getParameterValuesIgnoreCase(String paramName, ServletRequest request) {
        String[] values = null;
        for (Enumeration paramNames = request.getParameterNames(); paramNames.hasMoreElements();) {
            String theParam = (String) paramNames.nextElement();
            if (theParam.equalsIgnoreCase(paramName)) {
                values = request.getParameterValues(theParam);
                if (values.length == 1 && values[0].equals("")) {
                    values = null; // Ignore this parameter because it is blank, it was just passed without a value
                }
                break;
            }
        }
        if (values != null && values.length > 0) {
                
            // Split a single combined value into its parts.
            if (values.length == 1 && values[0].contains("")) {
                values = values[0].split("");
            }
                
            for (int i = 0; i < values.length; i++) {
                values[i] = values[i].trim();
            }
        } else {
            return null;
        }
        return values;
    }

    /**
     * Validates a String field to determine if it is blank
     *
     * @param fieldName the name of the field to validate
     * @throws HttpException throws an exception when the field is blank
     */
    public static void validateRequiredField(String fieldName, String fieldValue, String operation) throws HttpException {
        if (fieldValue == null || (fieldValue != null && fieldValue.isEmpty())) {
            throw new HttpException(fieldName + strings[9] + operation + strings[10]);
        }
    }

    /**
     * Builds a JSONObject for a simple JSON success or error response
     *
     * @param success if the operation succeeded or not
     * @param message the error message to add, if any
     * @return the JSONObject for a simple JSON success or error response
     */
    public static JSONObject successJson(boolean success, String message) {
        JSONObject json = new JSONObject();
        json.put(strings[7], success);
        if (message != null) {
            JSONObject errorJson = new JSONObject();
            errorJson.put(strings[8], message);
            json.put(strings[6], errorJson);
        }
        return json;
    }

    /**
     * Determine if a String is empty (null or all whitespace)
     *
     * @param item the String to check
     * @return if the String is empty (null or all whitespace)
     */
    public static boolean isEmpty(String item) {
        return item == null || item.trim().length() <= 0;
    }

    /**
     * Determine if an array of Strings contains a String
     *
     * @param strings the array of Strings to search
     * @param item the String to search for
     * @param caseInsensitive if the search should be case insensitive
     * @return if the array of Strings contains the String or not
     */
    public static boolean arrayContains(String[] strings, String item, boolean caseInsensitive) {
        if (strings != null && item != null) {
            for (String string : strings) {
                if (caseInsensitive) {
                    if (item.equalsIgnoreCase(string)) {
                        return true;
                    }
                } else {
                    if (item.equals(string)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Create a List of Strings from a JSONArray of Strings
     *
     * @param json the JSONArray of Strings
     * @return the List of Strings
     */
    public static List<String> fromStringJsonArray(JSONArray json) {
        if (json == null) {
            return Collections.emptyList();
        }

        final int length = json.length();
        List<String> jsonContents = new ArrayList<String>();
        for (int i = 0; i < length; i++) {
            jsonContents.add(json.getString(i));
        }

        return jsonContents;
    }

    /**
     * Gets the value of the header, ignoring case of its name and removing orphaned space around it.
     */
    public static String getHeaderIgnoreCase(String name, HttpServletRequest request) {
        String fallback = null;
        for (final Enumeration<String> headerItr = request.getHeaderNames(); headerItr.hasMoreElements();) {
            String thisName = headerItr.nextElement();
            String thisValue = request.getHeader(thisName);
            if (thisName.equalsIgnoreCase(name) && !thisValue.equals("")) { // Ignore empty values.
                return thisValue.trim();
            }
            // For some requested names, fall back to related headers.
            if (name.equalsIgnoreCase(strings[2]) || name.equalsIgnoreCase(strings[3])) {
                if (fallback == null && (thisName.equalsIgnoreCase(strings[1])
                        || thisName.equalsIgnoreCase(strings[4]))) {
                    fallback = thisValue.trim();
                }
            }
        }
        return fallback;
    }
    
}
