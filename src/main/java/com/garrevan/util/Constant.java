/*
 * Holds a public, reassignable platform id that starts at zero.
 */
package com.garrevan.util;

public class Constant {
    public static int PLATFORM_ID = 0;//设备平台类型，配网时写入SmartConfig数据
}
