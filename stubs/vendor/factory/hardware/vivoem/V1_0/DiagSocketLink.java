/*
 * Stand-in for the device's diag-over-socket daemon, which the engineer-mode HAL runs for the
 * commands "diag_socket_log start:<server> [options]" and "diag_socket_log stop". A device: it
 * opens the link to the factory station named by the Java system property
 * "engineermode.diag.station" (host:port; the server address in the command is the device's and is
 * not called), sends the station the command's argument as its first line, and then sets the
 * property sys.diag.socket to each line that the station sends ("connected", "test_ok",
 * "test_fail", "diag error", "SoftAP", ...), as the daemon does for the station's commands. The
 * start is answered "ok" at once and the link is made on the link's own thread; when the station
 * does not answer three tries a second apart, sys.diag.socket becomes "diag error".
 */
package vendor.factory.hardware.vivoem.V1_0;

import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DiagSocketLink {
    public static final String STATION_PROPERTY = "engineermode.diag.station";
    private static final String STATE = "sys.diag.socket";
    private static final String START = "diag_socket_log start:";
    private static final String STOP = "diag_socket_log stop";

    private static Socket sSocket;
    private static int sGeneration;

    /**
     * The reply to a start or stop command, or null for a command this link does not handle.
     */
    public static synchronized String command(String cmd) {
        if (cmd.startsWith(START)) {
            return start(cmd.substring("diag_socket_log ".length()));
        }
        if (cmd.equals(STOP)) {
            close();
            return "ok";
        }
        return null;
    }

    private static String start(final String request) {
        close();
        final int generation = sGeneration;
        Thread link = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = connect(request, generation);
                if (socket != null) {
                    relay(socket);
                } else if (current(generation)) {
                    SystemProperties.set(STATE, "diag error");
                }
            }
        }, "diag-socket-link");
        link.setDaemon(true);
        link.start();
        return "ok";
    }

    private static Socket connect(String request, int generation) {
        for (int attempt = 0; attempt < 3 && current(generation); attempt++) {
            try {
                Thread.sleep(1000);
                String station = System.getProperty(STATION_PROPERTY);
                int colon = station.lastIndexOf(':');
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(station.substring(0, colon),
                        Integer.parseInt(station.substring(colon + 1))), 3000);
                OutputStream out = socket.getOutputStream();
                out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                synchronized (DiagSocketLink.class) {
                    if (generation != sGeneration) {
                        socket.close();
                        return null;
                    }
                    sSocket = socket;
                }
                return socket;
            } catch (Exception e) {
                // no station (yet): try again
            }
        }
        return null;
    }

    private static synchronized boolean current(int generation) {
        return generation == sGeneration;
    }

    private static void relay(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty()) {
                    SystemProperties.set(STATE, line);
                }
            }
        } catch (IOException e) {
            // closed by stop
        }
    }

    private static void close() {
        sGeneration++;
        if (sSocket != null) {
            try {
                sSocket.close();
            } catch (IOException e) {
                // already closed
            }
            sSocket = null;
        }
    }
}
