package org.dalsaren.laboratoryfree.service2;

/**
 * A single callback with no arguments, registered through ServiceBinder.showAd.
 */
public interface TaskCallback {
    public void onComplete();
}
