/*
 * Two independent converters: format divides a byte count by 1024 until it fits a unit, and
 * toBytes parses pairs of hex digits.
 */
package com.velvolin.vpn.util;

import java.util.Locale;

/**
 * 字节数格式化与十六进制转换
 */
public class ByteFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * 转为易读的大小，如 1536 -> "1.5 KB"
     */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        // For example, 5,000,000 is divided twice to about 4.77 and prints as "4.8 MB". The unit
        // cap stops at TB, so larger counts stay in TB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * 十六进制文本转为字节，如 "0aff" -> {0x0a, 0xff}
     */
    public static byte[] toBytes(String hex) {
        // An odd length drops the last digit, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
