package com.dorbevel.util;

/**
 * Conversions between primitive values and their object forms.
 */
public class ObjectUtilsJrf {
    /**
     * The low eight bits of the char.
     */
    public static byte toByte(char c) {
        // 0x0141 gives 0x41, and 0x00E9 gives -23, since byte is signed.
        return (byte) c;
    }

    public static Integer getInteger(int value) {
        return Integer.valueOf(value);
    }
}
