/*
 * Exercises the byte-level I/O helpers. ByteStringJrf writes itself and reads itself back, with
 * limits on size. IOUtilsJrf writes compressed ints and longs, shorts, booleans and UTF strings,
 * and they are read back in the order they were written. ArrayUtilsJrf writes decimal numbers,
 * copies chars and matches ETags, ByteStringJrf searches are checked against String, and the hex
 * display is checked last. Every test builds its input in memory with byte array streams.
 */
package com.dorbevel.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.util.ArrayUtilsJrf;
import com.dorbevel.util.ByteStringJrf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

import oracle.oc4j.util.HexDisplayJrf;

import org.junit.Test;

public class BytesTest {
    @Test
    public void byteStringWrittenAndReadBack() throws IOException {
        // Leading and trailing spaces plus a non-ASCII character check that the round trip keeps
        // all of them and that trim removes only the spaces.
        ByteStringJrf text = new ByteStringJrf("  hello wörld ");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        text.write(out);
        ByteStringJrf read = ByteStringJrf.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(text, read);
        assertEquals("hello wörld", read.trim().toString());
        try {
            // The second argument caps the size read accepts; 4 is below the written length, so
            // read is expected to refuse with "Buffer size too large".
            ByteStringJrf.read(new ByteArrayInputStream(out.toByteArray()), 4);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Buffer size too large"));
        }
        ByteArrayOutputStream negative = new ByteArrayOutputStream();
        // The stream holds nothing but a length of -1, which read must refuse with "Invalid buffer
        // size".
        IOUtilsJrf.writeCompressedInt(negative, -1);
        try {
            ByteStringJrf.read(new ByteArrayInputStream(negative.toByteArray()));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Invalid buffer size"));
        }
    }

    @Test
    public void encodingsRoundTripOverTheirWholeRange() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Edge values, including both ends of the int range and -1, check that every bit pattern
        // survives the compressed encoding.
        int[] ints = { 0, 127, 128, Integer.MAX_VALUE, Integer.MIN_VALUE, -1 };
        long[] longs = { 0, 300, Long.MAX_VALUE, Long.MIN_VALUE };
        for (int i : ints) {
            IOUtilsJrf.writeCompressedInt(out, i);
        }
        for (long l : longs) {
            IOUtilsJrf.writeCompressedLong(out, l);
        }
        IOUtilsJrf.writeShort(out, -2);
        IOUtilsJrf.writeBoolean(out, true);
        IOUtilsJrf.writeUTF(out, "d\u00e9j\u00e0");
        // The 70000-character string goes through writeLongUTF; the last step expects writeUTF to
        // reject a string of that length.
        IOUtilsJrf.writeLongUTF(out, new String(new char[70000]).replace('\0', 'x'));
        // Everything is read back from one stream in write order, so each reader must consume
        // exactly the bytes its writer produced; the final read of -1 shows nothing is left over.
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        for (int i : ints) {
            assertEquals(i, IOUtilsJrf.readCompressedInt(in));
        }
        for (long l : longs) {
            assertEquals(l, IOUtilsJrf.readCompressedLong(in));
        }
        assertEquals(-2, IOUtilsJrf.readShort(in));
        assertTrue(IOUtilsJrf.readBoolean(in));
        assertEquals("d\u00e9j\u00e0", IOUtilsJrf.readUTF(in));
        assertEquals(70000, IOUtilsJrf.readLongUTF(in).length());
        assertEquals(-1, in.read());
        try {
            // A string this long must make writeUTF throw UTFDataFormatException.
            IOUtilsJrf.writeUTF(out, new String(new char[70000]));
            fail();
        } catch (UTFDataFormatException expected) {
        }
    }

    @Test
    public void arrayUtilities() {
        byte[] buffer = new byte[40];
        // writeInt writes decimal digits and returns the position after them, so the calls append:
        // 7, -3, -2147483648 and 1234567 give 1 + 2 + 11 + 7 = 21 bytes.
        int pos = ArrayUtilsJrf.writeInt(buffer, 0, 7);
        pos = ArrayUtilsJrf.writeInt(buffer, pos, -3);
        pos = ArrayUtilsJrf.writeInt(buffer, pos, Integer.MIN_VALUE);
        pos = ArrayUtilsJrf.writeInt(buffer, pos, 1234567);
        assertEquals("7-3-21474836481234567", new String(buffer, 0, pos));

        byte[] copy = new byte[9];
        // copyArray copies chars into bytes, and ASCII letters keep their values.
        ArrayUtilsJrf.copyArray("abcdefghi".toCharArray(), 0, copy, 0, 9);
        assertEquals("abcdefghi", new String(copy));

        // The list holds a strong tag "a" and a weak W/"b"; "b" is expected to match despite the
        // weak prefix, "*" to match any tag, and "c" to match none.
        byte[] etags = "\"a\", W/\"b\"".getBytes();
        assertTrue(ArrayUtilsJrf.ifMatchEtag(etags, 0, etags.length, "\"b\"".getBytes(), 0, 3));
        assertTrue(ArrayUtilsJrf.ifMatchEtag("*".getBytes(), 0, 1, "\"c\"".getBytes(), 0, 3));
        assertFalse(ArrayUtilsJrf.ifMatchEtag(etags, 0, etags.length, "\"c\"".getBytes(), 0, 3));
    }

    @Test
    public void byteStringFindsAWholeByteStringWhereStringDoes() {
        String text = "Hello, World, Hello";
        ByteStringJrf bytes = new ByteStringJrf(text);
        String[] others = { "Hello", "o, W", "llo", "Hex", "Hello, World, Hello!" };
        for (int i = 0; i < others.length; i++) {
            ByteStringJrf other = new ByteStringJrf(others[i]);
            // Each needle is compared with String's indexOf and lastIndexOf at every start
            // position from 0 to the length. The byte search must agree exactly, including -1 for
            // "Hex" and for a needle longer than the text.
            assertEquals(others[i], text.lastIndexOf(others[i]), bytes.lastIndexOf(other));
            for (int from = 0; from <= text.length(); from++) {
                assertEquals(others[i] + " from " + from, text.indexOf(others[i], from), bytes.indexOf(other, from));
                assertEquals(others[i] + " back from " + from, text.lastIndexOf(others[i], from), bytes.lastIndexOf(other, from));
            }
        }
    }

    @Test
    public void hexDisplayShowsEachByte() {
        // "AB\n" is the bytes 41 42 0a; the output is expected to start with a newline and these
        // hex digits and to end with the printable characters.
        String hex = HexDisplayJrf.format("AB\n".getBytes());
        assertTrue(hex, hex.startsWith("\n41420a "));
        assertTrue(hex, hex.trim().endsWith("AB"));
    }
}
