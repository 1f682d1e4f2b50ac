/*
 * Shows a text toast for 2000 ms through the app's shared toast builder.
 */
package org.dalsaren.laboratoryfree.util;

import org.dalsaren.laboratoryfree.LaboratoryApp;

public class ToastUtil
{
    public static void showToast(String text)
    {
        LaboratoryApp.ToastManager.builder.showToast(text,2000);
    }
}
