/*
 * Keeps one interstitial ad loaded inside a bound service and lets clients show it through the
 * binder. onCreate starts the first load, and the ad listener requests a new ad after every
 * failure or close. Registered listeners are told each time an ad loads. A client that passes a
 * callback to showAd is told when that ad closes. The listener list and the pending close callback
 * are shared between the ad listener and the binder methods.
 */
package org.dalsaren.laboratoryfree.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.dalsaren.laboratoryfree.ServerConfig;
import org.dalsaren.laboratoryfree.service2.EventListener;
import org.dalsaren.laboratoryfree.service2.ServiceBinder;
import org.dalsaren.laboratoryfree.service2.TaskCallback;
import org.dalsaren.laboratoryfree.util.AdUtil;
import org.dalsaren.laboratoryfree.util.LogUtil;

public class LoadAdService extends Service {

    private InterstitialAd interstitialAd;
    /**
     * Listeners told on every ad load; the binder's register and unregister methods keep each
     * listener in the list at most once.
     */
    private List<EventListener> callbacks = new ArrayList<>();
    /**
     * Set only when showAd(callback) actually shows an ad; every other showAd call clears it.
     */
    private TaskCallback adClosedCallback;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadAd();
    }

    private void loadAd() {
        // A new InterstitialAd replaces the previous one on each call, so the binder always checks
        // and shows the latest instance.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(ServerConfig.getInterstitialAdUnitId());
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                LogUtil.logDebug("LoadAdService", "onAdLoaded");
                // With no registered listeners, a load is only logged.
                if (callbacks.size() > 0) {
                    for (EventListener callback : callbacks) {
                        callback.onAdLoaded();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                LogUtil.logDebug("LoadAdService", "onAdFailedToLoad");
                // Retries at once by building and loading a fresh ad.
                loadAd();
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                LogUtil.logDebug("LoadAdService", "onAdClosed");
                if (adClosedCallback != null) {
                    // Runs the callback stored by showAd(callback) before the next ad is
                    // requested.
                    adClosedCallback.onComplete();
                }
                loadAd();
            }
        });
    }

    /**
     * Returned from onBind; every method reads the interstitialAd field as it stands at call time.
     */
    private ServiceBinder binder = new ServiceBinder() {

        @Override
        public void registerListener(EventListener eventListener) {
            if (!callbacks.contains(eventListener)) {
                callbacks.add(eventListener);
                LogUtil.logDebug("LoadAdService", "注册callback：" + eventListener.toString());
            }
        }

        @Override
        public void unregisterListener(EventListener eventListener) {
            if (callbacks.contains(eventListener)) {
                callbacks.remove(eventListener);
                LogUtil.logDebug("LoadAdService", "解绑callback：" + eventListener.toString());
            }
        }

        @Override
        public void showAd() {
            // Drops any callback left from an earlier showAd(callback), so closing this ad runs
            // none.
            adClosedCallback = null;

            // Nothing happens unless an ad is loaded and AdUtil.shouldShowAd() allows it.
            if (interstitialAd != null && interstitialAd.isLoaded() && AdUtil.shouldShowAd()) {
                interstitialAd.show();
            }
        }

        @Override
        public void showAd(TaskCallback callback) {
            // Without a shown ad the callback runs at once, else when the ad is closed
            if (interstitialAd != null && interstitialAd.isLoaded() && AdUtil.shouldShowAd()) {
                interstitialAd.show();
                adClosedCallback = callback;
            } else {
                adClosedCallback = null;
                callback.onComplete();
            }
        }
    };
}
