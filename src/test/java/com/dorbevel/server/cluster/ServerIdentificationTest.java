package com.dorbevel.server.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ServerIdentificationTest {
    @Test
    public void writtenAndReadBack() throws Exception {
        ServerIdentification server = new ServerIdentification("node1.example", 23791, 77L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.write(out);
        ServerIdentification read = ServerIdentification.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(server, read);
        assertEquals("node1.example:23791", read.toString());
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        read.write(again);
        assertArrayEquals(out.toByteArray(), again.toByteArray());
    }
}
