package org.dalsaren.laboratoryfree.util;

import org.dalsaren.laboratoryfree.LaboratoryApp;

/**
 * Whether an interstitial may be shown now: the same rule as the screens' own ads
 * (AppUtil.isPremiumValid), so a member with running green-gold VIP time sees none.
 */
public class AdUtil
{
    public static boolean shouldShowAd()
    {
        if (LaboratoryApp.getInstance().getLoginInfo() == null)
        {
            return true;
        }
        return AppUtil.isPremiumValid();
    }
}
