package standin;

import android.os.ServiceSpecificException;
import android.se.omapi.ISecureElementChannel;
import android.se.omapi.ISecureElementListener;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementService;
import android.se.omapi.ISecureElementSession;
import android.se.omapi.SEService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the phone's secure element service (the SecureElement app's
 * com.android.se.SecureElementService) and its eSE, the reader "eSE1": OMAPI's SEService binds to
 * it. The eSE answers each APDU from a table, the file named by the Java system property
 * "engineermode.se.apdus": one line an APDU, the command and its response in hex separated by a
 * tab. A command that stands on several lines gets those responses in turn, the last one
 * repeating. Opening a channel sends the SELECT "00A40400" + Lc + AID ("00A4040000" without an
 * AID): a response ending in 9000 (or a 62xx/63xx warning) opens it, 6A82 or no line in the table
 * means no such applet, any other status word fails the opening with the status word in the
 * message. Any other command that is not in the table gets 6D00 (instruction not supported). The
 * file is read at each APDU. SystemAppTest registers a new one for each run; sent() lists the
 * APDUs received since.
 */
public class SecureElementStandIn extends ISecureElementService.Stub {
    public static final String APDUS_PROPERTY = "engineermode.se.apdus";
    public static final String READER = "eSE1";

    private static final List<String> sSent = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> sAnswered = new HashMap<>();

    private final EseReader mReader = new EseReader();

    public SecureElementStandIn() {
        sSent.clear();
        synchronized (sAnswered) {
            sAnswered.clear();
        }
    }

    /** The APDUs the eSE received, in hex, the SELECTs of the channels opened included. */
    public static List<String> sent() {
        return sSent;
    }

    @Override
    public String[] getReaders() {
        return new String[] {READER};
    }

    @Override
    public ISecureElementReader getReader(String reader) {
        if (!READER.equals(reader)) {
            throw new IllegalArgumentException("Reader: " + reader + " doesn't exist");
        }
        return mReader;
    }

    @Override
    public boolean[] isNfcEventAllowed(String reader, byte[] aid, String[] packageNames, int userId) {
        return new boolean[packageNames.length];
    }

    @Override
    public int getInterfaceVersion() {
        return VERSION;
    }

    @Override
    public String getInterfaceHash() {
        return HASH;
    }

    /** The table's response to this command, null when it has none. */
    private static String answer(String command) {
        sSent.add(command);
        String table = System.getProperty(APDUS_PROPERTY);
        List<String> responses = new ArrayList<>();
        if (table != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(table))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    if (tab > 0 && line.substring(0, tab).trim().equalsIgnoreCase(command)) {
                        responses.add(line.substring(tab + 1).trim().toUpperCase());
                    }
                }
            } catch (IOException e) {
                return null;
            }
        }
        if (responses.isEmpty()) {
            return null;
        }
        synchronized (sAnswered) {
            int count = sAnswered.merge(command, 1, Integer::sum);
            return responses.get(Math.min(count, responses.size()) - 1);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private class EseReader extends ISecureElementReader.Stub {
        private final List<EseSession> mSessions = new CopyOnWriteArrayList<>();

        @Override
        public boolean isSecureElementPresent() {
            return true;
        }

        @Override
        public ISecureElementSession openSession() {
            EseSession session = new EseSession();
            mSessions.add(session);
            return session;
        }

        @Override
        public void closeSessions() {
            for (EseSession session : mSessions) {
                session.close();
            }
            mSessions.clear();
        }

        @Override
        public boolean reset() {
            closeSessions();
            return true;
        }

        @Override
        public int getInterfaceVersion() {
            return VERSION;
        }

        @Override
        public String getInterfaceHash() {
            return HASH;
        }
    }

    private static class EseSession extends ISecureElementSession.Stub {
        private final List<EseChannel> mChannels = new CopyOnWriteArrayList<>();
        private volatile boolean mClosed = false;

        @Override
        public byte[] getAtr() {
            return null;
        }

        @Override
        public void close() {
            closeChannels();
            mClosed = true;
        }

        @Override
        public void closeChannels() {
            for (EseChannel channel : mChannels) {
                channel.close();
            }
            mChannels.clear();
        }

        @Override
        public boolean isClosed() {
            return mClosed;
        }

        @Override
        public ISecureElementChannel openBasicChannel(byte[] aid, byte p2, ISecureElementListener listener) {
            return open(aid, true);
        }

        @Override
        public ISecureElementChannel openLogicalChannel(byte[] aid, byte p2, ISecureElementListener listener) {
            return open(aid, false);
        }

        private ISecureElementChannel open(byte[] aid, boolean basic) {
            if (mClosed) {
                throw new IllegalStateException("Session is closed");
            }
            String id = aid == null ? "" : hex(aid);
            String response = answer("00A40400" + String.format("%02X", id.length() / 2) + id);
            String sw = response == null || response.length() < 4 ? "6A82" : response.substring(response.length() - 4);
            if (sw.equals("6A82")) {
                throw new ServiceSpecificException(SEService.NO_SUCH_ELEMENT_ERROR, "SW 6A82: no applet " + id);
            }
            if (!sw.equals("9000") && !sw.startsWith("62") && !sw.startsWith("63")) {
                throw new ServiceSpecificException(SEService.IO_ERROR, "select of " + id + " failed, SW " + sw);
            }
            EseChannel channel = new EseChannel(basic, bytes(response));
            mChannels.add(channel);
            return channel;
        }

        @Override
        public int getInterfaceVersion() {
            return VERSION;
        }

        @Override
        public String getInterfaceHash() {
            return HASH;
        }
    }

    private static class EseChannel extends ISecureElementChannel.Stub {
        private final boolean mBasic;
        private final byte[] mSelectResponse;
        private volatile boolean mClosed = false;

        EseChannel(boolean basic, byte[] selectResponse) {
            mBasic = basic;
            mSelectResponse = selectResponse;
        }

        @Override
        public void close() {
            mClosed = true;
        }

        @Override
        public boolean isClosed() {
            return mClosed;
        }

        @Override
        public boolean isBasicChannel() {
            return mBasic;
        }

        @Override
        public byte[] getSelectResponse() {
            return mSelectResponse;
        }

        @Override
        public byte[] transmit(byte[] command) {
            if (mClosed) {
                throw new IllegalStateException("Channel is closed");
            }
            String response = answer(hex(command));
            return bytes(response == null ? "6D00" : response);
        }

        @Override
        public boolean selectNext() {
            return false;
        }

        @Override
        public int getInterfaceVersion() {
            return VERSION;
        }

        @Override
        public String getInterfaceHash() {
            return HASH;
        }
    }
}
