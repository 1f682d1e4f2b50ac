/*
 * Opens private SharedPreferences files: one phone-wide file and one file per user ID, both named
 * from the shared prefix.
 */
package org.dalsaren.laboratoryfree;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsProvider {

    private static final String SP_PREFIX = "SUPERRay";

    private static final String SP_PHONE_CONFIG = "PhoneConfig";

    private static final String SP_USER_CONFIG = "UserConfig";

    /**
     * The file name embeds userId, so each user gets a separate file; a null userId becomes the
     * literal text "null" in the name.
     */
    public static SharedPreferences getUserPreferences(Context context, String userId) {
        return context.getSharedPreferences(SP_PREFIX + "_" + SP_USER_CONFIG + "_sp_" + userId, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPhoneConfigPreferences(Context context) {
        return context.getSharedPreferences(SP_PREFIX + "_" + SP_PHONE_CONFIG + "_sp", Context.MODE_PRIVATE);
    }


}
