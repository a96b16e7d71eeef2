/*
 * Answers all three flows on fixed ports of the local host, so it is reached over loopback instead
 * of a radio, and a second Device cannot start while these ports are still bound.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 替身：待配网的嵌入式设备（不是真实固件，只供测试与示例）。
 * UDP 7683：像空中嗅探那样只读数据包长度，解出 SmartConfig 数据后回应手机 ip:port+1；
 * UDP 7680：在局域网中时应答搜索请求；TCP 7681：热点配网端口。解出的 SSID、密码等放在公开字段中。
 */
public class Device {
    private final String pid;
    private final String did;
    private final String pin;
    private final String type;
    private volatile boolean onLan;
    public volatile String ssid;
    public volatile String password;
    public volatile int platformId = -1;
    public volatile int bindType = -1;
    public volatile int cipher = -1;

    private DatagramSocket smartSocket;
    private DatagramSocket searchSocket;
    private ServerSocket configSocket;
    private final List<Thread> threads = new ArrayList<>();

    // SmartConfig一轮的解码状态
    private int empties = 0;
    private boolean inRound = false;
    private final List<Integer> triple = new ArrayList<>();
    private int[] entries;
    private int received;

    public Device(String pid, String did, String pin, String type, boolean onLan) {
        this.pid = pid;
        this.did = did;
        this.pin = pin;
        this.type = type;
        this.onLan = onLan;
    }

    public void start() throws IOException {
        smartSocket = new DatagramSocket(7683);
        searchSocket = new DatagramSocket(7680);
        configSocket = new ServerSocket(7681);
        run(this::sniff);
        run(this::answerSearch);
        run(this::serveConfig);
    }

    public void stop() throws InterruptedException {
        smartSocket.close();
        searchSocket.close();
        try {
            configSocket.close();
        } catch (IOException ignored) {
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }

    private interface Job {
        void run() throws Exception;
    }

    private void run(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // 端口关闭即停止
            }
        }, "standin-device");
        threads.add(thread);
        thread.start();
    }

    // =========================SmartConfig========================

    private void sniff() throws Exception {
        byte[] buf = new byte[1500];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            smartSocket.receive(packet);
            onLength(packet.getLength());
        }
    }

    private void onLength(int len) throws IOException, JSONException {
        if (len == 0) {
            if (++empties >= 3) {//三个空包开始一轮
                inRound = true;
                triple.clear();
                entries = null;
            }
            return;
        }
        empties = 0;
        if (!inRound) {
            return;
        }
        triple.add(len);
        if (triple.size() < 3) {
            return;
        }
        int h = triple.get(0), t = triple.get(1), c = triple.get(2);
        triple.clear();
        if (c != ((h ^ t) | 0x80)) {
            inRound = false;
            return;
        }
        int value = h > 64 ? t : t - 128;
        int seq = h > 64 ? h - 64 : h;
        if (seq == 1) {
            entries = new int[value];
            received = 0;
        } else if (entries != null && seq - 2 == received && received < entries.length) {
            entries[received++] = value;
            if (received == entries.length) {
                inRound = false;
                decode(entries);
            }
        } else {
            inRound = false;
        }
    }

    // IP(4) 端口(2) 密码 0 SSID 0 标志 异或
    private void decode(int[] e) throws IOException, JSONException {
        int n = e.length;
        if (n < 9) {
            return;
        }
        int xor = 0;
        for (int i = 0; i < n - 1; i++) {
            xor ^= e[i];
        }
        if (xor != e[n - 1]) {
            return;
        }
        byte[] message = new byte[n - 9];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) e[6 + i];
        }
        int zero = 0;
        while (zero < message.length && message[zero] != 0) {
            zero++;
        }
        if (zero == message.length) {
            return;
        }
        password = new String(message, 0, zero, StandardCharsets.UTF_8);
        ssid = new String(message, zero + 1, message.length - zero - 1, StandardCharsets.UTF_8);
        platformId = e[n - 2] & 0x1F;
        bindType = (e[n - 2] >> 5) & 1;
        // A real device has to join the decoded router before it can be reached on the LAN; here
        // only onLan is set, and ssid and password are never used to connect.
        onLan = true;

        InetAddress phone = InetAddress.getByName(e[0] + "." + e[1] + "." + e[2] + "." + e[3]);
        int port = (e[4] << 8) | e[5];
        byte[] reply = new JSONObject().put("did", did).put("pin", pin).put("type", type).toString()
                .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(reply, reply.length, phone, port + 1));
        }
    }

    // =========================局域网搜索========================

    private void answerSearch() throws Exception {
        byte[] buf = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            searchSocket.receive(packet);
            byte[] body = readFrame(buf, packet.getLength(), 10);
            if (body == null || !onLan) {
                continue;
            }
            byte[] reply = frame(11, new JSONObject().put("pid", pid).put("did", did).put("pin", pin)
                    .put("type", type).toString().getBytes(StandardCharsets.UTF_8));
            searchSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
    }

    // =========================热点配网========================

    private void serveConfig() throws Exception {
        while (true) {
            try (Socket socket = configSocket.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                byte[] head = new byte[7];
                while (true) {
                    try {
                        in.readFully(head);
                    } catch (IOException eof) {
                        break;
                    }
                    byte[] data = new byte[7 + (head[3] & 0xFF)];
                    System.arraycopy(head, 0, data, 0, 7);
                    in.readFully(data, 7, data.length - 7);
                    byte[] body = readFrame(data, data.length, 0x17);
                    if (body != null) {
                        out.write(configure(body));
                    }
                }
            } catch (IOException e) {
                if (configSocket.isClosed()) {
                    throw e;
                }
            }
        }
    }

    // SSID长度 SSID 密码长度 密码 加密方式 扫码长度 扫码，返回结果码帧
    private byte[] configure(byte[] body) {
        int i = 0;
        int ssidLen = body[i++] & 0xFF;
        String newSsid = new String(body, i, ssidLen, StandardCharsets.UTF_8);
        i += ssidLen;
        int pawLen = body[i++] & 0xFF;
        String newPassword = new String(body, i, pawLen, StandardCharsets.UTF_8);
        i += pawLen;
        int newCipher = body[i++] & 0xFF;
        int codeLen = body[i++] & 0xFF;
        String scanCode = new String(body, i, codeLen, StandardCharsets.UTF_8);
        int result = pid.equals(scanCode) ? 0 : 2301;
        if (result == 0) {
            ssid = newSsid;
            password = newPassword;
            cipher = newCipher;
            // Again no router connection is made: accepting the scan code alone is enough to start
            // answering searches.
            onLan = true;
        }
        return frame(0x17, new byte[]{(byte) (result >> 8), (byte) result});
    }

    // 帧：AA BB 命令码 长度 校验和 00 00 + body；命令码与校验和不符返回null
    private static byte[] readFrame(byte[] data, int length, int cmd) {
        if (length < 7 || data[0] != (byte) 0xAA || data[1] != (byte) 0xBB || (data[2] & 0xFF) != cmd) {
            return null;
        }
        int len = data[3] & 0xFF;
        if (7 + len > length) {
            return null;
        }
        byte[] body = new byte[len];
        System.arraycopy(data, 7, body, 0, len);
        return (data[4] & 0xFF) == sum(body) ? body : null;
    }

    private static byte[] frame(int cmd, byte[] body) {
        byte[] data = new byte[7 + body.length];
        data[0] = (byte) 0xAA;
        data[1] = (byte) 0xBB;
        data[2] = (byte) cmd;
        data[3] = (byte) body.length;
        data[4] = (byte) sum(body);
        System.arraycopy(body, 0, data, 7, body.length);
        return data;
    }

    private static int sum(byte[] body) {
        int sum = 0;
        for (byte b : body) {
            sum += b & 0xFF;
        }
        return sum & 0xFF;
    }
}
