/*
 * Static helpers: an MD5 hex digest of bytes followed by a key, and little-endian conversion from
 * int to dotted IP and from bytes to int.
 */
package com.garrevan.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtil {

    //设备密钥：data与key的UTF-8字节拼接后取MD5，小写十六进制
    public static String encode(byte[] data, String key) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            md5.update(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest()) {
                // Each digest byte becomes exactly two lowercase hex digits, so the result is
                // always 32 characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    //int转IP，低字节为第一段（与WifiInfo、DhcpInfo一致）
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    //小端字节转int，src[offset]为最低字节，最多4字节且不越界
    public static int bytesToInt(byte[] src, int offset) {
        int value = 0;
        // When fewer than four bytes remain after offset, the missing high bytes stay zero; e.g.
        // {0x01, 0x02} at offset 0 gives 0x0201 = 513.
        for (int i = 0; i < 4 && offset + i < src.length; i++) {
            value |= (src[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }
}
