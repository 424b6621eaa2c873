/*
 * Removes comments and tags, then escapes any lone angle brackets left, so a<b>c 1 < 2 becomes ac
 * 1 &lt; 2; removal runs first, so the escapes it adds are not stripped again.
 */
package com.esri.arcgis.discovery.util;

import java.util.regex.Pattern;

/** Strips markup from user input; quotes are encoded only when asked. */
public class HTMLInputFilter {

    private static final Pattern MARKUP = Pattern.compile("<!--.*?-->|<[^<>]*>", Pattern.DOTALL);

    private final boolean encodeQuotes;

    public HTMLInputFilter(boolean encodeQuotes) {
        this.encodeQuotes = encodeQuotes;
    }

    public String filter(String input) {
        String text = MARKUP.matcher(input).replaceAll("").replace("<", "&lt;").replace(">", "&gt;");
        return encodeQuotes ? text.replace("\"", "&quot;") : text;
    }
}
