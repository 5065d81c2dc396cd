/*
 * Tests getting and setting the current Subject through Security, backed by a SecurityAssociation
 * and the per-thread CommonThreadState. One test covers the default association that
 * SecurityServices.init(false) installs, one covers a custom bridge that maps Subjects to users
 * and back, and one covers permission checks under a SecurityManager. The @After method clears
 * every thread-state field the tests touch and reinstalls the default association. The bridge
 * records the user manager it receives, so a test can check which manager was passed through.
 */
package oracle.oc4j.security;

import static org.junit.Assert.*;

import com.dorbevel.security.BasicUserJrf;
import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.security.TestUsers;
import com.dorbevel.security.UserJrf;
import com.dorbevel.security.UserManagerJrf;
import com.dorbevel.server.UserSubjectBridgeIJrf;

import java.security.AllPermission;
import java.security.Permission;

import javax.security.auth.AuthPermission;
import javax.security.auth.Subject;

import oracle.oc4j.common.CommonThreadState;
import org.junit.After;
import org.junit.Test;

public class SecurityAssociationTest {
    private final UserJrf bob = TestUsers.user("bob", "pw");
    private final Subject bobSubject = new Subject();
    private UserManagerJrf managerSeen;
    private final Subject unmappable = new Subject();

    /** maps every Subject but unmappable (which fails) to bob, and bob (only) to bobSubject */
    private final UserSubjectBridgeIJrf bridge = new UserSubjectBridgeIJrf() {
        public UserJrf toUser(Subject subject, UserManagerJrf userManager) {
            // Recorded so a test can check that the thread's context user manager reaches the
            // bridge.
            managerSeen = userManager;
            if (subject == unmappable)
                throw new IllegalStateException("no user for this subject");
            return bob;
        }

        public UserJrf toUser(BasicUserJrf ejbUser, UserManagerJrf userManager) {
            throw new UnsupportedOperationException();
        }

        public BasicUserJrf toBasicUser(Subject subject) {
            throw new UnsupportedOperationException();
        }

        public Subject toSubject(BasicUserJrf user) {
            // Only bob maps back to a Subject; any other user gives null.
            return user == bob ? bobSubject : null;
        }
    };

    @After
    public void clear() {
        CommonThreadState state = CommonThreadState.getCurrent();
        state.setActiveUser(null);
        state.setRemoteUser(null, null);
        state.setPropagatedSubject(null);
        state.setContextUserManager(null);
        SecurityServices.init(false);
    }

    @Test
    public void initInstallsTheAssociationAndASubjectSetIsReadBack() {
        SecurityServices.init(false);
        // init(false) is expected to leave the services in client mode.
        assertTrue(SecurityServices.getInstance().isClientMode());
        Subject subject = new Subject();
        Security.setSubject(subject, Security.Longevity.SESSION);
        assertSame(subject, Security.getSubject());
        // The Subject that was set is kept in the thread state as the propagated Subject.
        assertSame(subject, CommonThreadState.getCurrent().getPropagatedSubject());
    }

    @Test
    public void theBridgeMapsSubjectsToUsersAndBack() {
        // Replaces the default association with one that maps Subjects through the bridge above.
        SecurityAssociation.setImpl(new SecurityAssociation(bridge));
        UserManagerJrf manager = TestUsers.manager();
        CommonThreadState state = CommonThreadState.getCurrent();
        // The bridge must receive this manager from the thread state, as the next assertions
        // check.
        state.setContextUserManager(manager);
        Subject given = new Subject();

        // With SESSION longevity the mapped user appears through getUser but is not made the
        // active user, and getSubject returns the given Subject itself.
        Security.setSubject(given, Security.Longevity.SESSION);
        assertSame(manager, managerSeen);
        assertNull(state.getActiveUser());
        assertSame(bob, state.getUser());
        assertSame(given, Security.getSubject());

        // With null longevity bob becomes the active user, and getSubject maps him back through
        // toSubject to bobSubject rather than returning the given Subject.
        Security.setSubject(given, null);
        assertSame(bob, state.getActiveUser());
        assertSame(bobSubject, Security.getSubject());

        // an active user the bridge cannot map leaves the propagated Subject
        state.setActiveUser(TestUsers.user("alice", "pw"));
        assertSame(given, Security.getSubject());

        // a subject the bridge fails on keeps no earlier user
        Security.setSubject(unmappable, null);
        assertNull(state.getActiveUser());
        // This makes bob the session user again, so the next call shows that a failed mapping also
        // clears that earlier session user.
        Security.setSubject(given, Security.Longevity.SESSION);
        Security.setSubject(unmappable, Security.Longevity.SESSION);
        assertNull(state.getUser());
        // Even when mapping fails, getSubject still returns the Subject that was set.
        assertSame(unmappable, Security.getSubject());
    }

    @Test
    public void permissionsAreCheckedUnderASecurityManager() {
        SecurityServices.init(false);
        SecuritySensitive.setGlobal(TestUsers.manager());
        // Denies only AllPermission and AuthPermission("getSubject"); every other check passes.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
                if (permission instanceof AllPermission || new AuthPermission("getSubject").equals(permission))
                    throw new SecurityException("denied: " + permission);
            }
        });
        try {
            // Setting a Subject is expected to need neither of the denied permissions.
            Security.setSubject(new Subject(), null);
            try {
                Security.getSubject();
                fail();
            } catch (SecurityException expected) {
            }
            try {
                // decode on the global SecuritySensitive is expected to hit a denied permission.
                SecuritySensitive.global().decode("pw");
                fail();
            } catch (SecurityException expected) {
            }
        } finally {
            // Restores the absence of a security manager before the rest of the suite runs.
            System.setSecurityManager(null);
            SecuritySensitive.setGlobal(null);
        }
    }
}
