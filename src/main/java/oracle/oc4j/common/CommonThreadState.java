package oracle.oc4j.common;

import com.dorbevel.security.UserJrf;
import com.dorbevel.security.UserManagerJrf;

import javax.naming.NamingException;
import javax.security.auth.Subject;

/**
 * The security state of the current thread: its context user manager, its active, propagated and
 * remote users and its propagated Subject.
 */
public class CommonThreadState {
    /**
     * Each thread gets its own state when it first calls getCurrent, with no users and no user
     * manager. What is set stays with the thread until it is set again, including across tasks run
     * on a pooled thread.
     */
    private static final ThreadLocal current = new ThreadLocal() {
        protected Object initialValue() {
            return new CommonThreadState();
        }
    };

    private UserManagerJrf contextUserManager;
    private UserJrf activeUser;
    private UserJrf propagatedUser;
    private UserJrf remoteUser;
    private Subject propagatedSubject;

    public static CommonThreadState getCurrent() {
        return (CommonThreadState) current.get();
    }

    public UserManagerJrf getContextUserManager() throws NamingException {
        return contextUserManager;
    }

    public void setContextUserManager(UserManagerJrf contextUserManager) {
        this.contextUserManager = contextUserManager;
    }

    /**
     * The user the thread runs as: the active user, else the remote user of the session.
     */
    public UserJrf getUser() {
        // An active user hides the remote user; with neither set the result is null.
        return activeUser != null ? activeUser : remoteUser;
    }

    public UserJrf getActiveUser() {
        return activeUser;
    }

    public void setActiveUser(UserJrf activeUser) {
        this.activeUser = activeUser;
    }

    public UserJrf getPropagatedUser() {
        return propagatedUser;
    }

    public void setPropagatedUser(UserJrf propagatedUser) {
        this.propagatedUser = propagatedUser;
    }

    public void setRemoteUser(UserJrf remoteUser, Subject remoteSubject) {
        this.remoteUser = remoteUser;
    }

    public Subject getPropagatedSubject() {
        return propagatedSubject;
    }

    public void setPropagatedSubject(Subject propagatedSubject) {
        this.propagatedSubject = propagatedSubject;
    }

    /**
     * Sets the thread's context class loader to the loader of the system classes, and returns the
     * loader it had, for restoreContext.
     */
    public Object setSystemContext() {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(CommonThreadState.class.getClassLoader());
        // Pass the result to restoreContext once done, or the thread keeps the changed loader.
        return old;
    }

    public void restoreContext(Object oldContext) {
        Thread.currentThread().setContextClassLoader((ClassLoader) oldContext);
    }
}
