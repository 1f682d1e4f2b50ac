package org.dalsaren.laboratoryfree;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsProvider {

    private static final String SP_PREFIX = "SUPERRay";

    private static final String SP_PN_C = "PhoneConfig";

    private static final String SP_PN_U = "UserConfig";

    public static SharedPreferences getUserPreferences(Context context, String channel) {
        String name = new StringBuilder().append(SP_PREFIX).append("_").append(SP_PN_U).append("_sp_").append(channel).toString();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPhoneConfigPreferences(Context context) {
        String name = new StringBuilder().append(SP_PREFIX).append("_").append(SP_PN_C).append("_sp").toString();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }


}
