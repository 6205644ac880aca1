/*
 * Opens a TCP connection to the given host and port on its own thread, then starts an inner reader
 * thread on the same socket. The reader hands each chunk it reads, as text, to an
 * SdaSocketDispatcher and writes any non-null reply back as one UTF-8 line. The caller learns of
 * progress only through Messages posted to the supplied Handler, each with a what code and a text.
 * sendMsgToServer relies on mWriter, which run sets only after connecting. closeSocket shuts the
 * writer, input stream and socket, and closing the socket makes a blocked read end with an
 * IOException.
 */
package com.cymerio.engineermode.aftersale.sda;

import android.os.Handler;
import android.os.Message;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class SdaSocketConnectThread extends Thread {
    private final String TAG = "SdaSocketConnectThread";
    private Socket mSocket;
    private PrintWriter mWriter;
    private Handler mHandler;
    private String mIp;
    private int mPort;

    private InputStream is = null;
    private SdaSocketDispatcher cmdDispatcher = null;

    public SdaSocketConnectThread(Handler handler, String ip, int port) {
        mHandler = handler;
        mIp = ip;
        mPort = port;
    }

    @Override
    public void run() {
        try {
            mSocket = new Socket();

            SocketAddress socAddress = new InetSocketAddress(mIp, mPort);
            // Connecting waits at most 30000 ms. A timeout of 0 then makes each read block with no
            // limit, so the reader thread waits until data arrives or the peer closes.
            mSocket.connect(socAddress, 30000);
            mSocket.setSoTimeout(0);

            printConnectLog(mSocket);

            if (mSocket != null && mSocket.isConnected() && !mSocket.isClosed()) {
                // Auto-flush is on, so each println goes out at once with no separate flush.
                mWriter = new PrintWriter(
                        new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8")),
                        true);

                updateUIMessage(4, "Connected!!");
                // The reader starts only after mWriter exists, so a reply produced for the first
                // command can already be written.
                new ReadMsg().start();

            } else {
                updateUIMessage(3, "create socket fail");
            }

        } catch (UnknownHostException e) {
            LogUtil.d(TAG, e.toString());
            updateUIMessage(3, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            LogUtil.d(TAG, e.toString());
            updateUIMessage(3, e.getMessage());
            e.printStackTrace();
        }
    }

    private void printConnectLog(Socket s) {
        if (s != null) {
            LogUtil.d(TAG, "isConnected = " + s.isConnected() + ", isClosed = " + s.isClosed());
        }
    }
    
    /**
     * Before run has connected, mWriter is still null. The resulting exception is caught here and
     * reported to the Handler with what 3.
     */
    public void sendMsgToServer(String msg) {
        LogUtil.d(TAG, "sendMessage to server : " + msg);
        try {
            mWriter.println(msg);
        } catch (Exception e) {
            e.printStackTrace();
            updateUIMessage(3, e.getMessage());
            if (mWriter != null) {
                mWriter.close();
            }
        }
    }

    public void closeSocket() {
        LogUtil.d(TAG, "closeSocket");

        if (mWriter != null) {
            mWriter.close();
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads until end of stream or an I/O error and reports either to the Handler. It always
     * closes the input stream on the way out.
     */
    class ReadMsg extends Thread {
        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int count = 0;
            // A fresh dispatcher is made per reader thread, so the test table is built once for
            // each connection.
            cmdDispatcher = new SdaSocketDispatcher();

            try {
                is = mSocket.getInputStream();

                while (true) {
                    // read returns -1 only when the peer has closed its side. That ends the loop
                    // after posting what 6.
                    count = is.read(buffer);
                    LogUtil.d(TAG, "count : " + count);

                    if (count == -1) {
                        updateUIMessage(6, "disconnected");
                        break;
                    }

                    if (count == 0 || count == -1) {
                        continue;
                    }

                    // Each chunk from one read is passed on as one message, with no further
                    // framing, and at most 1024 bytes.
                    process(buffer, count);
                }

            } catch (IOException e) {
                e.printStackTrace();
                updateUIMessage(3, e.getMessage());
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void process(byte[] buffer, int count) {
        // Copies only the count bytes actually read. It decodes them with the platform default
        // charset.
        byte[] buf_data = new byte[count];
        for (int i = 0; i < count; i++) {
            buf_data[i] = buffer[i];
        }

        String receiveMsg = new String(buf_data);
        LogUtil.d(TAG, "received msg from server : " + receiveMsg);

        // A null reply means the command needs no answer, so nothing is written.
        String cmdResponse = cmdDispatcher.processCmd(receiveMsg, mHandler);
        if (cmdResponse != null) {
            sendMsgToServer(cmdResponse);
        }
    }

    /**
     * Every status report goes through here. The Handler receives what as the code and the text as
     * obj.
     */
    private void updateUIMessage(int what, String msg) {
        Message message = mHandler.obtainMessage();
        message.what = what;
        message.obj = msg;
        mHandler.sendMessage(message);
    }
}
