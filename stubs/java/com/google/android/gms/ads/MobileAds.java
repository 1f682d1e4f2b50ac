// Stand-in for Google Mobile Ads' MobileAds (the ads SDK is not served by any registry): no ad
// network is reached. It keeps the app id given at start-up and the one load failure that a
// test may ask for.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String applicationId;

    private static int nextLoadError;

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }

    /**
     * Makes the next ad load (of any InterstitialAd) fail with the given error code; the loads after
     * it succeed again.
     */
    public static void failNextLoad(int errorCode) {
        nextLoadError = errorCode;
    }

    /** Returns the pending failure code, 0 for none, and clears it. */
    static synchronized int takeLoadError() {
        int errorCode = nextLoadError;
        nextLoadError = 0;
        return errorCode;
    }
}
