/*
 * A principal that reports its groups and tests membership, either of which may be unsupported.
 */
package com.dorbevel.security;

import java.security.Principal;
import java.util.Set;

public interface BasicUserJrf extends Principal {
    public Set getGroups() throws UnsupportedOperationException;

    public boolean isMemberOf(GroupJrf group)
        throws UnsupportedOperationException;
}
