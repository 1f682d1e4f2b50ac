// Stand-in for Google Mobile Ads' InterstitialAd: no ad is fetched and nothing is drawn. loadAd
// loads at once and reports onAdLoaded (or onAdFailedToLoad when a test asked for it through
// MobileAds.failNextLoad); show() reports onAdOpened and then onAdClosed, as an ad that the user
// closes; when a test asked for it through MobileAds.clickNextShownAd, the user clicks through
// it (onAdLeftApplication) and closes it on MobileAds.closeShownAd. Like the real SDK, results are delivered on the main thread after the call returns, so a
// listener set just after loadAd still hears them.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // no ad network: the unit picks nothing
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The real InterstitialAd throws IllegalStateException when loadAd comes before setAdUnitId;
     * here the unit ID is ignored, so there is no such check.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = false;
        final int errorCode = MobileAds.takeLoadError();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorCode != 0) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(errorCode);
                    }
                    return;
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An ad is shown once: afterwards it must be loaded again. Without a loaded ad nothing happens. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }
        });
        if (MobileAds.takeClick(this)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.onAdLeftApplication();
                    }
                }
            });
            return;
        }
        close();
    }

    void close() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
