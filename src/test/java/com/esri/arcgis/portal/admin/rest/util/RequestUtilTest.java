/*
 * Exercises RequestUtil's case-insensitive parameter and header lookups, required-field
 * validation, case-aware array search and JSON-array conversion. Requests are dynamic proxies over
 * HttpServletRequest that answer the four name and value lookups from ordered maps. Each test
 * therefore decides exactly which names the utilities see, and in what order.
 */
package com.esri.arcgis.portal.admin.rest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.commons.web.rest.HttpException;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RequestUtilTest {

    /** A request with these parameters and headers (in order). */
    private static HttpServletRequest request(Map<String, String> params, Map<String, String> headers) {
        // Every other method answers null, so a utility that calls anything else gets null. A
        // method with a primitive return type would throw instead, because the proxy cannot unbox
        // null.
        return (HttpServletRequest) Proxy.newProxyInstance(RequestUtilTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getParameterNames": return Collections.enumeration(params.keySet());
                    case "getParameter": return params.get(args[0]);
                    case "getHeaderNames": return Collections.enumeration(headers.keySet());
                    case "getHeader": return headers.get(args[0]);
                    default: return null;
                }
            });
    }

    @Test
    public void parametersAndHeadersAreFoundIgnoringCaseAndSkippingEmptyValues() {
        Map<String, String> params = new LinkedHashMap<>();
        // The empty "f" comes before " json " under "F". The expected "json" shows the lookup
        // skips the empty match, goes on to a later name that differs only in case, and trims the
        // value.
        params.put("f", "");
        params.put("F", " json ");
        params.put("token", "");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Referer", "");
        headers.put("Content-Type", " text/plain ");
        HttpServletRequest req = request(params, headers);

        assertEquals("json", RequestUtil.getParameterIgnoreCase("f", req));
        // token is present only with an empty value: getParameterIgnoreCase gives null for it,
        // while the AllowEmptyString variant returns "".
        assertNull(RequestUtil.getParameterIgnoreCase("TOKEN", req));
        assertEquals("", RequestUtil.getParameterIgnoreCaseAllowEmptyString("Token", req));
        assertNull(RequestUtil.getParameterIgnoreCase("missing", req));
        // Headers follow the same rules as parameters: Content-Type's padded value comes back
        // trimmed, and the empty Referer gives null.
        assertEquals("text/plain", RequestUtil.getHeaderIgnoreCase("content-type", req));
        assertNull(RequestUtil.getHeaderIgnoreCase("referer", req));
    }

    @Test
    public void requiredFieldMustNotBeEmpty() throws HttpException {
        RequestUtil.validateRequiredField("username", "admin", "createNewSite");
        // Both "" and null must raise an HttpException with code 400. The fail() inside the try is
        // not swallowed by the catch, because it throws an AssertionError, not an HttpException.
        for (String empty : new String[] { "", null }) {
            try {
                RequestUtil.validateRequiredField("username", empty, "createNewSite");
                fail("accepted an empty field");
            } catch (HttpException e) {
                assertEquals(400, e.getErrorCode());
            }
        }
    }

    @Test
    public void arrayContainsHonoursCase() {
        String[] names = { "Admin", "user" };
        // With true, "admin" matches "Admin", so true ignores case. With false only the exact
        // "user" matches, and a null array gives false instead of throwing.
        assertTrue(RequestUtil.arrayContains(names, "admin", true));
        assertFalse(RequestUtil.arrayContains(names, "admin", false));
        assertTrue(RequestUtil.arrayContains(names, "user", false));
        assertFalse(RequestUtil.arrayContains(null, "user", true));
    }

    @Test
    public void stringJsonArrayBecomesList() {
        assertEquals(Arrays.asList("a", "b"), RequestUtil.fromStringJsonArray(new JSONArray("[\"a\",\"b\"]")));
        // A null array yields an empty list, not null, so callers can iterate the result directly.
        assertTrue(RequestUtil.fromStringJsonArray(null).isEmpty());
    }
}
