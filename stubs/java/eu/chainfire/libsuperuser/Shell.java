// Stand-in for libsuperuser's Shell: runs commands through the system shell ("sh"), or through
// "su" for SU, feeding them on standard input and returning the lines the shell printed.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    /**
     * Runs the commands in a new shell and returns its standard output lines, or null when the
     * shell can't be started.
     */
    static List<String> run(String shell, String[] commands) {
        try {
            ProcessBuilder builder = new ProcessBuilder(shell);
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            OutputStream stdin = process.getOutputStream();
            for (String command : commands) {
                stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            }
            stdin.write("exit\n".getBytes(StandardCharsets.UTF_8));
            stdin.close();
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            process.waitFor();
            return lines;
        } catch (Exception e) {
            return null;
        }
    }

    public static class SH {

        public static List<String> run(String command) {
            return Shell.run("sh", new String[]{command});
        }
    }

    public static class SU {

        public static List<String> run(String command) {
            return Shell.run("su", new String[]{command});
        }

        /**
         * True when su starts a shell that runs as root (uid 0).
         */
        public static boolean available() {
            List<String> lines = Shell.run("su", new String[]{"id"});
            if (lines == null) {
                return false;
            }
            for (String line : lines) {
                if (line.contains("uid=0")) {
                    return true;
                }
            }
            return false;
        }
    }
}
