/*
 * Adds a device to a Wi-Fi network in one of two ways and reports the outcome through a
 * ConfigListener. In SmartConfig mode, smartStart starts a thread that binds a random port,
 * encodes the phone IP, that port, the password and the SSID into an int array, and sends it over
 * and over as the lengths of broadcast UDP packets and as multicast group addresses, for up to 60
 * s. A receive thread and a search thread run alongside it, and either one ends the session by
 * setting the shared cancelled flag. In AP mode, startAP joins the device hotspot, sends a framed
 * configuration packet over TCP, returns the phone to the router network and then searches for the
 * device. AP worker threads are keyed by name in threadFlags, so a later startAP or cancel can
 * make earlier ones stop.
 */
package com.garrevan.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AddDeviceUtil {
    private static final String TAG = AddDeviceUtil.class.getSimpleName();
    /**
     * Shared stop flag read by every worker loop. It is volatile so that a write from one thread,
     * such as the receiver on success, is seen by the sender and search loops.
     */
    private volatile boolean cancelled = false;
    /**
     * Opened by SmartConfigThread on the chosen port. Whichever thread ends the session closes it
     * and sets it to null.
     */
    private ServerSocket serverSocket = null;
    /**
     * Random TCP port picked by SmartConfigThread; the UDP receive socket uses port + 1. A value
     * of 0 after the bind attempts means no pair could be opened.
     */
    private int port = 0;
    private WifiUtil wifiUtil = null;
    /**
     * In encodeSmartData, a value of 1 sets bit 5 of the platform byte; any other value leaves
     * that bit clear.
     */
    private int bindType = 1;
    /**
     * Static, so it is shared by all instances, and each constructor overwrites it.
     */
    public static Context sContext;
    private ConfigListener listener;
    /**
     * Compared with the AP reply code so that a mismatch is reported as
     * DEVICE_WIFI_CONFIG_MODEL_NOT_MATCH rather than as a generic connect failure.
     */
    private final int modelMismatchCode = 2301;//产品不匹配错误码
    /**
     * Maps an AP thread name (the threadSeq number as a string) to whether that thread may still
     * act. startAP clears every existing entry before adding its own entry as true.
     */
    private Map<String, Boolean> threadFlags = new ConcurrentHashMap<String, Boolean>(6);
    /**
     * TCP port on the hotspot's DHCP server address that receives the AP configuration packet.
     */
    private final int configPort = 7681;


    /**
     * SDK全局参数设置
     *
     * @param cxt 应用上下文
     */
    public AddDeviceUtil(Context cxt) {
        // Uses the application context so that the static field does not hold the caller's
        // context.
        sContext = cxt.getApplicationContext();
    }

    /**
     * 添加设置设备入口
     *
     * @param bindType  绑定功能类型
     * @param listener  添加设备结果回调
     */
    public AddDeviceUtil(Context cxt, int bindType, ConfigListener listener) {
        sContext = cxt.getApplicationContext();
        this.bindType = bindType;
        this.listener = listener;
    }

    /**
     * 开启日志
     *
     * @param isDeBug       是否开启
     * @param isWriteExtSD  是否写入到SD卡中
     * @param level         日志等级
     */
    public void enableLog(boolean isDeBug, boolean isWriteExtSD, int level) {
        LogUtil.enableLog(isDeBug, isWriteExtSD, level);
    }

    /**
     * 系统日志路径设置
     */
    public void setLogPath(Context cxt, String path) {
        LogUtil.setLogPath(sContext, path);
    }


    /**
     * 动态设置当前绑定的类型，如果在SDK初始化传bindType没有设置正确可以动态设置
     *
     * @param configType 绑定的类型
     */
    public void setBindType(int configType) {
        bindType = configType;
    }

    /**
     * 设置配置监听
     */
    public void setConfigListener(ConfigListener configListener) {
        listener = configListener;
    }

    /**
     * 取消本次绑定，调用此方法后配网线程终止（设备不会被添加）。
     */
    public void cancel(String pid) {
        LogUtil.d(TAG, "取消添加");
        // Stops the SmartConfig sender, receiver and search loops at their next check of the flag.
        cancelled = true;
        
        // In AP mode, clearing every thread flag makes each BindDeviceThread return at its next
        // threadInConfig check without calling the listener.
        if (apMode) {
            for (Map.Entry<String, Boolean> entry : threadFlags.entrySet()) {
                entry.setValue(false);
            }

            // The reconnect to the router runs on its own thread because wifiUtil.connect may
            // block the caller.
            if (!routerSsid.equals(wifiUtil.getCurrentSSID())) {//Link上目标wifi
                new Thread(new Runnable() {
                    public void run() {
                        LogUtil.d(TAG, "cancel connect ssid: " + routerSsid);
                        wifiUtil.connect(routerSsid, null);
                    }

                }).start();
            }
        }
    }

    /**
     * Builds the success message from the device's JSON reply. Missing keys become empty strings
     * via optString. The IV is the current time in whole seconds as a decimal string (12345678 ms
     * gives "12345"), and the key is ByteUtil.encode applied to those IV bytes with the pin.
     */
    static AddDeviceMessage buildMessage(JSONObject receiveJSON) {
        String did = receiveJSON.optString("did");
        String pin = receiveJSON.optString("pin");
        String did_iv = receiveJSON.optString("type");
        String aes_iv = String.valueOf(System.currentTimeMillis() / 1000);
        String aes_key = ByteUtil.encode(aes_iv.getBytes(), pin);
        return new AddDeviceMessage(did, aes_key, aes_iv, did_iv);
    }

    // =========================SmartConfig模式========================

    /**
     * 初始化SmartConfig配置
     *
     * @param ssid 路由器SSID
     * @param password 路由器Password
     */
    public void configDevice(String pid, String ssid, String password) {
        // Constant.PLATFORM_ID is global and is read later by encodeSmartData. A null ssid skips
        // sending credentials and only searches; cancelled is reset first because the search loop
        // does not run while the flag is true.
        Constant.PLATFORM_ID = 0;
        if (ssid == null) {
            cancelled = false;
            new SearchDeviceThread(pid).start();
        } else
            smartStart(pid, ssid, password);
    }

    /**
     * 初始化SmartConfig配置
     *
     * @param ssid 路由器SSID
     * @param password 路由器Password
     * @param bindType 绑定类型
     * @param listener 添加结果监听回调
     */
    public void configDevice(String pid, String ssid, String password, int bindType, ConfigListener listener) {
        // Stores the bind type and listener, then follows the same path as the three-argument
        // overload.
        this.bindType = bindType;
        this.listener = listener;
        configDevice(pid, ssid, password);
    }

    /**
     * 初始化SmartConfig配置
     *
     * @param ssid 路由器SSID
     * @param password 路由器Password
     * @param platformId 设备平台类型
     */
    public void configDevice(String pid, String ssid, String password, int platformId) {
        // Same as the platform-0 overload, except that the caller's platform ID goes into the low
        // bits of the platform byte.
        Constant.PLATFORM_ID = platformId;
        if (ssid == null) {
            cancelled = false;
            new SearchDeviceThread(pid).start();
        } else
            smartStart(pid, ssid, password);
    }

    /**
     * 初始化SmartConfig配置
     *
     * @param ssid 路由器SSID
     * @param password 路由器Password
     * @param platformId 设备平台类型
     * @param bindType 绑定类型
     * @param listener 添加结果监听回调
     */
    public void configDevice(String pid, String ssid, String password, int platformId, int bindType, ConfigListener listener) {
        // Stores the bind type and listener, then delegates with the given platform ID.
        this.bindType = bindType;
        this.listener = listener;
        configDevice(pid, ssid, password, platformId);
    }

    /**
     * 初始化SmartConfig配置
     *
     * @param ssid 路由器SSID
     * @param password 路由器Password
     */
    public void configGomeDevice(String pid, String ssid, String password) {
        // Same flow as configDevice, but with platform ID 1.
        Constant.PLATFORM_ID =1;
        if (ssid == null) {
            cancelled = false;
            new SearchDeviceThread(pid).start();
        } else
            smartStart(pid, ssid, password);
    }

    /**
     * 配网
     *
     * @param ssid 路由器SSID
     * @param password 路由器Password
     */
    public void smartStart(String pid, String ssid, String password) {
        cancelled = false;
        routerSsid = ssid;
        routerPassword = password;
        // Clearing apMode means that cancel will not touch the Wi-Fi connection for this session.
        apMode = false;

        new SmartConfigThread(pid, ssid, password).start();
    }

    //SmartConfig配网线程
    class SmartConfigThread extends Thread {
        private String ssid;
        private String password;
        private String pid;

        public SmartConfigThread(String pid, String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
            this.pid = pid;
        }

        @Override
        public void run() {
            // Runs one SmartConfig session: bind sockets, start the helper threads, then send the
            // encoded data until cancelled or timed out.
            DatagramSocket recvSocket = null;
            // Makes up to five attempts. Each needs both TCP on port and UDP on port + 1; if
            // either fails, the TCP socket is closed and port is reset to 0.
            for (int i = 5; i > 0; i--) {
                try {
                    // Math.random() is in [0,1), so the port falls in 10000..49999.
                    port = (int) (10000 + Math.random() * 40000);
                    serverSocket = new ServerSocket(port);
                    recvSocket = new DatagramSocket(port + 1);
                    // The 5 s timeout lets the receive loop wake up and recheck cancelled when no
                    // datagram arrives.
                    recvSocket.setSoTimeout(5000);
                    break;
                } catch (Exception e) {
                    LogUtil.e(TAG, "Can not listen to:" + e);
                    port = 0;
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                            serverSocket = null;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
            // port is still 0 only if all five attempts failed. In that case the session ends at
            // once with onFail and no helper threads are started.
            if (port == 0) {
                cancelled = true;
                LogUtil.e(TAG, "启动配网错误，配网失败！");
                listener.onFail();
                return;
            }
            // The receive thread takes ownership of recvSocket and closes it when its loop ends.
            new BroadcastReceiveThread(recvSocket).start();

            new SearchDeviceThread(pid).start();

            int localIp = NetworkUtil.getIpAddress(sContext);
            // The data is encoded once and resent unchanged on every round.
            int[] smartData = encodeSmartData(localIp, port, ssid, password);
            long starttime = System.currentTimeMillis();
            int count = 0;
            // Ends when the receiver or search thread sets cancelled, or after 60 s, when it sets
            // cancelled itself so the helpers also stop.
            while (!cancelled) {
                long elapsed = System.currentTimeMillis() - starttime;
                if (elapsed > 60000) {
                    cancelled = true;
                    LogUtil.e(TAG, "Smart配网方式超时！");
                    listener.onFail();
                    break;
                }

                // Rounds 0, 4, 8 and so on send the broadcast form; the three rounds in between
                // send the multicast form.
                if (count % 4 == 0) {
                    LogUtil.e(TAG, "添加设备之广播包");
                    sendBroadcast(smartData);
                } else {
                    LogUtil.e(TAG, "添加设备之多播包");
                    sendMulticast(smartData);
                }
                ++count;
            }

            // Closes the server socket here only if the receive thread has not already closed it
            // and set it to null.
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    serverSocket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }
    }

    class BroadcastReceiveThread extends Thread {
        private DatagramSocket recvSocket = null;

        public BroadcastReceiveThread(DatagramSocket recvSocket) {
            this.recvSocket = recvSocket;
        }

        /**
         * A null socket means the bind step never produced one, so there is nothing to listen on.
         */
        public void run() {
            if (recvSocket == null) {
                return;
            }
            byte[] buf = new byte[512];
            while (!cancelled) {
                DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
                try {

                    // Sleeps 1 s before each receive; with the 5 s timeout, an empty pass takes up
                    // to about 6 s.
                    Thread.sleep(1000);
                    LogUtil.d(TAG, "接收添加设备广播包");
                    // A timeout or a reply that is not valid JSON throws; the catch below logs it
                    // and the loop tries again.
                    recvSocket.receive(receivePacket);
                    String strReceive = new String(receivePacket.getData(), 0, receivePacket.getLength());
                    LogUtil.d(TAG, strReceive);
                    JSONObject jsonParam = new JSONObject(strReceive);
                    LogUtil.d(TAG, "Receive add success broadcast.");
                    // The success callback runs before cancelled is set, and setting the flag then
                    // stops the sender and the search thread.
                    listener.onSuccess(buildMessage(jsonParam));
                    cancelled = true;
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                            serverSocket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                } catch (Exception e) {
                    LogUtil.d(TAG, "Broadcast recv exception " + e.getMessage());
                }
            }

            // The socket is closed on every exit from the loop, on success or on cancel.
            if (recvSocket != null) {
                recvSocket.close();
            }
        }
    }

    /**
     * Broadcasts search requests and parses replies through a BroadcastCodec until a reply matches
     * or the session is cancelled.
     */
    class SearchDeviceThread extends Thread {
        private String pid;

        public SearchDeviceThread(String pid) {
            this.pid = pid;
        }

        @Override
        public void run() {
            DatagramSocket socket = null;

            try {
                // Waits 1 s before the first search broadcast.
                sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }


            // One codec holds the listener and pid for the whole search.
            BroadcastCodec broadcastCodec = new BroadcastCodec(listener, pid);
            while (!cancelled) {
                try {
                    // The socket is created once and reused. Its 2 s timeout is what ends each
                    // receiveSearchReply round, because that method only returns on a match or an
                    // exception.
                    if (socket == null) {
                        socket = new DatagramSocket();
                        socket.setSoTimeout(2000);
                    }
                    // A send, a 200 ms pause, then reading replies until a timeout throws. Each
                    // timeout leads to a fresh broadcast.
                    sendSearchBroadcast(socket, broadcastCodec);
                    Thread.sleep(200);
                    receiveSearchReply(socket, broadcastCodec);
                } catch (IOException e) {
                    LogUtil.d(TAG, "接收设备信息超时，本次搜索V2.0设备失败");
                } catch (InterruptedException e) {
                    LogUtil.d(TAG, "程序异常，本次搜索V2.0设备失败");
                }
            }

            if (socket != null) {
                socket.close();
            }
        }

        /**
         * Sends the codec's encoded request to the limited broadcast address on UDP port 7680.
         */
        private void sendSearchBroadcast(DatagramSocket socket, BroadcastCodec codec) throws IOException, InterruptedException {
            LogUtil.d(TAG, "发送搜索设备广播包");
            byte[] sendData = codec.encodePacket();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
                    InetAddress.getByName("255.255.255.255"), 7680);
            socket.send(sendPacket);
        }

        /**
         * Expected frame: 0xAA 0xBB, a command byte that must be 11, a body length, a checksum,
         * two skipped bytes, then the body. The checksum is the sum of the body bytes mod 256; for
         * example, a body of 0x10 0xF5 sums to 0x105 and must carry 0x05.
         */
        private void receiveSearchReply(DatagramSocket socket, BroadcastCodec codec) throws IOException {
            byte[] receiveData = new byte[512];
            while (true) {
                int offset = 0;

                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                socket.receive(receivePacket);
                // The sender address is handed to the codec before validation, so the codec sees
                // the source of the packet being parsed.
                codec.setExtraInfo(receivePacket.getAddress().getHostAddress());
                if (receiveData[offset] == (byte) 0xAA && receiveData[offset + 1] == (byte) 0xBB) {
                    offset += 2; // 跳过帧头

                    if ((receiveData[offset++] & 0xFF) != 11) {
                        LogUtil.e(TAG, "广播命令码错误.");
                        continue;
                    }

                    int length = receiveData[offset++] & 0xFF;
                    int checksum = receiveData[offset++] & 0xFF;
                    // Skips the two bytes that follow the checksum, so the body starts at offset
                    // 7.
                    offset += 2;

                    byte[] body = new byte[length];
                    System.arraycopy(receiveData, offset, body, 0, length);

                    int tail = 0;
                    for (byte b : body) {
                        tail += (b & 0xFF);
                    }
                    tail = tail & 0xFF;
                    if (tail != checksum) {//校验有误
                        LogUtil.e(TAG, "广播包数据校验和错误" + tail + "  " + checksum);
                        continue;
                    }

                    // True means the wanted device answered. Setting cancelled stops this search
                    // and every other loop in the session.
                    boolean ret = codec.parseResponse(body, null);
                    if (ret) { // 	当前设备已搜到，命令执行成功
                        cancelled = true;
                        break;
                    }
                } else { //包头错误
                    LogUtil.e(TAG, "广播包数据头错误.");
                }
            }
        }
    }

    /**
     * Encodes one value as three broadcast packets to port 7683 whose payloads are all zero bytes;
     * only their lengths carry data. Length 1 is seqid, plus 0x40 when code >= 128. Length 2 is
     * code, raised by 128 when below 128. Length 3 is their XOR with bit 7 set. For code 65 and
     * seqid 3: 3, 193, then 3 ^ 193 = 194.
     */
    private DatagramPacket[] buildPackets(int code, int seqid) throws UnknownHostException {
        DatagramPacket packets[] = new DatagramPacket[3];
        int len = code >= 128 ? 0x40 : 0;
        len += seqid;
        byte[] head = new byte[len];
        packets[0] = new DatagramPacket(head, head.length,
                InetAddress.getByName("255.255.255.255"), 7683);

        byte[] type = new byte[code < 128 ? code + 128 : code];
        packets[1] = new DatagramPacket(type, type.length,
                InetAddress.getByName("255.255.255.255"), 7683);

        int dst = len ^ type.length;
        dst |= 0x80;
        dst &= 0xff;
        byte[] seq = new byte[dst];
        packets[2] = new DatagramPacket(seq, seq.length,
                InetAddress.getByName("255.255.255.255"), 7683);

        return packets;
    }

    /**
     * Sends three empty marker packets, then one triple per index. Index 0 carries the array
     * length with seqid 1, and index i carries element i-1 with seqid i+1.
     */
    private void sendBroadcast(int[] smartData) {
        DatagramPacket packetHead = null;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            byte[] emptyData = new byte[0];
            packetHead = new DatagramPacket(emptyData, 0, InetAddress.getByName("255.255.255.255"), 7683);
            socket.send(packetHead);
            socket.send(packetHead);
            socket.send(packetHead);
            Thread.sleep(5);
            // The i <= 63 guard caps a round at 64 triples: the length plus the first 63 elements.
            for (int i = 0; i <= smartData.length; i++) {
                if (i <= 63) {
                    DatagramPacket[] packets;
                    if (i == 0) {
                        packets = buildPackets(smartData.length, 1);
                    } else {
                        packets = buildPackets(smartData[i - 1], i + 1);
                    }
                    socket.send(packets[0]);
                    Thread.sleep(5);
                    socket.send(packets[1]);
                    Thread.sleep(5);
                    socket.send(packets[2]);
                    Thread.sleep(5);
                }
            }
            // Any exception ends the round silently, and finally closes the socket in every case.
            Thread.sleep(100);
        } catch (Exception e) {
            // 本轮发送失败时直接放弃
        } finally {
            if (socket != null) socket.close();
        }
    }

    // SmartConfig编码
    private int[] encodeSmartData(int ipToInt, int apiPort, String ssid, String password) {
        // Layout: the four IP bytes, lowest byte of the int first; the port high byte then low
        // byte; the password bytes, a 0 separator and the SSID bytes; then a 0, the platform byte
        // and an XOR checksum. For password "ab" and SSID "x", the message is 4 bytes and the
        // array has 6 + 4 + 3 = 13 entries; port 12345 gives 0x30, 0x39.
        int ip[] = new int[6];
        ip[0] = ipToInt & 0xff;
        ip[1] = ipToInt >> 8 & 0xff;
        ip[2] = ipToInt >> 16 & 0xff;
        ip[3] = ipToInt >> 24 & 0xff;

        ip[4] = apiPort >> 8 & 0xff;
        ip[5] = apiPort & 0xff;
        String message = password + '\0' + ssid;
        int data[] = new int[6 + message.getBytes().length + 3];
        for (int i = 0; i < 6 + message.getBytes().length; i++) {
            if (i < 6) {
                data[i] = ip[i];
            } else {
                data[i] = message.getBytes()[i - 6];
            }
            // Java bytes are signed, so a byte such as -17 is stored as 239, which keeps every
            // entry in 0..255.
            if (data[i] < 0) data[i] += 256;
        }

        data[6 + message.getBytes().length] = 0;

        int bindFlag =0;
        if (bindType == 1) {
            bindFlag =1;
        }
        // For example, platform 1 with bindType 1 gives 1 | 32 = 33.
        data[6 + message.getBytes().length+1] = (byte) (Constant.PLATFORM_ID | bindFlag << 5); //低位为平台ID，第5位为绑定类型

        // The last slot starts at 0 and ends as the XOR of every entry before it.
        int count = data.length;
        for (int i = 0; i < count - 1; i++) {
            data[count - 1] ^= data[i]; // 最后一位是数据的异或校验和
        }

        return data;
    }

    /**
     * Encodes the data in multicast destination addresses, sending one space byte to port 1234
     * each time.
     */
    private void sendMulticast(int[] smartData) {
        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket();
            // The header address carries the array length; for 13 entries it is 234.126.13.170.
            // The header is sent twice before the first pair.
            InetAddress headAddr = InetAddress.getByName("234.126" + "." + smartData.length + "." + 0xaa);
            byte payload[] = " ".getBytes();
            DatagramPacket packet = new DatagramPacket(payload, 1, headAddr, 1234);
            for (int i = 0; i < smartData.length; i += 2) {

                if (i == 0) {
                    packet.setAddress(headAddr);
                    socket.send(packet);
                    Thread.sleep(5);
                    socket.send(packet);
                    Thread.sleep(5);
                }
                InetAddress addr;
                // Each step sends two entries as the last two octets, with i as the second octet.
                // With 13 entries the last step is 234.12.d12.0, because there is no partner for
                // the odd final entry.
                if ((i + 1) >= smartData.length) {
                    addr = InetAddress.getByName("234." + i + "." + smartData[i] + "." + 0);
                } else {
                    addr = InetAddress.getByName("234." + i + "." + smartData[i] + "." + smartData[i + 1]);
                }

                packet.setAddress(addr);
                socket.send(packet);
                Thread.sleep(5);
            }
            Thread.sleep(100);
        } catch (UnknownHostException e1) {
            LogUtil.e(TAG, "UnknownHostException." + e1.getMessage());
        } catch (IOException e1) {
            LogUtil.e(TAG, "sendMuiltcast===>Communication exception." + e1.getMessage());
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            // The socket is closed after every round, whatever exception was logged.
            if (socket != null) socket.close();
        }
    }


    // =========================AP模式========================
    private boolean apMode = false;
    /**
     * Remembered so that BindDeviceThread and cancel can switch the phone back to the router
     * network.
     */
    private String routerSsid = null;
    private String routerPassword = null;
    private String scanCode;
    private String deviceSsid;
    /**
     * Incremented by each startAP call. Its string form is both the new thread's name and its key
     * in threadFlags.
     */
    private int threadSeq = 0;

    /**
     * 初始化AP配置
     *
     * @param scanCode  设备扫码
     * @param ssid 路由器SSID
     * @param password 路由器Password
     * @param deviceSSID 设备热点的SSID
     */
    public void startAP(String scanCode, String ssid, String password, String deviceSSID, ConfigListener listener) {
        // The password is masked in the log.
        LogUtil.i(TAG, "startAP scanCode,ssid,password,deviceSSID : " + scanCode + "," + ssid + "," + "******" + "," + deviceSSID);
        // An empty scan code or router SSID is reported as PARAM_ERROR, and no thread is started.
        if (TextUtils.isEmpty(scanCode) || TextUtils.isEmpty(ssid)) {
            if (listener != null)
                listener.onApConfig(ConfigListener.ApConfigCodeMessage.PARAM_ERROR);
            return;
        }
        cancelled = false;
        routerSsid = ssid;
        routerPassword = password;
        this.scanCode = scanCode;
        deviceSsid = deviceSSID;
        apMode = true;
        this.listener = listener;

        // wifiUtil is created lazily here and Wi-Fi is switched on. Unlike getWifiUtil, no scan is
        // started.
        if (wifiUtil == null) {
            wifiUtil = new WifiUtil(sContext);
            wifiUtil.openWifi();
        }

        //关闭已存在线程
        for (Map.Entry<String, Boolean> entry : threadFlags.entrySet()) {
            // Marks every earlier BindDeviceThread as stopped. They return quietly at their next
            // flag check.
            entry.setValue(false);
        }

        // For example, a second call sets threadSeq to 2, adds "2" as true and leaves "1" false.
        threadSeq++;
        threadFlags.put(String.valueOf(threadSeq), true);

        Thread bindDeviceThread = new BindDeviceThread();
        // The name must match the map key, because threadInConfig looks up the flag by getName().
        bindDeviceThread.setName(String.valueOf(threadSeq));
        bindDeviceThread.start();
    }

    //连接热点，发送命令，返回结果
    class BindDeviceThread extends Thread {
        @Override
        public void run() {
            // Steps: check the router SSID is visible, join the hotspot, open TCP to the hotspot
            // server, send the config, start the search, then return to the router. Callbacks fire
            // only while this thread's flag is still true.
            LogUtil.i(TAG, "BindDeviceThread start: ");
            long startTime = System.currentTimeMillis();

            //检查路由器wifi是否可用
            LogUtil.d(TAG, "Device wifi is online: " + deviceSsid);
            // The router SSID must be visible before leaving it; otherwise ROUTE_WIFI_NOT_OPEN is
            // reported.
            if (!wifiUtil.isSSIDAvailable(routerSsid)) {
                if (threadInConfig(this.getName()) && listener != null) {
                    listener.onApConfig(ConfigListener.ApConfigCodeMessage.ROUTE_WIFI_NOT_OPEN);
                }
                return;
            }
            LogUtil.d(TAG, "验证设备是否开启用时：" + (System.currentTimeMillis() - startTime), true);

            LogUtil.d(TAG, "Route wifi is online :" + routerSsid);
            startTime = System.currentTimeMillis();
            boolean connectResult = false;
            // Joins the device hotspot with no password, and only while this thread is still
            // current.
            if (threadInConfig(this.getName()))
                connectResult = connect(deviceSsid, null, this.getName());

            // Also waits for the SSID to match and for an IP address to be assigned.
            if (connectResult)
                connectResult = isConnectWifiSuccess(deviceSsid, this.getName());

            if (!connectResult) {
                if (threadInConfig(this.getName())) {
                    // On failure the phone goes back to the router before the failure is reported.
                    wifiUtil.connect(routerSsid, null);
                    LogUtil.d(TAG, "Connect to ap failed: " + deviceSsid);
                    if (listener != null)
                        listener.onApConfig(ConfigListener.ApConfigCodeMessage.CONNECT_DEVICE_WIFI_FAILED);
                }
                return;
            }

            LogUtil.d(TAG, "Connect to ap success: " + deviceSsid);
            LogUtil.d(TAG, "切换到设备ap用时：" + (System.currentTimeMillis() - startTime));

            LogUtil.d(TAG, "ap 分配 ip=" + ByteUtil.intToIp(wifiUtil.getCurrWifiInfo().getIpAddress()));

            TcpClient tcpClient = new TcpClient();
            // The device is reached at the hotspot's DHCP server address.
            String ip = ByteUtil.intToIp(wifiUtil.getDhcpInfo().serverAddress);
            LogUtil.d(TAG, "AP server address :" + ip);

            // 连接设备配网端口
            boolean socketResult = false;
            if (threadInConfig(this.getName()))
                socketResult = tcpClient.connect(ip, configPort);

            if (!socketResult) {//连接失败，连接路由器wifi
                if (threadInConfig(this.getName())) {
                    wifiUtil.connect(routerSsid, null);
                    if (listener != null)
                        listener.onApConfig(ConfigListener.ApConfigCodeMessage.CONNECT_DEVICE_WIFI_FAILED);
                }
                return;
            }
            LogUtil.d(TAG, "Device socket connected success");

            // A last check before sending, so that a superseded thread does not write to the
            // device.
            if (!threadInConfig(this.getName())) {
                return;
            }

            // Nonzero means the device reported an error, or -1 when no reply was read.
            int errorCode = sendConfigAndReadResult(tcpClient);
            if (errorCode != 0) {
                connect(routerSsid, null, this.getName());
                if (listener != null) {
                    if (modelMismatchCode == errorCode) {
                        listener.onApConfig(ConfigListener.ApConfigCodeMessage.DEVICE_WIFI_CONFIG_MODEL_NOT_MATCH);
                    } else {
                        listener.onApConfig(ConfigListener.ApConfigCodeMessage.CONNECT_DEVICE_WIFI_FAILED);
                    }
                }
                return;
            }

            // After a successful config, searches for the device using the scan code as the pid.
            // The search runs until a match or until cancel.
            new SearchDeviceThread(scanCode).start();

            LogUtil.d(TAG, "重新连接到路由wifi,ssid,password:" + routerSsid + "," +
                    "******");
            // Starts from connectResult, which is true at this point.
            boolean connectRouteWifiResult = connectResult;
            if (threadInConfig(this.getName()))
                connectRouteWifiResult = connect(routerSsid, null, this.getName());
            LogUtil.d(TAG, "重新连接到路由wifi:" + connectRouteWifiResult);
            if (connectRouteWifiResult) {
                connectRouteWifiResult = isConnectWifiSuccess(routerSsid, this.getName());
            }

            if (threadInConfig(this.getName())) {
                if (listener != null)
                    listener.onApConfig(connectRouteWifiResult ? ConfigListener.ApConfigCodeMessage.RESTORE_WIFI_SUCCESS :
                            ConfigListener.ApConfigCodeMessage.RESTORE_WIFI_FAIL);

                LogUtil.d(TAG, "是否成功还原WiFi:" + connectRouteWifiResult);
                // On failure, one more connect attempt is made and the hotspot entry is kept.
                if (!connectRouteWifiResult) {
                    connect(routerSsid, null, this.getName());
                    return;
                }
                // Passes the result of isExsits for the device SSID to remove on the list from
                // getConfiguration.
                wifiUtil.getConfiguration().remove(wifiUtil.isExsits(deviceSsid));
            }

        }

        /**
         * Returns -1 if the packet could not be built or if every attempt threw. Otherwise it
         * returns the code from the first reply read, even when that code is an error.
         */
        private int sendConfigAndReadResult(TcpClient tcpClient) {
            int errorCode = -1;
            int cipherIndex = wifiUtil.checkWifiCipherIndex(routerSsid);

            byte[] data = buildApPacket(routerSsid, routerPassword, cipherIndex, scanCode);
            if (data != null) {
                // Up to three attempts, with 500 ms between retries and a 100 ms wait after each
                // send.
                for (int i = 0; i < 3; i++) {
                    LogUtil.d(TAG, "第" + (i + 1) + "次发送");
                    try {
                        if (i > 0) {
                            Thread.sleep(500);
                        }
                        tcpClient.send(data);
                        Thread.sleep(100); // 等待100ms，接收数据

                        byte[] receiveBuf = new byte[9];
                        tcpClient.receive(receiveBuf);
                        // 第8、7字节组成响应码
                        byte[] dst = new byte[2];
                        // Bytes 8 and 7 of the 9-byte reply are passed to bytesToInt in that
                        // order.
                        dst[0] = receiveBuf[8];
                        dst[1] = receiveBuf[7];
                        errorCode = ByteUtil.bytesToInt(dst, 0);
                        LogUtil.d(TAG, "Response from ap:" + errorCode);
                        break;
                    } catch (Exception e) {
                        LogUtil.i(TAG, e.getMessage());
                    }
                }
            }
            // The TCP connection is closed whatever the outcome.
            tcpClient.close();
            return errorCode;
        }

    }


    //AP配网编码
    private byte[] buildApPacket(String ssid, String password, int cipherIndex, String scanCode) {
        // Head is 0xAA 0xBB, command 0x17, body length, checksum and two zero bytes. Body is SSID
        // length and bytes, password length and bytes, cipher index, then scan code length and
        // bytes. For SSID "ab", no password, cipher 2 and code "xyz", the body is 9 bytes summing
        // to 565, so the checksum byte is 53.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(scanCode))
            return null;

        int ssidLen = ssid.getBytes().length;
        int pawLen = 0;
        if (!TextUtils.isEmpty(password)) {
            pawLen = password.getBytes().length;
        }

        int scanCodeLen = scanCode.getBytes().length;
        byte[] body = new byte[4 + ssidLen + pawLen + scanCodeLen];

        byte[] head = new byte[7];

        head[0] = (byte) 0xAA;
        head[1] = (byte) 0xBB;

        int cmdType = 0x17;
        head[2] = (byte) cmdType;

        head[3] = (byte) body.length; // body数据长度

        // Both bytes are zero but are still added into the checksum below.
        head[5] = 0x0;
        head[6] = 0x0;
        int i = 0;
        body[i++] = (byte) (ssidLen & 0xFF);
        System.arraycopy(ssid.getBytes(), 0, body, i, ssidLen);
        i += ssidLen;
        body[i++] = (byte) (pawLen & 0xFF);
        if (pawLen > 0) {
            System.arraycopy(password.getBytes(), 0, body, i, pawLen);
            i += pawLen;
        }
        body[i++] = (byte) cipherIndex;
        body[i++] = (byte) (scanCodeLen & 0xFF);
        System.arraycopy(scanCode.getBytes(), 0, body, i, scanCodeLen);

        //计算校验
        int bsum = head[5] & 0xFF;
        bsum += (head[6] & 0xFF);
        for (byte b : body) {
            bsum += (b & 0xFF);
        }
        head[4] = (byte) (bsum & 0xFF);
        byte[] data = new byte[head.length + body.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(body, 0, data, head.length, body.length);
        return data;
    }

    //判断当前线程是否仍在配网中
    public boolean threadInConfig(String threadName) {
        // True only when the map is non-empty and this thread's flag is true; startAP and cancel
        // make older flags false.
        if (threadFlags.isEmpty() || !threadFlags.get(threadName))
            return false;

        return true;
    }

    //连接wifi
    public boolean connect(String ssid, String paw, String threadName) {
        // Tries connectWifi, then retries once a second. It returns true only if a call succeeds
        // while reconnectCount is below 10, that is, within the first ten calls. An interrupt or a
        // superseded thread returns false at once.
        int reconnectCount = 0;
        while (!wifiUtil.connectWifi(ssid, paw) && reconnectCount < 10) {
            reconnectCount++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }

            if (!threadInConfig(threadName))
                return false;
        }
        return reconnectCount < 10;
    }

    //是否连接上目标wifi
    public boolean isConnectWifiSuccess(String targetSsid, String threadName) {
        // Polls the current SSID once a second, up to ten times, then also requires an IP address.
        // It stops early with false if interrupted or superseded.
        if (targetSsid == null) {
            return false;
        }

        int checkTimes = 0;
        String curSsid;
        while (!targetSsid.equals(curSsid = wifiUtil.getCurrentSSID())) {

            if (checkTimes >= 10) {
                break;
            }

            LogUtil.d(TAG, "target ssid=" + targetSsid + " curSsid=" + curSsid);

            checkTimes++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }

            if (!threadInConfig(threadName))
                return false;
        }

        if (checkTimes < 10 && !isGetIpSuccess(threadName))
            return false;

        return checkTimes < 10;
    }

    //是否获取到ip
    public boolean isGetIpSuccess(String threadName) {
        // Polls the Wi-Fi IP once a second, up to ten times; 0 means no address has been assigned
        // yet.
        int checkTimes = 0;

        int ip = wifiUtil.getCurrWifiInfo().getIpAddress();
        LogUtil.d(TAG, "isGetIpSuccess Address 1 =" + ip);

        // Read only for logging; the result depends only on the phone's own address.
        String apServerIp = ByteUtil.intToIp(wifiUtil.getDhcpInfo().serverAddress);

        LogUtil.d(TAG, "AP server address :" + apServerIp);

        while (ip == 0) {

            if (checkTimes >= 10) {
                break;
            }
            checkTimes++;
            try {
                Thread.sleep(1000);
                ip = wifiUtil.getCurrWifiInfo().getIpAddress();
                LogUtil.d(TAG, "isGetIpSuccess Address 2 =" + ip);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }

            if (!threadInConfig(threadName))
                return false;
        }

        return checkTimes < 10;
    }

    /**
     * Lazily creates the helper, turns Wi-Fi on and starts a scan, then returns the same instance
     * on later calls.
     */
    public WifiUtil getWifiUtil() {
        if (wifiUtil == null) {
            wifiUtil = new WifiUtil(sContext);
            wifiUtil.openWifi();
            wifiUtil.startScan();
        }
        return wifiUtil;
    }

}
