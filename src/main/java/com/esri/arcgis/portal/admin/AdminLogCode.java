/*
 * Portal administration log codes 9001 to 9019, each a shared constant with a fixed number and
 * message. Codes whose messages hold placeholders are filled through params, which returns a new
 * instance and leaves the constant unchanged. The result can go to Logger.log, or to the
 * PortalException constructor, which keeps only its message text.
 */
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/** Log codes of the portal administration. */
public final class AdminLogCode extends LogCode {

    public static final AdminLogCode SITE_UNAVAILABLE =
        new AdminLogCode(9001, "The portal site is configured but not available.");
    public static final AdminLogCode SITE_NOT_INITIALIZED =
        new AdminLogCode(9002, "The portal site has not been created or joined yet.");
    public static final AdminLogCode SITE_CONFIGURED =
        new AdminLogCode(9003, "The portal site is already configured on this machine.");
    public static final AdminLogCode EXPORT_NOT_ALLOWED_ON_STANDBY_IN_HA =
        new AdminLogCode(9004, "The site cannot be exported from the standby machine of a highly available site.");
    public static final AdminLogCode IMPORT_NOT_ALLOWED_IN_HA =
        new AdminLogCode(9005, "The site cannot be imported into a highly available site.");
    public static final AdminLogCode UNZIPPING_TEMPLATE_CONTENT =
        new AdminLogCode(9006, "Unzipping the template content.");
    public static final AdminLogCode COPYING_TEMPLATE_CONTENT =
        new AdminLogCode(9007, "Copying the template content.");
    public static final AdminLogCode COPYING_DIRECTORY_INACCESSIBLE =
        new AdminLogCode(9008, "The content directory cannot be written to.");
    /**
     * DIR_PATH_EMPTY.params("content") gives code 9009 with "The path of the directory content is
     * empty."
     */
    public static final AdminLogCode DIR_PATH_EMPTY =
        new AdminLogCode(9009, "The path of the directory {0} is empty.");
    public static final AdminLogCode UNABLE_TO_UNZIP_PORTAL_CONTENT =
        new AdminLogCode(9010, "Unable to unzip the portal content.");
    /**
     * Takes two values, e.g. params("items", "denied") gives "Failed to register the directory
     * items: denied"; with only one value, {1} stays literal.
     */
    public static final AdminLogCode FAILED_TO_REGISTER_PORTAL_DIR =
        new AdminLogCode(9011, "Failed to register the directory {0}: {1}");
    public static final AdminLogCode ERROR_AT_CHECK_UPDATE_URL =
        new AdminLogCode(9012, "Failed to check and update the item URLs.");
    public static final AdminLogCode SHARED_CONTENT_FOLDER_EMPTY =
        new AdminLogCode(9013, "The path of the shared content folder is empty.");
    public static final AdminLogCode SHARED_CONTENT_FOLDER_NOT_EXISTS =
        new AdminLogCode(9014, "The shared content folder does not exist.");
    public static final AdminLogCode SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS =
        new AdminLogCode(9015, "The shared content folder cannot be written to.");
    public static final AdminLogCode SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER =
        new AdminLogCode(9016, "The shared content folder has no items folder.");
    public static final AdminLogCode SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE =
        new AdminLogCode(9017, "The site is initialized but its content directory cannot be reached.");
    public static final AdminLogCode RENAME_DIR_FAILED =
        new AdminLogCode(9018, "Failed to rename the directory {0}.");
    public static final AdminLogCode IMPORT_CONTENT_FAILED =
        new AdminLogCode(9019, "Failed to import the content.");

    /**
     * Private, so the constants and their params copies are the only instances.
     */
    private AdminLogCode(int code, String message) {
        super(code, message);
    }

    /**
     * On an already filled copy this formats the finished text again as a pattern, so a value
     * containing a brace or a single quote can change or fail that second pass.
     */
    public AdminLogCode params(String... values) {
        return new AdminLogCode(getCode(), format(values));
    }
}
