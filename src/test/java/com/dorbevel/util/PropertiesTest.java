/*
 * Checks typed accessors for server properties in three ways: built-in defaults, overrides from
 * system properties, and setters that write system properties. It also checks that each
 * OC4JProperties constant has a description in its resource bundle. System properties set here
 * stay set for the rest of the JVM run.
 */
package com.dorbevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.Test;

public class PropertiesTest {
    @Test
    public void defaultsApplyUntilASystemPropertyOverridesThem() {
        // These defaults hold only while none of the matching system properties is set.
        assertEquals(23791, RMIProperties.getPortRmi());
        assertEquals(23943, RMIProperties.getPortRmis());
        assertEquals(512, SecurityProperties.getKeyExchangeBitLen());
        assertEquals("DES", SecurityProperties.getEncryptionAlgorithm());
        assertNull(SecurityProperties.getSubjectPropagation());
        assertFalse(ServerProperties.getRunningInIAS());

        System.setProperty("port.rmi", "1234");
        System.setProperty("encryption.alg", "AES");
        System.setProperty("j2ee.home.dir", "/opt/j2ee");
        System.setProperty("rmi.disablePropagation", "true");
        assertEquals(1234, RMIProperties.getPortRmi());
        assertEquals("AES", SecurityProperties.getEncryptionAlgorithm());
        assertEquals("/opt/j2ee", OC4JRuntimeProperties.getJ2eeHomeDir());
        assertTrue(RMIProperties.getRmiDisablePropagation());

        System.setProperty("port.rmi", "not a number");
        // A value that does not parse as a number falls back to the default, 23791, rather than
        // throwing.
        assertEquals(23791, RMIProperties.getPortRmi());
    }

    @Test
    public void settersWriteTheSystemProperty() {
        RMIProperties.setRmiDebug(true);
        ServerProperties.setRunningInIAS(true);
        OC4JRuntimeProperties.setDontUseMemoryArchive(true);
        assertEquals("true", System.getProperty("rmi.debug"));
        assertEquals("true", System.getProperty("OPMN"));
        assertTrue(RMIProperties.getRmiDebug());
        assertTrue(ServerProperties.getRunningInIAS());
        assertTrue(OC4JRuntimeProperties.getDontUseMemoryArchive());
    }

    @Test
    public void everyPropertyIsDescribed() {
        ResourceBundle descriptions = ResourceBundle.getBundle(OC4JPropertiesResource.class.getName());
        for (OC4JProperties property : OC4JProperties.values()) {
            // getString throws MissingResourceException for a missing key, so an undescribed
            // property fails the test with that exception.
            assertNotNull(property.getName(), descriptions.getString(property.getName()));
        }
    }
}
