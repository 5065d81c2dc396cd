/*
 * Tests how SecuritySensitive.decode turns configuration values into secrets. A value starting
 * with -> names a user whose password is returned, ->! introduces a literal value, and anything
 * else passes through unchanged. Users are looked up first in the current thread's context user
 * manager and then in the global one set with setGlobal. The After method resets both, so no test
 * leaks state into the next.
 */
package com.dorbevel.security;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import oracle.oc4j.common.CommonThreadState;
import org.junit.After;
import org.junit.Test;

public class SecuritySensitiveTest {
    @After
    public void clear() {
        SecuritySensitive.setGlobal(null);
        CommonThreadState.getCurrent().setContextUserManager(null);
    }

    @Test
    public void decodesNullPlainLiteralAndIndirectValues() {
        SecuritySensitive.setGlobal(TestUsers.manager(TestUsers.user("bob", "bobpw")));
        SecuritySensitive sensitive = SecuritySensitive.global();
        assertNull(sensitive.decode(null));
        assertEquals("plain", sensitive.decode("plain"));
        // The ->! prefix is stripped and the rest is returned literally, so "->!->bob" becomes
        // "->bob" without any lookup.
        assertEquals("->bob", sensitive.decode("->!->bob"));
        assertEquals("bobpw", sensitive.decode("->bob"));
    }

    @Test
    public void theThreadsManagerIsAskedBeforeTheSystemOne() {
        SecuritySensitive.setGlobal(TestUsers.manager(TestUsers.user("bob", "system"),
                TestUsers.user("carol", "carolpw")));
        CommonThreadState.getCurrent().setContextUserManager(TestUsers.manager(
                TestUsers.user("bob", "context"), TestUsers.user("carol", null)));
        SecuritySensitive sensitive = SecuritySensitive.global();
        // The context manager's bob wins over the global one.
        assertEquals("context", sensitive.decode("->bob"));
        // a user without a password there counts as missing
        assertEquals("carolpw", sensitive.decode("->carol"));

        // a failing context manager is only logged
        CommonThreadState.getCurrent().setContextUserManager((UserManagerJrf) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { UserManagerJrf.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        throw new IllegalStateException("store down");
                    }
                }));
        assertEquals("system", sensitive.decode("->bob"));
    }

    @Test
    public void aMissingUserOrPasswordIsASecurityException() {
        SecuritySensitive.setGlobal(TestUsers.manager(TestUsers.user("nopw", null)));
        SecuritySensitive sensitive = SecuritySensitive.global();
        // "->nobody" has no user and "->nopw" has one without a password. Both raise a
        // SecurityException naming the value, and the two-argument decode returns the default
        // instead.
        for (String value : new String[] { "->nobody", "->nopw" }) {
            try {
                sensitive.decode(value);
                fail(value);
            } catch (SecurityException expected) {
                assertTrue(expected.getMessage().contains(value));
            }
            assertEquals("dflt", sensitive.decode(value, "dflt"));
        }
        // A null value stays null even when a default is given.
        assertNull(sensitive.decode(null, "dflt"));
    }

    @Test
    public void onlyAUserReferenceIsHiddenAndNullClearsTheGlobal() {
        assertTrue(SecuritySensitive.isHidden("->bob"));
        assertFalse(SecuritySensitive.isHidden("->!bob"));
        assertFalse(SecuritySensitive.isHidden("bob"));
        // A manager with no users is enough to install a global instance.
        SecuritySensitive.setGlobal(TestUsers.manager());
        assertNotNull(SecuritySensitive.global());
        SecuritySensitive.setGlobal(null);
        assertNull(SecuritySensitive.global());
    }
}
