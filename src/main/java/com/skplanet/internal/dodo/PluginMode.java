/*
 * Holds the two fixed server modes, each a payment page address plus a development flag, and
 * remembers which mode was picked last. getInstance(mode) picks a mode and stores it;
 * getInstance() returns the stored mode, which is release until something else is picked.
 */
package com.skplanet.internal.dodo;

import com.skplanet.dodo.IapPlugin;

/**
 * Plugin mode: 개발용 또는 상용 결제 서버.
 * The two page addresses stand in for the billing server's real ones.
 */
public final class PluginMode {
    private static final String DEVELOPMENT_PAGE = "https://dev.iap.example.com/web/payment";
    private static final String RELEASE_PAGE = "https://iap.example.com/web/payment";

    private static final PluginMode sDevelopment = new PluginMode(DEVELOPMENT_PAGE, true);
    private static final PluginMode sRelease = new PluginMode(RELEASE_PAGE, false);
    private static PluginMode sCurrent = sRelease;

    private final String mPage;
    private final boolean mDevelopment;

    private PluginMode(String page, boolean development) {
        mPage = page;
        mDevelopment = development;
    }

    public static synchronized PluginMode getInstance(String mode) {
        // Any other string, compared ignoring case and including null, selects release.
        sCurrent = IapPlugin.DEVELOPMENT_MODE.equalsIgnoreCase(mode) ? sDevelopment : sRelease;
        return sCurrent;
    }

    public static synchronized PluginMode getInstance() {
        return sCurrent;
    }

    public String getPageAddress() {
        return mPage;
    }

    public boolean isDevelopment() {
        return mDevelopment;
    }
}
