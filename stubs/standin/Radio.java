/*
 * Moves the Robolectric WifiManager connection to whichever in-range network was enabled last,
 * without checking any password, whereas a real WPA network rejects a wrong key.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * 替身：手机的Wi-Fi无线（不是真实的无线，只供测试与示例）。
 * Robolectric 的 ShadowWifiManager 只记下 SDK 的请求，从不真正连网；本类补上连网这一步：
 * 设置扫描结果（路由器 WPA2，设备热点开放），手机先连在路由器上（IP 127.0.0.1，DHCP 服务器 127.0.0.1，
 * 设备热点的地址就是本机），运行期间每当 SDK 启用一个网络，若该 SSID 在范围内就把连接切换过去。
 */
public class Radio {
    private static final int LOOPBACK = 0x0100007F;//127.0.0.1，低字节为第一段
    private final WifiManager wifiManager;
    private final ShadowWifiManager shadow;
    private final List<String> inRange = new ArrayList<>();
    private volatile boolean running;
    private Thread thread;

    public Radio(Context context, String routerSsid, String... hotspotSsids) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadow = shadowOf(wifiManager);
        List<ScanResult> results = new ArrayList<>();
        results.add(ShadowScanResult.newInstance(routerSsid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412));
        inRange.add(routerSsid);
        for (String hotspot : hotspotSsids) {
            results.add(ShadowScanResult.newInstance(hotspot, "02:00:00:00:00:02", "[ESS]", -30, 2437));
            inRange.add(hotspot);
        }
        shadow.setScanResults(results);

        //手机已保存并连上路由器
        WifiConfiguration router = new WifiConfiguration();
        router.SSID = "\"" + routerSsid + "\"";
        router.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        switchTo(routerSsid, wifiManager.addNetwork(router));
    }

    public void start() {
        running = true;
        thread = new Thread(() -> {
            Pair<Integer, Boolean> last = shadow.getLastEnabledNetwork();
            while (running) {
                Pair<Integer, Boolean> enabled = shadow.getLastEnabledNetwork();
                if (enabled != null && enabled != last) {
                    last = enabled;
                    for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
                        String ssid = config.SSID.replace("\"", "");
                        if (config.networkId == enabled.first && inRange.contains(ssid)) {
                            switchTo(ssid, config.networkId);
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "standin-radio");
        thread.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void switchTo(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setNetworkId(networkId);
        shadowInfo.setInetAddress(InetAddress.getLoopbackAddress());
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        shadow.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        dhcp.serverAddress = LOOPBACK;
        shadow.setDhcpInfo(dhcp);
    }
}
