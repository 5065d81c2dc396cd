/*
 * A named principal holding a set of permissions and a description; listing, adding or removing
 * permissions may throw UnsupportedOperationException.
 */
package com.dorbevel.security;

import java.security.Permission;
import java.security.Principal;
import java.util.Set;

public interface GroupJrf extends Principal {
    /**
     * Unlike the other permission methods, this check declares no UnsupportedOperationException.
     */
    public boolean hasPermission(Permission p);

    public Set getPermissions() throws UnsupportedOperationException;

    public void addPermission(Permission p) throws UnsupportedOperationException;

    public void removePermission(Permission p)
        throws UnsupportedOperationException;

    public String getDescription();

    public void setDescription(String description);
}
