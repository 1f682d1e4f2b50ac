// Stand-in for Google Mobile Ads' MobileAds (the ads SDK is not served by any registry): no ad
// network is reached. It keeps the one load failure that a test may ask for, and plays the user
// who clicks through a shown ad when a test asks for it.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static int nextLoadError;

    private static boolean clickNextShown;

    private static InterstitialAd clickedAd;

    /**
     * Does nothing; the real initialize starts the SDK with the app ID.
     */
    public static void initialize(Context context, String appId) {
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

    /**
     * The user clicks through the next shown ad: it reports onAdLeftApplication and stays open
     * until closeShownAd().
     */
    public static synchronized void clickNextShownAd() {
        clickNextShown = true;
    }

    /** The user comes back and closes the clicked ad: it reports onAdClosed. */
    public static synchronized void closeShownAd() {
        if (clickedAd != null) {
            clickedAd.close();
            clickedAd = null;
        }
    }

    /** Whether the user clicks through this ad, which is being shown; clears the request. */
    static synchronized boolean takeClick(InterstitialAd ad) {
        if (!clickNextShown) {
            return false;
        }
        clickNextShown = false;
        clickedAd = ad;
        return true;
    }
}
