/*
 * Failures are stored as the string onFail so that all callbacks fit one queue; next waits up to
 * the given seconds and returns null on timeout, which tests use to assert silence.
 */
package com.garrevan.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// 记录回调，按到达顺序取出
class Recorder implements ConfigListener {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Override
    public void onSuccess(AddDeviceMessage message) {
        events.add(message);
    }

    @Override
    public void onFail() {
        events.add("onFail");
    }

    @Override
    public void onApConfig(ApConfigCodeMessage code) {
        events.add(code);
    }

    Object next(int seconds) throws InterruptedException {
        return events.poll(seconds, TimeUnit.SECONDS);
    }
}
