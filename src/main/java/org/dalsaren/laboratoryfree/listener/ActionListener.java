/*
 * A single-method callback, so a lambda or an anonymous class can supply it.
 */
package org.dalsaren.laboratoryfree.listener;

/**
 * Called once the action the user was asked for (such as the captcha token check) has succeeded.
 */
public interface ActionListener {

    void onAction();
}
