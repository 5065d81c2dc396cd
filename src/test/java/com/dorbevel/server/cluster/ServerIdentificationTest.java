/*
 * Checks that a ServerIdentification survives write and read on a byte stream. The copy must equal
 * the original and hash alike, so a HashSet finds it. It must also print as host:port and write
 * the same bytes again.
 */
package com.dorbevel.server.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ServerIdentificationTest {
    @Test
    public void writtenAndReadBack() throws Exception {
        ServerIdentification server = new ServerIdentification("node1.example", 23791, 77L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.write(out);
        ServerIdentification read = ServerIdentification.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(server, read);
        assertTrue("equal identities hash alike", new HashSet(Arrays.asList(server)).contains(read));
        assertEquals("node1.example:23791", read.toString());
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        read.write(again);
        // Comparing the bytes of a second write shows that read restores every field that write
        // emits, including the value that toString leaves out.
        assertArrayEquals(out.toByteArray(), again.toByteArray());
    }
}
