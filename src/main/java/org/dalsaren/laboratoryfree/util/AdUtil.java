/*
 * Reports whether an interstitial may be shown by returning AppUtil.isPremiumValid() unchanged.
 */
package org.dalsaren.laboratoryfree.util;

/**
 * Whether an interstitial may be shown now: the same rule as the screens' own ads
 * (AppUtil.isPremiumValid), so a member with running green-gold VIP time sees none.
 */
public class AdUtil
{
    public static boolean shouldShowAd()
    {
        return AppUtil.isPremiumValid();
    }
}
