package org.dalsaren.laboratoryfree.service2;

/**
 * A single callback with no arguments, registered through ServiceBinder.addTaskCallback.
 */
public interface TaskCallback {
    public void onComplete();
}
