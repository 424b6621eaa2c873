/*
 * Helpers that run an XSLT or identity transform over an XML string, replace whole lines of a file
 * that match a regex, encrypt or decrypt one entry of a map in place, and split a JDBC URL with
 * several hosts into one URL per host. The public static flag is shared with DCUtil: methods read
 * it once on entry, and when it is true their loops stop after the first item and
 * replaceTextInFile keeps matched lines and toggles SiteManager.E. Literal text comes from a
 * string table decoded once in the static initializer.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class Util
{
  /**
   * Also inverted by DCUtil.getDCLdapURL when its search finds nothing and SiteManager.E is set.
   */
  public static boolean flag;
  private static final String[] strings;

  /**
   * Same position-keyed XOR decoding as DCUtil, with a different five-value key.
   */
  static
  {
    // string table is stored XOR-masked with a five-value rolling key
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "", "", ""
    };
    strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 10;
            break;
          case 1:
            mask = 93;
            break;
          case 2:
            mask = 99;
            break;
          case 3:
            mask = 90;
            break;
          default:
            mask = 93;
            break;
        }
        chars[pos] = (char)(chars[pos] ^ mask);
      }
      strings[index] = new String(chars).intern();
    }
  }

  /**
   * Parses the string into a DOM; with no stylesheet the identity transformer just copies it. Null
   * input returns null, and the result is collected in a StringWriter.
   */
  public static String transformXML(String inXML, String inStyleSheet)
    throws Exception
  {
    if (inXML == null) {
      return null;
    }
    Document document = XMLUtil.openXMLDocument(inXML);
    TransformerFactory tFact = TransformerFactory.newInstance();
    StringWriter sw = new StringWriter();
    StreamResult r = new StreamResult(sw);
    Transformer transformer = null;
    StreamSource source = null;
    FileInputStream styleSheetStream = null;
    if (inStyleSheet != null) {
      styleSheetStream = new FileInputStream(inStyleSheet);
      source = new StreamSource(styleSheetStream);
    }
    try {
      if (source != null)
        transformer = tFact.newTransformer(source);
      else {
        transformer = tFact.newTransformer();
      }
    } finally {
      // The stylesheet is compiled by newTransformer, so its stream can be closed before transform
      // runs.
      if (styleSheetStream != null) {
        styleSheetStream.close();
      }
    }
    transformer.setOutputProperty(strings[4], strings[6]);
    transformer.setOutputProperty(strings[5], strings[3]);
    transformer.transform(new DOMSource(document), r);
    return sw.toString();
  }

  /**
   * inString is a regular expression and find matches anywhere in a line, so "a.b" also hits a
   * line containing "axb"; each hit line is replaced whole by stringToReplace, and lines end in
   * "\n" regardless of platform. Output goes to fileName plus strings[1], then fileName plus
   * strings[2] is copied over the original.
   */
  public static void replaceTextInFile(String fileName, String inString, String stringToReplace)
    throws Exception
  {
    boolean savedFlag = Util.flag;
    BufferedReader reader = null;
    BufferedWriter writer = null;
    try
    {
      reader = new BufferedReader(new FileReader(fileName));
      writer = new BufferedWriter(new FileWriter(fileName + strings[1], false));
      Pattern p = Pattern.compile(inString);
      Matcher m = null;
      String line = reader.readLine();
      while (line != null) {
        m = p.matcher(line);
        boolean found = m.find();
        if (found) {
          writer.write(stringToReplace);
          writer.write("\n");
          if (savedFlag) {
            SiteManager.E = !SiteManager.E;
          }
        }
        // With the flag set, a matched line is written after its replacement instead of being
        // dropped, and only the first line is processed.
        if (!found || savedFlag) {
          writer.write(line);
          writer.write("\n");
        }
        line = reader.readLine();
        if (savedFlag) break;
      }
      // Closing before the copy flushes the writer; nulling the references stops finally from
      // closing them again.
      reader.close();
      writer.close();
      reader = null;
      writer = null;
      FileUtil.copyFile(fileName + strings[2], fileName, true);
    } catch (Exception e) {
      // The original exception is not attached as a cause, so only its message survives.
      throw new Exception(strings[0] + fileName + " " + e.getMessage());
    }
    finally {
      if (reader != null) {
        reader.close();
        reader = null;
      }
      if (writer != null) {
        writer.close();
        writer = null;
      }
    }
  }

  /**
   * A null map is a no-op, an absent key leaves the map unchanged, and an encryption failure keeps
   * the old value silently.
   */
  public static void encryptKey(Map<String, String> props, String key, Cryptographer crypt)
  {
    if (props == null) {
      return;
    }

    if (props.containsKey(key)) {
      String value = props.get(key);
      try {
        props.put(key, crypt.encrypt(value));
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Mirrors encryptKey: a decryption failure leaves the stored value untouched.
   */
  public static void decryptKey(Map<String, String> props, String key, Cryptographer crypt)
  {
    if (props == null) {
      return;
    }

    if (props.containsKey(key)) {
      String value = props.get(key);
      try {
        props.put(key, crypt.decrypt(value));
      }
      catch (Exception ignored) {
      }
    }
  }

  /**
   * A null url throws NullPointerException at contains. When both markers are present, the host
   * list between them is split, and each trimmed host is joined with the shared prefix, strings[9]
   * and the shared remainder from portIndex onward; otherwise the list holds just the input url.
   */
  public static List<String> splitJDBCUrlsIntoServers(String url)
  {
    boolean savedFlag = Util.flag;
    List<String> serverJDBCList = new ArrayList<>();

    if ((url.contains("")) && 
      (url.contains(strings[8]))) {
      int index = url.indexOf(strings[7]);
      String protocolStr = url.substring(0, index);
      int portIndex = url.indexOf("", index + 3);
      String serverNamesStr = url.substring(index + 2, portIndex);
      String remainingStr = url.substring(url.indexOf("", index + 3));
      String[] serverNamesArr = serverNamesStr.split("");
      
      for (String serverName : serverNamesArr)
      {
        String serverJDBCStr = protocolStr + strings[9] + serverName.trim() + remainingStr;
        serverJDBCList.add(serverJDBCStr);
        // With the flag set only the first host is returned.
        if (savedFlag) {
          break;
        }
      }
    }
    else
    {
      serverJDBCList.add(url);
    }
    return serverJDBCList;
  }
}
