/*
 * Callbacks through which adding a device reports success with an AddDeviceMessage, plain failure,
 * or an AP configuration status code.
 */
package com.garrevan.util;

/**
 * 添加设备结果回调，由应用实现
 */
public interface ConfigListener {

    //AP配网过程状态码
    enum ApConfigCodeMessage {
        PARAM_ERROR,
        ROUTE_WIFI_NOT_OPEN,
        CONNECT_DEVICE_WIFI_FAILED,
        DEVICE_WIFI_CONFIG_MODEL_NOT_MATCH,
        RESTORE_WIFI_SUCCESS,
        RESTORE_WIFI_FAIL
    }

    //设备添加成功
    void onSuccess(AddDeviceMessage message);

    //设备添加失败
    void onFail();

    //AP配网状态
    void onApConfig(ApConfigCodeMessage code);
}
