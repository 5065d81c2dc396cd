/*
 * Resolves stored password strings. A value prefixed with "->!" yields the rest literally. A value
 * prefixed with "->" names a user whose password is fetched first from the current thread's
 * context user manager and then from the system user manager. Anything else is returned unchanged.
 * A single process-wide instance is installed through setGlobal and read with global(), and both
 * setGlobal and decode(String) call OC4JSecurity.assertIsSafe first.
 */
package com.dorbevel.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLoggerJrf;
import oracle.oc4j.common.CommonThreadState;
import oracle.oc4j.security.OC4JSecurity;

public class SecuritySensitive {
    final static String CONTEXT_SYS = "system context";
    final static String CONTEXT_APP = "application context";

    static final Logger s_traceLogger = TraceLoggerJrf.getLogger(SecuritySensitive.class);
    /**
     * Stays null until setGlobal receives a non-null manager; setGlobal(null) clears it again.
     */
    private static SecuritySensitive global;

    SecuritySensitive(UserManagerJrf userManager, boolean transitional) {
        system_userManager = userManager;
        m_transitional = transitional;
    }

    public static void setGlobal(UserManagerJrf userManager) {
        OC4JSecurity.assertIsSafe();
        global = userManager == null ? null : new SecuritySensitive(userManager, false);
    }

    // "->!" prefixes a literal password, "->" names a user whose password is looked up
    public String decode(String passwd) throws SecurityException {        
        OC4JSecurity.assertIsSafe();

        String ret;
        
        if (passwd == null) {
            ret = null;
        } else if (passwd.startsWith("->!")) {
            // Tested before the "->" branch because every "->!" value also starts with "->"; for
            // example, "->!abc" gives "abc".
            ret = passwd.substring(3);
        } else if (passwd.startsWith("->")) {
            // Throws SecurityException when neither user manager yields a password for the named
            // user.
            ret = lookup(passwd.substring(2));
        } else {
            ret = passwd;
        }
            
        return ret;
    }
    
    /**
     * True only for indirect "->name" references; literal "->!" values and plain strings count as
     * visible. A null argument throws NullPointerException here, unlike in decode.
     */
    public static boolean isHidden(String passwd) {
        boolean isObfuscated = true;
        if (passwd.startsWith("->!")) {
            isObfuscated = false;
        } else if (passwd.startsWith("->")) {
            isObfuscated = true;
        } else {
            isObfuscated = false;
        }
            
        return isObfuscated;
    } 

    /**
     * Returns nullValue in place of any SecurityException thrown by decode(String).
     */
    public String decode(String passwd, String nullValue) {
        String result;

        try {
            result = decode(passwd);
        }
        catch (SecurityException e) {
            result = nullValue;
        }

        return result;
    }

    public static SecuritySensitive global() {
        return global;
    }

    /**
     * The context lookup sits inside try, so a missing thread state or a failing context manager
     * is only logged, and the null result falls through to the system manager.
     */
    String lookup(String username) throws SecurityException {
        String result = null;
        try {
            result = lookup(CONTEXT_APP, getCurrentThreadState().getContextUserManager(), username);
        } catch (Exception e) {
            lookupException(e, CONTEXT_APP, username);
        }
        // Also reached when the context manager has no such user or gives a null password.
        if (null == result) {
            result = lookup(CONTEXT_SYS, getSystemUserManager(), username);
        }
            
        if (result == null) {
            throw new SecurityException("password is not available for indirect password \"->" + username + "\"");
        }
        
        return result;
    }
    
    /**
     * Logs at INFO level only and does not rethrow, so lookup goes on to the system user manager.
     */
    private void lookupException(Exception e, String locationContext, String username) {
        if (s_traceLogger.isLoggable(Level.INFO) ) {
            StringBuffer buf = new StringBuffer();
            if (null != e.getMessage() ) {
                buf.append(e.getMessage()).append("; ");
            }
            buf.append("password is not available for indirect password via ").append(locationContext);
            buf.append(" (user: ").append(username).append(")");
            s_traceLogger.log(Level.INFO, buf.toString()); 
        }
    }
    
    /**
     * Returns null rather than throwing for a null manager or an unknown user; a user's null
     * password also comes back as null.
     */
    private String lookup(String locationContext, UserManagerJrf userManager, String username) {
        if (null == userManager) {
            return null;
        }
        UserJrf user = userManager.getUser(username);
        if (null == user) {
            if (s_traceLogger.isLoggable(Level.FINE)) s_traceLogger.log(Level.FINE, "user {0} was not found by {1} UserManager",
                    new Object[] { username, locationContext });
            return null;
        }
        return user.getPassword();     
    }
    
    public UserManagerJrf getSystemUserManager() {
        return system_userManager;
    }
        
    CommonThreadState getCurrentThreadState() {
        return CommonThreadState.getCurrent();
    }
    

    private UserManagerJrf system_userManager;
    private boolean m_transitional = false;
}
