/*
 * Returns the phone's current Wi-Fi IPv4 address as the little-endian int that WifiInfo gives,
 * which ByteUtil.intToIp turns into text.
 */
package com.garrevan.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    //手机Wi-Fi的IP地址
    public static int getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getIpAddress();
    }
}
