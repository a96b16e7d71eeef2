/*
 * Wraps one blocking TCP socket. connect has to succeed before send or receive, and close can be
 * called any number of times. Connecting and each read are limited by a three-second timeout.
 */
package com.garrevan.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 连接设备配网端口的TCP客户端
 */
public class TcpClient {
    private static final String TAG = TcpClient.class.getSimpleName();
    private static final int TIMEOUT = 3000;
    private Socket socket = null;

    public boolean connect(String ip, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
            // The read timeout is also 3000 ms, so receive throws SocketTimeoutException if the
            // device stays silent.
            socket.setSoTimeout(TIMEOUT);
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "connect " + ip + ":" + port + " failed: " + e.getMessage());
            // The partly opened socket is closed and cleared, which leaves the client as if it had
            // never connected.
            close();
            return false;
        }
    }

    public void send(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    //读满buf，否则抛出异常
    public void receive(byte[] buf) throws IOException {
        // DataInputStream holds no buffer of its own, so a new one per call loses no data;
        // readFully throws EOFException if the peer closes early.
        new DataInputStream(socket.getInputStream()).readFully(buf);
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close failed: " + e.getMessage());
            }
            socket = null;
        }
    }
}
