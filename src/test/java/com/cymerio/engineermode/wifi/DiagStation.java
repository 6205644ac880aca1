/*
 * Stand-in for the factory test station, the server that the phone's diag link reaches over Wi-Fi
 * and that commands the phone. It listens on this machine's loopback; its address() is what the
 * setting "engineermode.diag.station" holds for the run. For each link it takes the phone's first
 * line (the start request, e.g. "start:192.168.1.2 -c 1"), then sends its scripted commands, one
 * line each a second apart ("connected", "test_ok", ...), so that the phone's 200 ms poll sees
 * each of them.
 */
package com.cymerio.engineermode.wifi;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DiagStation implements Closeable {
    private static final long GAP_MS = 1000;
    private final ServerSocket mServer;
    private final BlockingQueue<String> mRequests = new LinkedBlockingQueue<>();
    private volatile List<String> mScript = Arrays.asList();
    private volatile Socket mLink;

    public DiagStation() throws IOException {
        mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "diag-station");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** host:port of this station, for the setting "engineermode.diag.station". */
    public String address() {
        return mServer.getInetAddress().getHostAddress() + ":" + mServer.getLocalPort();
    }

    /** The commands sent to each phone that links up from now on. */
    public void script(String... commands) {
        mScript = Arrays.asList(commands);
    }

    /** The next start request a phone sent, or null when none came in time. */
    public String awaitRequest(long millis) throws InterruptedException {
        return mRequests.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Sends one command to the phone now linked. */
    public void send(String command) throws IOException {
        OutputStream out = mLink.getOutputStream();
        out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try (Socket link = mServer.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
                String request = in.readLine();
                if (request == null) {
                    continue;
                }
                mLink = link;
                mRequests.add(request);
                for (String command : mScript) {
                    Thread.sleep(GAP_MS);
                    send(command);
                }
                while (in.readLine() != null) {
                    // the link stays up until the phone stops it
                }
            } catch (IOException | InterruptedException e) {
                // the link or the station was closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        if (mLink != null) {
            mLink.close();
        }
    }
}
