/*
 * A user principal with group membership that also carries a description, a locale, a password and
 * an optional certificate identity, given either as issuer DN plus serial or as an
 * X509Certificate.
 */
package com.dorbevel.security;

import java.security.Permission;
import java.security.cert.X509Certificate;

public interface UserJrf extends BasicUserJrf {
    public String getName();

    String getDescription();

    public void setDescription(String description);

    public boolean authenticate(String password);

    public java.util.Locale getLocale();

    public void setLocale(java.util.Locale locale)
        throws UnsupportedOperationException;

    public boolean hasPermission(Permission p);

    public void setPassword(String password);
    
    /**
     * SecuritySensitive returns this value when it resolves a "->name" indirect password; a null
     * value counts as not available there.
     */
    public String getPassword();

    public java.math.BigInteger getCertificateSerial();

    public String getCertificateIssuerDN();

    public void setCertificate(String issuerDN, java.math.BigInteger serial)
        throws UnsupportedOperationException;

    public void setCertificate(X509Certificate cert);
    
    public void addToGroup(GroupJrf group)
        throws UnsupportedOperationException;

    public void removeFromGroup(GroupJrf group)
        throws UnsupportedOperationException;
}
