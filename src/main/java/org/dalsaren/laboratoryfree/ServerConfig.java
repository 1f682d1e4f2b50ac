/*
 * Builds server endpoint URLs and picks an ad unit ID for each ad placement. Every URL starts from
 * getBaseUrl, which reads the current goodIp from LaboratoryApp, so the application instance must
 * exist before this class first loads. Most placement getters return a fixed ID unless the login
 * info has isAdViewCtr set; in that case they pick at random from a separate pool. The last few
 * getters always return a fixed ID.
 */
package org.dalsaren.laboratoryfree;

import org.dalsaren.laboratoryfree.bean.LoginInfo;

public class ServerConfig {

    /**
     * These static finals are built once, when the class initializes. A later setGoodIp does not
     * change them; only fresh getBaseUrl calls see the new host.
     */
    public final static String loginUrl = ServerConfig.getBaseUrl() + "/api/v7/member/login";

    public final static String checkInUrl = ServerConfig.getBaseUrl() + "/api/v7/member/checkIn";

    public final static String adClickUrl = ServerConfig.getBaseUrl() + "/api/v7/member/adClick";

    public final static String bindInviteCodeUrl = ServerConfig.getBaseUrl() + "/api/v6/member/bindInviteCode";

    public final static String productListUrl = ServerConfig.getBaseUrl() + "/api/v6/product/list";

    public final static String buyLeafCoinProductUrl = ServerConfig.getBaseUrl() + "/api/v6/shop/buyLeafCoinProduct";

    public final static String emailTokenUrl = ServerConfig.getBaseUrl() + "/api/v6/member/emailToken";

    public final static String bindEmailUrl = ServerConfig.getBaseUrl() + "/api/v7/member/bindEmail";

    public final static String exchangeMemberUrl = ServerConfig.getBaseUrl() + "/api/v6/member/exchangeMember";

    public final static String checkInRewardUrl = ServerConfig.getBaseUrl() + "/api/v7/member/checkInReward";

    public final static String lottoRunUrl = ServerConfig.getBaseUrl() + "/api/v7/lotto/run";

    public final static String lottoHistoryUrl = ServerConfig.getBaseUrl() + "/api/v7/lotto/his";

    public final static String lottoConsumeUrl = ServerConfig.getBaseUrl() + "/api/v7/lotto/consume";

    public final static String bulletinUrl = ServerConfig.getBaseUrl() + "/api/v6/app/bulletin/advanced";

    /**
     * Reads goodIp on every call, so the result follows setGoodIp immediately, unlike the
     * precomputed URL fields above.
     */
    public static String getBaseUrl() {
        return "http://" + LaboratoryApp.getInstance().getGoodIp();
    }

    /**
     * With no login info, or with isAdViewCtr false, the placement's own fixed ID is returned.
     * With the flag set, the ID comes from getRandomViewCtrAdUnitId. Each placement getter down to
     * getVideoAdUnitId follows this same rule.
     */
    public static String getFooterAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_01";
    }

    public static String getTabAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_02";
    }

    public static String getNativeAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_03";
    }

    public static String getInterstitialAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_04";
    }

    public static String getRewardedVideoAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_05";
    }

    public static String getExitAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_06";
    }

    public static String getLottoAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_07";
    }

    public static String getCheckInAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_08";
    }

    public static String getOfferAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_09";
    }

    public static String getSplashAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_10";
    }

    public static String getVideoAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return getRandomViewCtrAdUnitId();
        }
        return "YOUR_AD_UNIT_ID_11";
    }

    /**
     * The rule here is reversed: with the flag set, a single fixed ID is returned; otherwise one
     * of the ten IDs below is chosen uniformly.
     */
    public static String getRandomAdUnitId() {
        LoginInfo li = LaboratoryApp.getInstance().getLoginInfo();
        if (li != null && li.isAdViewCtr()) {
            return "YOUR_AD_UNIT_ID_12";
        }
        String[] adUnitList = new String[] {
            "YOUR_AD_UNIT_ID_04",
            "YOUR_AD_UNIT_ID_05",
            "YOUR_AD_UNIT_ID_07",
            "YOUR_AD_UNIT_ID_08",
            "YOUR_AD_UNIT_ID_01",
            "YOUR_AD_UNIT_ID_13",
            "YOUR_AD_UNIT_ID_14",
            "YOUR_AD_UNIT_ID_15",
            "YOUR_AD_UNIT_ID_16",
            "YOUR_AD_UNIT_ID_17"
        };
        // Math.random returns a value in [0, 1), so with 10 entries a draw of 0.37 gives index 3.
        // The check below resets any index at or past the array length to 0.
        int index = (int)(Math.random() * adUnitList.length);
        if (index >= adUnitList.length) {
            index = 0;
        }
        return adUnitList[index];
    }

    /**
     * Picks uniformly from eleven IDs in the same way; for example, a draw of 0.95 × 11 = 10.45
     * truncates to 10, the last entry.
     */
    public static String getRandomViewCtrAdUnitId() {
        String[] adUnitList = new String[] {
                "YOUR_AD_UNIT_ID_12",
                "YOUR_AD_UNIT_ID_13",
                "YOUR_AD_UNIT_ID_14",
                "YOUR_AD_UNIT_ID_15",
                "YOUR_AD_UNIT_ID_16",
                "YOUR_AD_UNIT_ID_17",
                "YOUR_AD_UNIT_ID_18",
                "YOUR_AD_UNIT_ID_19",
                "YOUR_AD_UNIT_ID_20",
                "YOUR_AD_UNIT_ID_21",
                "YOUR_AD_UNIT_ID_22",
        };
        int index = (int)(Math.random() * adUnitList.length);
        if (index >= adUnitList.length) {
            index = 0;
        }
        return  adUnitList[index];
    }


    /**
     * This placement and the three after it ignore login info and always return their fixed ID.
     */
    public static String getPopupAdUnitId() {
        return "YOUR_AD_UNIT_ID_23";
    }

    public static String getTabAdUnitIdPlain() {
        return "YOUR_AD_UNIT_ID_24";
    }

    public static String getExtraAdUnitId() {
        return "YOUR_AD_UNIT_ID_25";
    }

    public static String getFloatAdUnitId() {
        return "YOUR_AD_UNIT_ID_26";
    }

}
