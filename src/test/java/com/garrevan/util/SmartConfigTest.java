/*
 * Runs SmartConfig and LAN search against a Device and a Radio whose router SSID contains a
 * non-ASCII character, so multi-byte UTF-8 in the SSID and password is checked as well. Each test
 * starts its own Device because the search test replaces it mid-run, and tearDown stops whichever
 * Device is current before the Radio.
 */
package com.garrevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.Radio;

@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {
    private Context context;
    private Radio radio;
    private Device device;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        radio = new Radio(context, "HomeÀ");
        radio.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (device != null) {
            device.stop();
        }
        radio.stop();
    }

    private void startDevice(String pid, boolean onLan) throws Exception {
        device = new Device(pid, "did-" + pid, "pin-42", "lamp", onLan);
        device.start();
    }

    @Test
    public void smartConfigHandsRouterToDeviceAndReportsIt() throws Exception {
        startDevice("pid-a", false);
        AddDeviceUtil util = new AddDeviceUtil(context, 1, recorder);
        util.configDevice("pid-a", "HomeÀ", "pÀss-1");

        AddDeviceMessage message = (AddDeviceMessage) recorder.next(30);
        util.cancel("pid-a");
        assertEquals("did-pid-a", message.getDid());
        assertEquals("lamp", message.getDidIv());
        // The expected key is recomputed with ByteUtil.encode from aesIv's bytes and the device
        // pin, which ties the check to how the key is derived rather than to a fixed value.
        assertEquals(ByteUtil.encode(message.getAesIv().getBytes(), "pin-42"), message.getAesKey());
        assertEquals("HomeÀ", device.ssid);
        assertEquals("pÀss-1", device.password);
        // platformId 0 matches Constant.PLATFORM_ID as it is initialised.
        assertEquals(0, device.platformId);
        assertEquals(1, device.bindType);
    }

    @Test
    public void searchReportsOnlyDeviceOfItsPid() throws Exception {
        startDevice("pid-other", true);
        AddDeviceUtil util = new AddDeviceUtil(context, 1, recorder);
        // With no router credentials the test relies on LAN search alone; the Device already on
        // the LAN has pid-other, so nothing may be reported for four seconds.
        util.configDevice("pid-a", null, null);
        assertNull(recorder.next(4));

        // A new Device on the same ports with the matching pid shows that the search keeps running
        // after the silent period.
        device.stop();
        startDevice("pid-a", true);
        Object found = recorder.next(10);
        util.cancel("pid-a");
        assertTrue(found instanceof AddDeviceMessage);
        assertEquals("did-pid-a", ((AddDeviceMessage) found).getDid());
    }

    @Test
    public void cancelRightAfterConfigLeavesListenerSilent() throws Exception {
        startDevice("pid-a", false);
        AddDeviceUtil util = new AddDeviceUtil(context, 1, recorder);
        util.configDevice("pid-a", "HomeÀ", "pass-1");
        // Cancelling at once must stop the run before the Device decodes anything, so no callback
        // and no stored ssid may appear.
        util.cancel("pid-a");

        assertNull(recorder.next(3));
        assertNull(device.ssid);
    }
}
