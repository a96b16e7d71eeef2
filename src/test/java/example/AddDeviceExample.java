/*
 * Shows how to add a device by SmartConfig. It starts a Radio on the router MyHomeWifi and a
 * Device not yet on the LAN, collects the listener callbacks on a queue, and prints either the
 * AddDeviceMessage or whatever else arrived. cancel is called after the wait in both cases, and
 * the Device and Radio are stopped last to release their ports and thread.
 */
package example;

import android.content.Context;
import android.util.Log;

import com.garrevan.util.AddDeviceMessage;
import com.garrevan.util.AddDeviceUtil;
import com.garrevan.util.ConfigListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.Radio;

/**
 * 示例：以SmartConfig添加设备。Robolectric为宿主，Wi-Fi无线与设备为stubs/中的替身。
 * 运行：mvn test -Dtest=AddDeviceExample
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Radio radio = new Radio(context, "MyHomeWifi");
        radio.start();
        Device device = new Device("demo-pid", "demo-did-0001", "demo-pin", "lamp", false);
        device.start();

        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        AddDeviceUtil util = new AddDeviceUtil(context, 1, new ConfigListener() {
            public void onSuccess(AddDeviceMessage message) {
                results.add(message);
            }

            public void onFail() {
                results.add("failed");
            }

            public void onApConfig(ApConfigCodeMessage code) {
                results.add(code);
            }
        });
        // Debug lines go to logcat only, because the second argument turns file writing off.
        util.enableLog(true, false, Log.DEBUG);
        util.configDevice("demo-pid", "MyHomeWifi", "my-password");

        // Waits up to 70 seconds; on timeout poll returns null and the else branch prints null.
        Object result = results.poll(70, TimeUnit.SECONDS);
        if (result instanceof AddDeviceMessage) {
            AddDeviceMessage message = (AddDeviceMessage) result;
            System.out.println("added device: did=" + message.getDid() + " type=" + message.getDidIv()
                    + " aesKey=" + message.getAesKey() + " aesIv=" + message.getAesIv());
        } else {
            System.out.println("add device: " + result);
        }
        util.cancel("demo-pid");
        // Reading the Device's fields after cancel shows what it decoded, or null if nothing
        // reached it.
        System.out.println("device decoded: ssid=" + device.ssid + " password=" + device.password);

        device.stop();
        radio.stop();
    }
}
