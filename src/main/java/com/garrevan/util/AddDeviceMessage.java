/*
 * Holds the four strings that describe a device once adding it has succeeded; all four are set in
 * the constructor and can only be read afterwards.
 */
package com.garrevan.util;

/**
 * 添加成功的设备信息
 */
public class AddDeviceMessage {
    private final String did;
    private final String aesKey;
    private final String aesIv;
    private final String didIv;

    public AddDeviceMessage(String did, String aesKey, String aesIv, String didIv) {
        this.did = did;
        this.aesKey = aesKey;
        this.aesIv = aesIv;
        this.didIv = didIv;
    }

    public String getDid() {
        return did;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getAesIv() {
        return aesIv;
    }

    public String getDidIv() {
        return didIv;
    }
}
