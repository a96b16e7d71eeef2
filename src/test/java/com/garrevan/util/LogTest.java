/*
 * Checks that the line written by startAP reaches the file only when logging is on and its
 * priority passes. With logging off, and again at level ERROR, no file is created. At DEBUG the
 * "startAP scanCode" line appears. Logging is turned off again at the end so later tests in the
 * same process start quiet.
 */
package com.garrevan.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void jobLinesLandInLogFileOnlyOnceEnabledAtTheirLevel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getExternalFilesDir(null), "logs/sdk.log");
        AddDeviceUtil util = new AddDeviceUtil(context, 1, new Recorder());
        util.setLogPath(context, "logs/sdk.log");

        util.startAP("", "Home", "pw", "Dev_AP", null);
        assertFalse(file.exists());

        util.enableLog(true, true, Log.ERROR);
        util.startAP("", "Home", "pw", "Dev_AP", null);
        assertFalse(file.exists());

        util.enableLog(true, true, Log.DEBUG);
        util.startAP("", "Home", "pw", "Dev_AP", null);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("startAP scanCode"));
        util.enableLog(false, false, Log.DEBUG);
    }
}
