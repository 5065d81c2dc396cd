package com.dorbevel.util;

import java.util.Base64;

public class Base64Utils {
    /**
     * Encodes the bytes as Base64 text in lines of at most lineLength characters (rounded down to a
     * multiple of four) separated by CRLF; a length of zero or less gives one line.
     */
    public static byte[] encode(byte[] data, int lineLength) {
        if (lineLength <= 0) {
            return Base64.getEncoder().encode(data);
        }
        // The MIME encoder rounds lineLength down to a multiple of four: 10 gives 8, and below
        // four gives one line.
        return Base64.getMimeEncoder(lineLength, new byte[] { '\r', '\n' }).encode(data);
    }
}
