/*
 * Binder subclass declaring four abstract operations for a bound service: two showAd variants, one
 * taking a TaskCallback, plus registering and unregistering an EventListener.
 */
package org.dalsaren.laboratoryfree.service2;

import android.os.Binder;

public abstract class ServiceBinder extends Binder {
    public abstract void showAd(TaskCallback callback);

    public abstract void showAd();

    public abstract void registerListener(EventListener listener);

    public abstract void unregisterListener(EventListener listener);
}
