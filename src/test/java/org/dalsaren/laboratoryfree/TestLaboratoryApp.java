/*
 * Loads the first verify library found on java.library.path from a static block, so it is in place
 * before any LaboratoryJNI call can need it, and writes the backend address into the phone config
 * preferences before the app's own start-up runs.
 */
package org.dalsaren.laboratoryfree;

import java.io.File;

import org.dalsaren.laboratoryfree.backend.BackendServer;

/**
 * Host glue for Robolectric, which creates this class (Test + the manifest's application name)
 * in place of LaboratoryApp. On a JVM, System.loadLibrary("verify") in LaboratoryJNI finds the
 * JDK's own libverify.so (its boot library path is searched before java.library.path), which
 * holds no LaboratoryJNI functions. So the stand-in libverify.so on java.library.path
 * (target/native, built by build/native.sh) is loaded here first, by the same class loader, and
 * LaboratoryJNI's natives are found in it. Before the app reads its good ip, that ip is pointed at
 * the backend stand-in on this machine and marked as recommended, as a good probe leaves it, so
 * that the splash keeps it and no run reaches the code's default address.
 */
public class TestLaboratoryApp extends LaboratoryApp {

    static {
        String paths = System.getProperty("java.library.path", "");
        for (String dir : paths.split(File.pathSeparator)) {
            File lib = new File(dir, System.mapLibraryName("verify"));
            // Empty path entries are skipped. Only the first match is loaded: the break keeps a
            // later entry from loading a second library under the same name.
            if (!dir.isEmpty() && lib.isFile()) {
                System.load(lib.getAbsolutePath());
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        // commit writes synchronously, unlike apply, so both values are stored before
        // super.onCreate goes on to read them.
        SharedPrefsProvider.getPhoneConfigPreferences(this).edit()
                .putString("pref_local_good_ip", BackendServer.get().address())
                .putBoolean("pref_local_good_ip_commend", true).commit();
        super.onCreate();
    }
}
