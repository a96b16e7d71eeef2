/*
 * Runs AP configuration end to end against a Device on local ports and a Radio that moves the
 * phone between the router Home and the hotspot Dev_AP. setUp starts both and tearDown stops both,
 * so the fixed ports are free for the next test. Results are read from the Recorder queue with
 * timeouts, so a missing callback fails as null instead of hanging.
 */
package com.garrevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.Radio;

@RunWith(RobolectricTestRunner.class)
public class ApConfigTest {
    private Radio radio;
    private Device device;
    private AddDeviceUtil util;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        radio = new Radio(context, "Home", "Dev_AP");
        radio.start();
        device = new Device("pid-a", "did-a", "pin-a", "plug", false);
        device.start();
        util = new AddDeviceUtil(context);
    }

    @After
    public void tearDown() throws InterruptedException {
        device.stop();
        radio.stop();
    }

    // 等待手机连上ssid
    private boolean waitForSsid(String ssid) throws InterruptedException {
        // Polls every 10 ms for up to 300 tries, about three seconds, then checks once more so the
        // answer reflects the latest state.
        for (int i = 0; i < 300 && !ssid.equals(util.getWifiUtil().getCurrentSSID()); i++) {
            Thread.sleep(10);
        }
        return ssid.equals(util.getWifiUtil().getCurrentSSID());
    }

    @Test
    public void apConfigHandsRouterToDeviceAndFindsIt() throws Exception {
        util.startAP("pid-a", "Home", "pw-123", "Dev_AP", recorder);

        List<Object> events = new ArrayList<>();
        // Two events are expected, the success message and RESTORE_WIFI_SUCCESS, in either order;
        // both are collected and the restore code is removed before the message is checked.
        events.add(recorder.next(30));
        events.add(recorder.next(30));
        util.cancel("pid-a");
        assertTrue(events.remove(ConfigListener.ApConfigCodeMessage.RESTORE_WIFI_SUCCESS));
        assertEquals("did-a", ((AddDeviceMessage) events.get(0)).getDid());
        assertEquals("Home", device.ssid);
        assertEquals("pw-123", device.password);
        // 2 is what WifiUtil.checkWifiCipherIndex gives for the router's [WPA2-PSK-CCMP] scan
        // entry.
        assertEquals(2, device.cipher);
        assertEquals("Home", util.getWifiUtil().getCurrentSSID());
    }

    @Test
    public void scanCodeOfAnotherProductIsRejectedAndPhoneReturns() throws Exception {
        util.startAP("pid-b", "Home", "pw-123", "Dev_AP", recorder);

        // A scan code the device rejects must give DEVICE_WIFI_CONFIG_MODEL_NOT_MATCH, bring the
        // phone back to Home and leave the device's ssid unset.
        assertEquals(ConfigListener.ApConfigCodeMessage.DEVICE_WIFI_CONFIG_MODEL_NOT_MATCH, recorder.next(30));
        assertTrue(waitForSsid("Home"));
        assertNull(device.ssid);
    }

    @Test
    public void badParametersAndAbsentRouterStopBeforeTheDevice() throws Exception {
        // An empty product id must fail as PARAM_ERROR, and a router SSID missing from the scan
        // (Away) as ROUTE_WIFI_NOT_OPEN, without the phone leaving Home.
        util.startAP("", "Home", "pw-123", "Dev_AP", recorder);
        assertEquals(ConfigListener.ApConfigCodeMessage.PARAM_ERROR, recorder.next(5));

        util.startAP("pid-a", "Away", "pw-123", "Dev_AP", recorder);
        assertEquals(ConfigListener.ApConfigCodeMessage.ROUTE_WIFI_NOT_OPEN, recorder.next(5));
        assertEquals("Home", util.getWifiUtil().getCurrentSSID());
    }

    @Test
    public void cancelOnHotspotRejoinsRouterSilently() throws Exception {
        util.startAP("pid-a", "Home", "pw-123", "Dev_AP", recorder);
        // Cancel comes only after the phone has reached the hotspot, so this checks that
        // cancelling mid-run still returns to Home with no callback.
        assertTrue(waitForSsid("Dev_AP"));
        util.cancel("pid-a");

        assertTrue(waitForSsid("Home"));
        assertNull(recorder.next(3));
        assertNull(device.ssid);
    }
}
