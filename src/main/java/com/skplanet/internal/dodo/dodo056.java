package com.skplanet.internal.dodo;

import com.skplanet.dodo.IapPlugin;

/**
 * Plugin mode: 개발용 또는 상용 결제 서버.
 * The two page addresses stand in for the billing server's real ones.
 */
public final class dodo056 {
    private static final String DEVELOPMENT_PAGE = "https://dev.iap.example.com/web/payment";
    private static final String RELEASE_PAGE = "https://iap.example.com/web/payment";

    private static final dodo056 sDevelopment = new dodo056(DEVELOPMENT_PAGE, true);
    private static final dodo056 sRelease = new dodo056(RELEASE_PAGE, false);
    private static dodo056 sCurrent = sRelease;

    private final String mPage;
    private final boolean mDevelopment;

    private dodo056(String page, boolean development) {
        mPage = page;
        mDevelopment = development;
    }

    public static synchronized dodo056 getInstance(String mode) {
        sCurrent = IapPlugin.DEVELOPMENT_MODE.equalsIgnoreCase(mode) ? sDevelopment : sRelease;
        return sCurrent;
    }

    public static synchronized dodo056 getInstance() {
        return sCurrent;
    }

    public String getPageAddress() {
        return mPage;
    }

    public boolean isDevelopment() {
        return mDevelopment;
    }
}
