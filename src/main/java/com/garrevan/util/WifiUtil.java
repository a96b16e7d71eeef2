/*
 * Works through the WifiManager of the application context: it turns Wi-Fi on, looks up SSIDs in
 * the last scan results and among saved networks, and joins a network by reusing a saved
 * configuration or adding a new one. The scan lookups read whatever results WifiManager last
 * returned, so fresh data needs startScan first. Callers pass SSIDs plain, WifiConfiguration
 * stores them quoted, and getCurrentSSID strips the quotes so the two forms can be compared.
 */
package com.garrevan.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

/**
 * Wi-Fi操作工具
 */
public class WifiUtil {
    private static final String TAG = WifiUtil.class.getSimpleName();
    private final WifiManager wifiManager;

    public WifiUtil(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    //打开Wi-Fi
    public void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void startScan() {
        wifiManager.startScan();
    }

    //当前连接的SSID，去掉引号
    public String getCurrentSSID() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        // The length check stops a lone quote from being cut. For example "\"Home\"" becomes Home,
        // and an SSID without quotes is returned unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public WifiInfo getCurrWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    public DhcpInfo getDhcpInfo() {
        return wifiManager.getDhcpInfo();
    }

    //扫描结果中是否有该SSID
    public boolean isSSIDAvailable(String ssid) {
        return findScanResult(ssid) != null;
    }

    //加密方式：0无密码，1 WEP，2 WPA/WPA2
    public int checkWifiCipherIndex(String ssid) {
        ScanResult result = findScanResult(ssid);
        if (result == null) {
            return 0;
        }
        // WPA is tested first, so capabilities such as [WPA2-PSK-CCMP][ESS] give 2. An SSID
        // missing from the scan gives 0, the same as an open network.
        if (result.capabilities.contains("WPA")) {
            return 2;
        }
        if (result.capabilities.contains("WEP")) {
            return 1;
        }
        return 0;
    }

    private ScanResult findScanResult(String ssid) {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // The first exact, case-sensitive match wins; ssid must not be null once any
                // result exists, or equals throws.
                if (ssid.equals(result.SSID)) {
                    return result;
                }
            }
        }
        return null;
    }

    //已保存的网络
    public List<WifiConfiguration> getConfiguration() {
        return wifiManager.getConfiguredNetworks();
    }

    //已保存的该SSID网络，没有则返回null
    public WifiConfiguration isExsits(String ssid) {
        List<WifiConfiguration> configs = getConfiguration();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Saved configurations keep the SSID in quotes, so the plain ssid is wrapped
                // before comparing.
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    //连接wifi：有保存的配置直接启用，否则新建配置
    public boolean connectWifi(String ssid, String password) {
        WifiConfiguration config = isExsits(ssid);
        int netId;
        // A saved network is reused with its stored settings, and the password argument is ignored
        // on this path.
        if (config != null) {
            netId = config.networkId;
        } else {
            config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            // A null or empty password gives an open network; any other password is set up as
            // WPA-PSK, never WEP.
            if (TextUtils.isEmpty(password)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            netId = wifiManager.addNetwork(config);
        }
        // addNetwork returns -1 when the configuration is rejected.
        if (netId == -1) {
            LogUtil.e(TAG, "add network failed: " + ssid);
            return false;
        }
        // Passing true disables the other networks so the phone moves to this one; true back only
        // means the request was accepted, not that the link is up.
        return wifiManager.enableNetwork(netId, true);
    }

    public boolean connect(String ssid, String password) {
        return connectWifi(ssid, password);
    }
}
