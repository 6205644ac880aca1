/*
 * Stand-in for the vendor engineer-mode HAL, a device service. getService() gives one instance.
 * command and commandAT answer from a reply table, a file named by the Java system property
 * "engineermode.hal.replies": one line a command, the command and its reply separated by a tab
 * ("\n" in a reply stands for a line break). A command that is not in the table gets "error".
 * The file is read at each call. The diag-socket commands go to the daemon's stand-in,
 * DiagSocketLink, first. setServerCallback keeps the callback so that the PC-side tool's
 * commands can be handed to it (getServerCallback).
 */
package vendor.factory.hardware.vivoem.V1_0;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class IVivoEm {
    public static final String REPLIES_PROPERTY = "engineermode.hal.replies";

    private static final IVivoEm sService = new IVivoEm();

    private IEmCallback mCallback;

    public static IVivoEm getService() {
        return sService;
    }

    public String command(String cmd) {
        String link = cmd == null ? null : DiagSocketLink.command(cmd);
        return link != null ? link : reply(cmd);
    }

    public String commandAT(String cmd) {
        return reply(cmd);
    }

    public void setServerCallback(IEmCallback callback, String name) {
        mCallback = callback;
    }

    public IEmCallback getServerCallback() {
        return mCallback;
    }

    private static String reply(String cmd) {
        String table = System.getProperty(REPLIES_PROPERTY);
        if (table == null || cmd == null) {
            return "error";
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(table))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab > 0 && line.substring(0, tab).equals(cmd)) {
                    return line.substring(tab + 1).replace("\\n", "\n");
                }
            }
        } catch (IOException e) {
            return "error";
        }
        return "error";
    }
}
