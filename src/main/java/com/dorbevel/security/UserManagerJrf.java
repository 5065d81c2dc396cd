/*
 * Stores users and groups, creates and removes them, and finds users by name, by certificate
 * issuer and serial, or by certificate. A manager holds a parent manager, is configured through
 * init, and lists users or groups in pages given by a start index and a count.
 */
package com.dorbevel.security;

import java.security.cert.X509Certificate;
import java.util.Properties;

public interface UserManagerJrf extends com.dorbevel.util.Config {
    void init(Properties properties) throws InstantiationException;

    public void setParent( UserManagerJrf parent );

    public UserManagerJrf getParent();

    /**
     * SecuritySensitive treats a null result as an unknown user and moves on to the next manager.
     */
    public UserJrf getUser(String username);

    public UserJrf getAnonymousUser();

    public GroupJrf getGroup(String name);

    public UserJrf createUser(String name, String password)
        throws InstantiationException, 
               UserAlreadyExistsExceptionJrf;

    public GroupJrf createGroup(String name) throws InstantiationException;

    public UserJrf getUser(String issuerDN, java.math.BigInteger serial);

    public UserJrf getUser(X509Certificate cert);

    public UserJrf getAdminUser();

    public boolean remove(UserJrf user);

    public boolean remove(GroupJrf group);

    public void addDefaultGroup(String group);

    public java.util.Set getDefaultGroups();

    public int getUserCount();

    public int getGroupCount();

    public java.util.List getUsers(int fromIndex, int n);

    public java.util.List getGroups(int fromIndex, int n);
}
