/*
 * Gathers details about a domain controller through four native methods and then queries that
 * controller over LDAP to build an LDAP URL. The native methods can only be used after initialize
 * has loaded a native library with System.load, from a path built from the server or portal home
 * directory. getDCInfo fills a DCInfo by calling the native methods and then passing the resulting
 * address to getDCLdapURL. Every method reads its literal text from one string table, which the
 * static initializer decodes once when the class loads.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class DCUtil
{
  public static final String DEFAULT_NAMING_CONTEXT = "";
  public static final String SERVER = "";
  public static final String PORTAL = "";
  public static final String AGSSERVER = "";
  public static final String AGSPORTAL = "";
  /**
   * Decoded and interned strings, read by fixed index, so reordering the encoded array changes
   * what every method reads.
   */
  private static final String[] strings;

  /**
   * Each character is XORed with one of five values picked by its position modulo 5, so positions
   * 0, 5 and 10 share the first value; applying the same XOR twice gives back the input.
   */
  static
  {
    // string table is stored XOR-masked with a five-value rolling key
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", ""
    };
    strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 92;
            break;
          case 1:
            mask = 38;
            break;
          case 2:
            mask = 1;
            break;
          case 3:
            mask = 31;
            break;
          default:
            mask = 48;
            break;
        }
        chars[pos] = (char)(chars[pos] ^ mask);
      }
      // Interning makes equal decoded strings share one instance.
      strings[index] = new String(chars).intern();
    }
  }

  /**
   * Native methods link only after initialize has loaded the library; calling one earlier throws
   * UnsatisfiedLinkError.
   */
  public static native String getDCName();

  public static native String getDNAddress();

  public static native String getDCSiteName();

  public static native String getDCForestName();

  public static DCInfo getDCInfo()
    throws Exception
  {
    // Fields are filled in order because the address must exist before getDCLdapURL takes it as
    // input; an exception from any native call or from the LDAP lookup propagates to the caller.
    DCInfo dcinfo = new DCInfo();
    dcinfo.name = getDCName();
    dcinfo.address = getDNAddress().replace(DEFAULT_NAMING_CONTEXT, SERVER);
    dcinfo.siteName = getDCSiteName();
    dcinfo.forestName = getDCForestName();
    dcinfo.ldapURL = getDCLdapURL(dcinfo.address);
    return dcinfo;
  }

  /**
   * Opens an LDAP context at strings[14] plus the address, searches only the base entry, and
   * appends the first value of one attribute to that URL; returns null when the search yields no
   * entry, and throws when the entry or attribute is missing.
   */
  public static String getDCLdapURL(String dcAddress)
    throws Exception
  {
    // Snapshot of the shared flag, used only on the path where the search finds nothing.
    boolean savedFlag = Util.flag;
    if (dcAddress == null) {
      throw new NullPointerException(strings[13]);
    }
    String ldapURL = strings[14] + dcAddress;

    // InitialLdapContext takes its settings as a Hashtable of environment keys and values.
    Hashtable<String, String> ldapEnv = new Hashtable<>();
    ldapEnv.put(strings[6], strings[15]);
    ldapEnv.put(strings[9], ldapURL);
    ldapEnv.put(strings[12], strings[7]);
    DirContext ldapctx = new InitialLdapContext(ldapEnv, null);
    try {
      SearchControls ctls = new SearchControls();
      // OBJECT_SCOPE limits the search to the named entry itself, so only the first result is
      // read.
      ctls.setSearchScope(SearchControls.OBJECT_SCOPE);

      NamingEnumeration<SearchResult> res = ldapctx.search(DEFAULT_NAMING_CONTEXT, strings[11], ctls);
      try {
        if (res.hasMoreElements()) {
          SearchResult sr = res.next();
          Attributes attrs = sr.getAttributes();
          if (attrs == null) {
            throw new Exception(AgsadminLogCode.DC_LOOKUP_FAILED.message());
          }
          Attribute objectClassAttr = attrs.get(strings[8]);
          if (objectClassAttr == null) {
            throw new Exception(AgsadminLogCode.DC_ATTR_LOOKUP_FAIL.params(new String[] { strings[10] }).message());
          }
          // Only the first value of a multi-valued attribute is used, and a non-String value
          // throws ClassCastException.
          String dcName = (String)objectClassAttr.get(0);
          return ldapURL + DEFAULT_NAMING_CONTEXT + dcName;
        }
      } finally {
        // The nested finally blocks close the enumeration and then the context, even when
        // returning or throwing.
        res.close();
      }
    } finally {
      ldapctx.close();
    }
    // Reached only when the search returned no entry.
    if (SiteManager.E) {
      Util.flag = !savedFlag;
    }
    return null;
  }

  public static void initialize()
  {
    initialize(null);
  }

  public static void initialize(String applicationMode)
  {
    try
    {
      String libPath = null;

      // Lowercasing first means the containment check does not depend on the case of the property
      // value.
      String osName = StringUtil.normalize(System.getProperty(strings[20]), StringUtil.NormalizationType.LOWER);

      if (!osName.contains(strings[26])) {
        return;
      }
      // A null mode takes the same branch as strings[22]; a mode matching neither branch leaves
      // libPath null.
      if ((applicationMode == null) || (applicationMode.equalsIgnoreCase(strings[22]))) {
        libPath = getArcGISServerHomeDir() + strings[18] + File.separator + strings[16];
      }
      else if (applicationMode.equalsIgnoreCase(strings[19])) {
        libPath = getArcGISPortalHomeDir() + strings[21] + File.separator + strings[23] + File.separator + strings[24];
      }
      System.out.println(strings[25] + libPath);
      // System.load needs a full file path, which is why the home directory comes back ending in a
      // separator.
      System.load(libPath);
    }
    catch (Throwable ex)
    {
      // A Throwable whose message contains strings[17] is ignored and initialize returns normally;
      // any other is wrapped in a RuntimeException carrying the library-load message.
      if (!ex.getMessage().contains(strings[17])) {
        throw new RuntimeException(AgsadminLogCode.DC_LIB_LOAD_ERROR.message(), ex);
      }
    }
  }

  /**
   * Reads property strings[0] only when property strings[2] is set, then falls back to scanning
   * environment variables for a case-insensitive match of strings[1]; the last matching key wins,
   * or only the first key is checked when Util.flag is true. For example "/opt/home" comes back as
   * "/opt/home/" where the separator is "/", and null is returned when nothing is found.
   */
  public static String getArcGISPortalHomeDir()
    throws Exception
  {
    boolean savedFlag = Util.flag;
    String distillerHome = null;

    if (System.getProperty(strings[2]) != null) {
      distillerHome = System.getProperty(strings[0]);
    }

    if (distillerHome == null) {
      Map<String, String> envMap = System.getenv();
      Set<String> keyset = envMap.keySet();
      Iterator<String> keyItr = keyset.iterator();

      while (keyItr.hasNext()) {
        String key = keyItr.next();
        if (key.equalsIgnoreCase(strings[1])) {
          distillerHome = envMap.get(key);
        }
        if (savedFlag) {
          break;
        }
      }
    }

    if ((distillerHome != null) && (!distillerHome.endsWith(File.separator))) {
      distillerHome = distillerHome + File.separator;
    }

    return distillerHome;
  }

  /**
   * Same lookup as the portal variant but with string indexes 5, 4 and 3.
   */
  public static String getArcGISServerHomeDir()
    throws Exception
  {
    boolean savedFlag = Util.flag;
    String distillerHome = null;

    if (System.getProperty(strings[5]) != null) {
      distillerHome = System.getProperty(strings[4]);
    }

    if (distillerHome == null) {
      Map<String, String> envMap = System.getenv();
      Set<String> keyset = envMap.keySet();
      Iterator<String> keyItr = keyset.iterator();

      while (keyItr.hasNext()) {
        String key = keyItr.next();
        if (key.equalsIgnoreCase(strings[3])) {
          distillerHome = envMap.get(key);
        }
        if (savedFlag) {
          break;
        }
      }
    }

    if ((distillerHome != null) && (!distillerHome.endsWith(File.separator))) {
      distillerHome = distillerHome + File.separator;
    }

    return distillerHome;
  }

  /**
   * Prints the forest name before the site name, the reverse of the order getDCInfo fills them.
   */
  public static void main(String[] args)
    throws Exception
  {
    DCInfo dci = getDCInfo();
    System.out.println(dci.name);
    System.out.println(dci.address);
    System.out.println(dci.forestName);
    System.out.println(dci.siteName);
  }
}
