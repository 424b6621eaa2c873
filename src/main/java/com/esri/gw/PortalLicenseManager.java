/*
 * Enforces licensing rules for portal accounts and runs a daily background job that applies
 * pending entitlements. Account creation, sign-in, level changes and the level-1-only check all
 * read the current LicenseInfo from LicenseUtil. License-manager info and signing or verification
 * key bytes are loaded on demand and kept in instance fields. The job scheduled by init reads
 * licensed apps from LicensedAppsProperties, provisions each entitlement that is due through
 * GWContent, and writes the remaining list back through SystemManager. The database and content
 * collaborators must be set through their setters before the job or isOrgEntitlementsValid runs,
 * since both dereference them without checks.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.oauth.AppsInfo;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.EntitlementsInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseUtil;
import com.esri.arcgis.portal.admin.core.system.LicensedAppsProperties;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.AsyncExecutor;
import com.esri.gw.util.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PortalLicenseManager implements GWLicenseManager {
  static int k;
  /**
   * One day in milliseconds; the same value is passed as the period of the entitlements job in
   * init.
   */
  private static final long DAY_MILLIS = 86400000L;
  
  /**
   * Ten minutes in milliseconds; the same value is the look-ahead window used when deciding
   * whether an entitlement is due.
   */
  private static final long TEN_MINUTES_MILLIS = 600000L;
  
  // Masked messages and resource names used by the manager, unmasked at class load.
  private static final String[] STRINGS = {
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode("")
  };
  
  // Masked messages and keys used by the entitlements task, unmasked at class load.
  private static final String[] TASK_STRINGS = {
    decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""),
    decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""),
    decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""),
    decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""),
    decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""), decodeTask(""),
    decodeTask(""), decodeTask("")
  };
  
  private volatile boolean running = false;
  
  private long cachedTime = -1L;
  
  /**
   * Once non-null, getLicenseManagerInfo returns this copy without asking SiteManager again, for
   * the lifetime of this manager.
   */
  private JSONObject licenseManagerInfoCache = null;
  
  /**
   * Filled on the first successful resource read; later calls return it without reading again.
   */
  private byte[] privateKeyCache = null;
  
  /**
   * Overwritten on every successful call to getPublicKeyForEntitlementsSignatureVerification, so
   * it holds the key of the provider asked for last.
   */
  private byte[] publicKeyCache = null;
  
  /**
   * Runs the daily EntitlementsTask scheduled by init.
   */
  private AsyncExecutor executor = new AsyncExecutor(1);
  
  /**
   * Must be set before isOrgEntitlementsValid or getAccountAdminUser is called; neither checks it
   * for null.
   */
  protected GWDatabase database;
  
  /**
   * Must be set before isOrgEntitlementsValid or the entitlements job runs; the job calls it for
   * every due entitlement.
   */
  protected GWContent content;
  
  /**
   * When false, init schedules nothing and entitlements are never applied by this manager.
   */
  protected boolean entitlementsSchedulerEnabled = true;
  
  /** Unmasks an entry of STRINGS by XOR-ing each character with a five-step mask. */
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 98;
          break;
        case 1:
          mask = 75;
          break;
        case 2:
          mask = 29;
          break;
        case 3:
          mask = 94;
          break;
        default:
          mask = 14;
          break;
      } 
      chars[index] = (char)(chars[index] ^ mask);
    } 
    // Interning lets equal unmasked constants share one String instance.
    return (new String(chars)).intern();
  }
  
  /** Unmasks an entry of TASK_STRINGS by XOR-ing each character with a five-step mask. */
  private static String decodeTask(String value) {
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 71;
          break;
        case 1:
          mask = 76;
          break;
        case 2:
          mask = 110;
          break;
        case 3:
          mask = 9;
          break;
        default:
          mask = 73;
          break;
      } 
      chars[index] = (char)(chars[index] ^ mask);
    } 
    return (new String(chars)).intern();
  }
  
  public void init() {
    try {
      if (this.entitlementsSchedulerEnabled) {
        PortalLogger.debug(STRINGS[4]);
        Calendar date = new GregorianCalendar();
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so this moves today's date
        // to 23:55:00 local time.
        date.set(date.get(1), date.get(2), date.get(5), 23, 55, 0);
        // Milliseconds from now until 23:55 today; at 20:00 this is 14,100,000, which the log
        // below shows as 235 minutes.
        long delay = date.getTimeInMillis() - System.currentTimeMillis();
        // The first run fires after the computed delay and then repeats every 24 hours at a fixed
        // rate.
        this.executor.scheduleAtFixedRate(new EntitlementsTask(), delay, 86400000L, TimeUnit.MILLISECONDS);
        PortalLogger.debug(STRINGS[2] + (delay / 1000L / 60L) + STRINGS[3] + (86400000L / 1000L / 60L / 60L) + STRINGS[5]);
      } 
    } catch (Exception ex) {
      // Any failure is logged and swallowed, so the manager stays usable without the scheduler.
      PortalLogger.log(Level.SEVERE, GWLogCode.ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED
          .params(new Object[] { ex.getLocalizedMessage() }));
    } 
  }
  
  public boolean isLicenseValid() {
    return LicenseUtil.isLicensed();
  }
  
  /**
   * A null user, a missing license, or a level other than LEVEL1 or LEVEL2 gives false; a user
   * with no level is checked as LEVEL2.
   */
  public boolean canCreateNewAccount(GWUser user) {
    if (user == null)
      return false; 
    boolean canAddUser = false;
    LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo();
    GWUserLevel userLevel = user.getLevel();
    if (userLevel == null)
      userLevel = GWUserLevel.LEVEL2; 
    if (licenseInfo == null)
      return false; 
    switch (userLevel) {
      case LEVEL1:
        canAddUser = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL1);
        break; 
      case LEVEL2:
        canAddUser = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL2);
        break;
    } 
    if (canAddUser)
      return true; 
    // Only a refused license check reaches this log, which records the user's name and email.
    PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE
        .params(new Object[] { (user != null) ? user.getFullName() : "", (user != null) ? user.getEmail() : "" }));
    return false;
  }
  
  /**
   * Account admins may sign in even when the license is exhausted or missing; every other user
   * needs a license with at least one feature.
   */
  public boolean canAccountLogin(GWUser user) {
    if (user == null)
      return false; 
    if (user != null && user.getRole() != null)
      if (user.getRole().equals(GWUserRole.account_admin))
        return true;  
    LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo();
    if (licenseInfo != null) {
      List<LicenseInfo.Feature> features = licenseInfo.getFeatures();
      if (features == null || features.size() == 0)
        return false; 
      for (LicenseInfo.Feature feature : features) {
        // Every feature must have enough license; the first null or exhausted feature is logged
        // and ends the check with false.
        if (feature == null || !licenseInfo.hasEnoughLicense(feature.getLevel())) {
          PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE
              .params(new Object[] { (feature != null) ? feature.getLevel().getName() : "" }));
          return false;
        } 
      } 
      return true;
    } 
    return false;
  }
  
  /**
   * Nothing is cached when the site is uninitialized or SystemManager returns null, so a later
   * call tries again; an exception gives null.
   */
  public JSONObject getLicenseManagerInfo() {
    try {
      if (this.licenseManagerInfoCache != null)
        return this.licenseManagerInfoCache; 
      if (SiteManager.getInstance().isSiteInitialized()) {
        LicenseManagerInfo mgrInfo = SiteManager.getInstance().getSystemManager().getLicenseManagerInfo();
        if (mgrInfo != null) {
          this.licenseManagerInfoCache = new JSONObject(mgrInfo.toJSON().toString());
          return this.licenseManagerInfoCache;
        } 
      } 
    } catch (Exception ex) {
      PortalLogger.debug(STRINGS[0] + ex.getLocalizedMessage());
      return null;
    } 
    return this.licenseManagerInfoCache;
  }
  
  /**
   * Maps one of two known provider strings to a key resource name; any other provider throws,
   * which the caller turns into null.
   */
  private String resourceNameFor(String provider) throws Exception {
    if (provider.equals(STRINGS[14]))
      return STRINGS[15]; 
    if (provider.equals(STRINGS[17]))
      return STRINGS[16]; 
    throw new Exception(STRINGS[18]);
  }
  
  @Override
  public byte[] getPublicKeyForEntitlementsSignatureVerification(String licenseProvider) {
    try {
      String resourceName = resourceNameFor(licenseProvider);
      InputStream stream = FileUtil.getFileResourceAsStream(getClass(), resourceName);
      if (stream == null)
        throw new FileNotFoundException(STRINGS[13]); 
      if (stream != null)
        this.publicKeyCache = StreamUtil.readBytesFromStream(stream); 
    } catch (Exception ex) {
      PortalLogger.debug(STRINGS[12] + ex.getLocalizedMessage());
      return null;
    } 
    return this.publicKeyCache;
  }
  
  @Override
  public byte[] getPrivateKeyForSigningLicenses() {
    try {
      if (this.privateKeyCache != null)
        return this.privateKeyCache; 
      InputStream stream = FileUtil.getFileResourceAsStream(getClass(), STRINGS[9]);
      if (stream == null)
        throw new FileNotFoundException(STRINGS[10]); 
      if (stream != null)
        this.privateKeyCache = StreamUtil.readBytesFromStream(stream); 
    } catch (Exception ex) {
      PortalLogger.debug(STRINGS[11] + ex.getLocalizedMessage());
      return null;
    } 
    return this.privateKeyCache;
  }
  
  /**
   * Loads the stored entitlement string and signature for the item and purchaser, verifies the
   * signature through content, then checks the entitlement counts; any exception along the way is
   * logged and reported as false.
   */
  public boolean isOrgEntitlementsValid(GWRegisteredApp app, String purchaserAccountId) {
    try {
      GWItemOrgEntitlementSignature signatureTable = this.database.getItemOrgEntitlementsSignature(app.getItemId(), purchaserAccountId);
      String data = signatureTable.getEntitlementString();
      String signature = signatureTable.getSignature();
      this.content.provisionOrgEntitlementsVerifySignature(app, signature, data);
      return this.content.validateOrgEntitlementCounts(app.getItemId(), purchaserAccountId, data);
    } catch (Exception ex) {
      PortalLogger.debug(STRINGS[1] + ex.getLocalizedMessage());
      return false;
    } 
  }
  
  /**
   * Daily job that applies due entitlements for every licensed app; a failure for one app is
   * logged and the loop moves on to the next app.
   */
  private class EntitlementsTask extends TimerTask {
    @Override
    public void run() {
      try {
        PortalLogger.debug(TASK_STRINGS[24]);
        // Without an initialized site there is no SystemManager to read from, so the run is
        // skipped until the next day.
        if (!SiteManager.getInstance().isSiteInitialized()) {
          PortalLogger.debug(TASK_STRINGS[25]);
          return;
        } 
        Map map = LicensedAppsProperties.getLicensedAppInfos();
        for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
          try {
            applyEntitlements((String)entry.getKey());
          } catch (Throwable ex) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS
                .params(new Object[] { TASK_STRINGS[23] + (String)entry.getKey() + TASK_STRINGS[26] + ex.getLocalizedMessage() }));
          } 
        } 
      } catch (Throwable ex) {
        // Outer catch keeps an unexpected error from escaping run.
        PortalLogger.debug(ex);
      } 
    }
    
    /**
     * Applies each due entry of the app's entitlements list and stores the list back without the
     * applied entries. Example: at 23:55 an entry timed 00:03 is 8 minutes ahead and is applied
     * now, while one timed 00:10 is 15 minutes ahead and waits for the next day's run.
     */
    private void applyEntitlements(String appId) throws Exception {
      SystemManager systemManager = SiteManager.getInstance().getSystemManager();
      EntitlementsInfo entitlements = systemManager.getEntitlements(appId);
      if (entitlements == null) {
        PortalLogger.debug(TASK_STRINGS[21]);
        return;
      } 
      List list = entitlements.getEntitlements();
      if (list == null) {
        PortalLogger.debug(TASK_STRINGS[3]);
        return;
      } 
      List<Integer> toRemove = new ArrayList<>();
      for (int index = 0; index < list.size(); index++) {
        com.esri.arcgis.discovery.json.JSONObject entitlementJson = (com.esri.arcgis.discovery.json.JSONObject)list.get(index);
        com.esri.arcgis.discovery.json.JSONObject entitlementsObject = entitlementJson.getJSONObject(TASK_STRINGS[12]);
        // Entries without this key are never applied and stay in the list.
        if (entitlementsObject.has(TASK_STRINGS[22])) {
          long expiresTimeMillis = entitlementsObject.getLong(TASK_STRINGS[19]);
          // Apply entitlements that become effective within the next ten minutes.
          if (System.currentTimeMillis() + 600000L >= expiresTimeMillis) {
            PortalLogger.debug(TASK_STRINGS[0] + entitlementsObject);
            String signature = entitlementJson.getString(TASK_STRINGS[20]);
            // The OAuth app info for the app id supplies the item id used for every later
            // provisioning step.
            AppsInfo appsInfo = SiteManager.getInstance().getSiteSecurityManager().getOAuthAppsManager().queryAppsInfo(appId, null);
            if (appsInfo == null)
              throw new Exception(TASK_STRINGS[1] + appId + TASK_STRINGS[10]); 
            String itemId = appsInfo.getString(TASK_STRINGS[5]);
            // The purchase provision uses fixed account and purchaser ids from TASK_STRINGS, not
            // values from the entitlement.
            GWItemProvision provision = new GWItemProvision();
            provision.setAccountId(TASK_STRINGS[7]);
            provision.setPurchaserAccountId(TASK_STRINGS[4]);
            provision.setProvisionedItemId(itemId);
            GWListingResource listing = PortalLicenseManager.this.content.getListingByItemId(itemId);
            GWUser user = PortalLicenseManager.this.getAccountAdminUser();
            PortalLogger.debug(TASK_STRINGS[11] + itemId);
            try {
              PortalLicenseManager.this.content.provisionPurchase(listing, user, provision);
            } catch (Exception ex) {
              // An exception whose lowercased message contains TASK_STRINGS[13] is logged and
              // entitlement provisioning still goes ahead; any other exception ends this app's
              // pass.
              if (ex.getLocalizedMessage() != null && ex
                .getLocalizedMessage().toLowerCase().contains(TASK_STRINGS[13])) {
                PortalLogger.debug(TASK_STRINGS[14] + itemId + TASK_STRINGS[17]);
              } else {
                throw ex;
              } 
            } 
            GWRegisteredApp app = PortalLicenseManager.this.content.getRegisteredApp(itemId);
            PortalLogger.debug(TASK_STRINGS[8] + app.getItemId());
            // The signature is checked against the entitlements JSON text before anything is
            // provisioned from it.
            PortalLicenseManager.this.content.provisionOrgEntitlementsVerifySignature(app, signature, entitlementsObject.toString());
            PortalLogger.debug(TASK_STRINGS[16]);
            // The purchase provision looked up here is passed to provisionOrgEntitlements as the
            // record the entitlements attach to.
            GWItemProvision purchase = PortalLicenseManager.this.content.getItemProvision(listing.getItem().getId(), TASK_STRINGS[2]);
            GWItemOrgEntitlements entitlementsBean = GWItemOrgEntitlements.fromJson(new JSONObject(entitlementsObject.toString()));
            GWItemProvision entitlementsProvision = PortalLicenseManager.this.content.provisionOrgEntitlements(listing, entitlementsBean, purchase);
            // Throwing here or below ends the pass before putEntitlements, so the stored list is
            // left as it was and the entry is seen again on the next run.
            if (entitlementsProvision == null)
              throw new Exception(TASK_STRINGS[6]); 
            GWItemProvision provisionAfterEntitlement = PortalLicenseManager.this.content.getItemProvision(listing.getItem().getId(), TASK_STRINGS[15]);
            if (provisionAfterEntitlement == null)
              throw new Exception(TASK_STRINGS[18]); 
            PortalLogger.log(Level.INFO, GWLogCode.ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED
                .params(new Object[] { (new Date(expiresTimeMillis)).toString() }));
            // Indices are collected and removed after the loop so removal does not shift positions
            // while the list is still being read.
            toRemove.add(Integer.valueOf(index));
          } 
        } 
      } 
      // Remove from the highest index down so earlier removals do not shift later ones.
      for (int pos = toRemove.size() - 1; pos >= 0; pos--)
        list.remove(toRemove.get(pos).intValue()); 
      // The list is written back only when at least one entry was applied, which avoids a write on
      // days with nothing due.
      if (toRemove.size() > 0) {
        PortalLogger.debug(TASK_STRINGS[9] + list);
        systemManager.putEntitlements(appId, list);
      } 
    }
  }
  
  /**
   * Takes the first account admin at LEVEL2 returned by the database query; having none throws,
   * which ends the job's pass for the current app.
   */
  private GWUser getAccountAdminUser() {
    List users = this.database.getAccountUsers(STRINGS[7], 0, 1, STRINGS[6], false, null, null, null, null, GWUserRole.account_admin, GWUserLevel.LEVEL2, null);
    if (users.size() == 0)
      throw new RuntimeException(STRINGS[8]); 
    return (GWUser)users.get(0);
  }
  
  public GWDatabase getDatabase() {
    return this.database;
  }
  
  public void setDatabase(GWDatabase database) {
    this.database = database;
  }
  
  public GWContent getContent() {
    return this.content;
  }
  
  public void setContent(GWContent content) {
    this.content = content;
  }
  
  public boolean isEntitlementsSchedulerEnabled() {
    return this.entitlementsSchedulerEnabled;
  }
  
  public void setEntitlementsSchedulerEnabled(boolean entitlementsSchedulerEnabled) {
    this.entitlementsSchedulerEnabled = entitlementsSchedulerEnabled;
  }
  
  /**
   * Moving to a level is allowed when that level can add users and the other level has at least
   * one registered user. Otherwise, only a LEVEL2 to LEVEL1 move is allowed, and only when LEVEL2
   * cannot add users, LEVEL2 has registered users, and the LEVEL1 feature allows more than zero
   * users.
   */
  public boolean canChangeUserLevel(GWUser tableUser, GWUserLevel toLevel) {
    if (tableUser == null || toLevel == null)
      return false; 
    boolean hasAvailable = false;
    int consumed = -1;
    LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo();
    if (licenseInfo != null && toLevel != null) {
      LicenseInfo.Feature feature;
      switch (toLevel) {
        // Example: three LEVEL2 users registered and room at LEVEL1 gives consumed 3 and
        // hasAvailable true, so the change is allowed.
        case LEVEL1:
          hasAvailable = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL1);
          feature = licenseInfo.getFeatureByLevel(LicenseInfo.LicenseLevel.LEVEL2);
          if (feature != null)
            consumed = feature.getCurrentRegisteredUsers(); 
          break;
        case LEVEL2:
          hasAvailable = licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL2);
          feature = licenseInfo.getFeatureByLevel(LicenseInfo.LicenseLevel.LEVEL1);
          if (feature != null)
            consumed = feature.getCurrentRegisteredUsers(); 
          break;
      } 
    } 
    if (consumed > 0 && hasAvailable)
      return true; 
    if (tableUser.getLevel() != GWUserLevel.LEVEL2)
      return false; 
    if (toLevel != GWUserLevel.LEVEL1)
      return false; 
    if (licenseInfo != null)
      if (!licenseInfo.canAddUser(LicenseInfo.LicenseLevel.LEVEL2) && consumed > 0) {
        LicenseInfo.Feature level1Feature = licenseInfo.getFeatureByLevel(LicenseInfo.LicenseLevel.LEVEL1);
        return level1Feature != null && level1Feature.getMaxRegisteredUsers() > 0;
      }  
    return false;
  }
  
  /**
   * True only when the license has exactly one feature, that feature is LEVEL1, and it reports
   * itself valid.
   */
  public boolean isLicenseLevel1Only() {
    LicenseInfo licenseInfo = LicenseUtil.getLicenseInfo(false);
    if (licenseInfo == null)
      return false; 
    List<LicenseInfo.Feature> features = licenseInfo.getFeatures();
    if (features == null || features.size() != 1)
      return false; 
    LicenseInfo.Feature feature = features.get(0);
    if (feature.getLevel() != LicenseInfo.LicenseLevel.LEVEL1)
      return false; 
    if (!feature.isValid())
      return false; 
    return true;
  }
}
