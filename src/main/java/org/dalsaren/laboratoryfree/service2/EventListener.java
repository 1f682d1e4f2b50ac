/*
 * Callback with one no-argument hook, onAdLoaded; ServiceBinder registers and unregisters
 * instances.
 */
package org.dalsaren.laboratoryfree.service2;

public interface EventListener {
    void onAdLoaded();
}
