package com.dorbevel.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.net.URL;

/**
 * Reads and writes the primitive encodings shared by the wire protocols and serialized forms. A
 * compressed number is written seven bits a byte, lowest first, with the high bit set on every byte
 * but the last; a negative number takes the full width (five bytes for an int, ten for a long).
 */
public class IOUtilsJrf {
    public static void writeCompressedInt(OutputStream out, int value) throws IOException {
        // The mask makes a negative int unsigned, so -1 takes five bytes (FF FF FF FF 0F), not
        // ten.
        writeCompressedLong(out, value & 0xFFFFFFFFL);
    }

    public static int readCompressedInt(InputStream in) throws IOException {
        // The cast keeps the low 32 bits, undoing the mask of writeCompressedInt.
        return (int) readCompressedLong(in);
    }

    public static void writeCompressedLong(OutputStream out, long value) throws IOException {
        // 300 writes AC 02: its low seven bits are 44, which with the high bit give 0xAC, then 300
        // >>> 7 is 2.
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            // >>> rather than >>, so a negative long reaches zero after ten bytes instead of
            // looping for ever.
            value >>>= 7;
        }
        out.write((int) value);
    }

    public static long readCompressedLong(InputStream in) throws IOException {
        long value = 0;
        // At most ten bytes; a continuation bit on the tenth is refused rather than read on.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = readByte(in);
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Malformed compressed number");
    }

    public static void writeShort(OutputStream out, int value) throws IOException {
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    public static int readShort(InputStream in) throws IOException {
        // The high byte is read first. The cast sign-extends, so FF FE reads as -2 unless masked
        // with 0xFFFF.
        return (short) ((readByte(in) << 8) | readByte(in));
    }

    public static void writeBoolean(OutputStream out, boolean value) throws IOException {
        out.write(value ? 1 : 0);
    }

    public static boolean readBoolean(InputStream in) throws IOException {
        return readByte(in) != 0;
    }

    /**
     * A UTF string of at most 65535 encoded bytes, counted by an unsigned short.
     */
    public static void writeUTF(OutputStream out, String value) throws IOException {
        // The count is of encoded bytes, not chars. This is standard UTF-8, not DataOutput's
        // modified form.
        byte[] bytes = value.getBytes("UTF-8");
        if (bytes.length > 0xFFFF) {
            throw new UTFDataFormatException("String too long: " + bytes.length + " bytes");
        }
        writeShort(out, bytes.length);
        out.write(bytes);
    }

    public static String readUTF(InputStream in) throws IOException {
        // The mask turns a length such as 40000, read back as negative, into 40000 again.
        return readString(in, readShort(in) & 0xFFFF);
    }

    /**
     * A UTF string of any length, counted by a compressed int.
     */
    public static void writeLongUTF(OutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes("UTF-8");
        writeCompressedInt(out, bytes.length);
        out.write(bytes);
    }

    public static String readLongUTF(InputStream in) throws IOException {
        int length = readCompressedInt(in);
        // A compressed length above 0x7FFFFFFF comes back negative and is refused before an array
        // is made.
        if (length < 0) {
            throw new IOException("Invalid string length: " + length);
        }
        return readString(in, length);
    }

    public static void readFully(InputStream in, byte[] buffer, int offset, int length)
        throws IOException {
        while (length > 0) {
            // read may return fewer bytes than asked, so this loops; a length of zero reads
            // nothing.
            int count = in.read(buffer, offset, length);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
            length -= count;
        }
    }

    /**
     * The bytes that the URL points at.
     */
    public static byte[] getContent(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to end of stream; the finally closes the stream even when a read fails.
            for (int count; (count = in.read(buffer)) >= 0;) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String readString(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        readFully(in, bytes, 0, length);
        return new String(bytes, "UTF-8");
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
