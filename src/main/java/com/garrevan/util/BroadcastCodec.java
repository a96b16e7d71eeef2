/*
 * Builds the LAN search frame for one pid and turns JSON search replies into success callbacks.
 * encodePacket produces the request. extraInfo is read only by the log line in parseResponse, so
 * setExtraInfo has to come before parseResponse for that line to show the responder's IP. A reply
 * whose pid matches is passed to AddDeviceUtil.buildMessage and then to the listener.
 */
package com.garrevan.util;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网搜索设备的广播编解码
 */
public class BroadcastCodec {
    private static final String TAG = BroadcastCodec.class.getSimpleName();
    private static final int CMD_SEARCH = 10;//搜索请求命令码
    private final ConfigListener listener;
    private final String pid;
    private String extraInfo;//应答设备的IP

    public BroadcastCodec(ConfigListener listener, String pid) {
        this.listener = listener;
        this.pid = pid;
    }

    //搜索请求帧：AA BB 命令码 长度 校验和 00 00 + pid
    public byte[] encodePacket() {
        byte[] body = pid.getBytes(StandardCharsets.UTF_8);
        // The header is seven bytes, and bytes 5 and 6 stay zero from array initialisation; e.g.
        // pid "ab" gives body 61 62, length 2, checksum 0x61+0x62=0xC3 and nine bytes in all.
        byte[] data = new byte[7 + body.length];
        data[0] = (byte) 0xAA;
        data[1] = (byte) 0xBB;
        data[2] = (byte) CMD_SEARCH;
        data[3] = (byte) body.length;
        int sum = 0;
        for (byte b : body) {
            sum += (b & 0xFF);
        }
        // Only the low byte of the sum is kept, so the checksum wraps modulo 256.
        data[4] = (byte) (sum & 0xFF);
        System.arraycopy(body, 0, data, 7, body.length);
        return data;
    }

    public void setExtraInfo(String ip) {
        extraInfo = ip;
    }

    //解析搜索应答，pid一致时回调添加成功；extra保留未用
    public boolean parseResponse(byte[] body, Object extra) {
        try {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // optString gives an empty string when pid is absent, so a reply without pid is
            // dropped unless this codec's own pid is empty.
            if (!pid.equals(json.optString("pid"))) {
                return false;
            }
            LogUtil.d(TAG, "搜索到设备 " + json.optString("did") + " ip=" + extraInfo);
            listener.onSuccess(AddDeviceUtil.buildMessage(json));
            return true;
        } catch (JSONException e) {
            LogUtil.e(TAG, "搜索应答解析错误 " + e.getMessage());
            return false;
        }
    }
}
