/*
 * Checks that ContentURLContext resolves a name against the URL it was built with. A file written
 * into a fresh temporary directory comes back as its bytes. A name with no file behind it raises
 * NameNotFoundException carrying that name.
 */
package com.dorbevel.naming.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.naming.NameNotFoundException;

import org.junit.Test;

public class ContentURLContextTest {
    @Test
    public void looksNamesUpRelativeToItsURL() throws Exception {
        File dir = Files.createTempDirectory("content").toFile();
        Files.write(new File(dir, "greeting.txt").toPath(), "hello".getBytes("UTF-8"));
        ContentURLContext context = new ContentURLContext(dir.toURI().toURL());
        assertEquals("hello", new String((byte[]) context.lookup("greeting.txt"), "UTF-8"));
        try {
            context.lookup("missing.txt");
            fail();
        } catch (NameNotFoundException expected) {
            assertEquals("missing.txt", expected.getMessage());
        }
    }
}
