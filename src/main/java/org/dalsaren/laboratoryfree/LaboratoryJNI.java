package org.dalsaren.laboratoryfree;

/**
 * Native bridge to the "verify" library, which is loaded when the class is first used; both
 * methods are implemented in native code.
 */
public class LaboratoryJNI {

    public native static String getVerifyKey(Object context, boolean isProduct, boolean isGoogleChannel, String timestamp, String deviceId);

    public native static String getConnectInfo();

    static {
        System.loadLibrary("verify");
    }

}
