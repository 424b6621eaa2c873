package com.esri.gw.logging;

import java.text.MessageFormat;

// Stand-in for the gateway program's log codes: the codes the portal plug-ins log, with messages of their own.
public enum GWLogCode {
    UNABLE_TO_CLEAR_CACHE("Unable to clear the cache: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME("Failed to configure the portal URLs from the local host name: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY("Failed to configure the portal URLs from the web context URL: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR("Failed to configure the portal URLs from the registered web adaptor: {0}"),
    ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED("The entitlements scheduler cannot be configured: {0}"),
    FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE("Cannot register {0} ({1}): the license allows no more users."),
    FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE("Sign-in refused: the license is exceeded for level {0}."),
    FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS("Failed to apply scheduled entitlements: {0}"),
    ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED("Entitlements effective {0} were applied.");

    private final String message;

    GWLogCode(String message) {
        this.message = message;
    }

    /** The message with {0}, {1}... filled from the values. */
    public String params(Object... values) {
        return name() + ": " + MessageFormat.format(message, values);
    }
}
