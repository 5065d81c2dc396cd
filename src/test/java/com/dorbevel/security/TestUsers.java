/*
 * Builds UserJrf and UserManagerJrf instances as java.lang.reflect dynamic proxies, so the tests
 * need no implementing classes. A user answers only getName, toString and getPassword. A manager
 * answers only getUser with a String name, searching its users in the order given. Any other call
 * throws UnsupportedOperationException.
 */
package com.dorbevel.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Users and user managers as a caller of the library hands them in: a user knows its name and
 * password, a manager finds its users by name.
 */
public class TestUsers {
    public static UserJrf user(final String name, final String password) {
        return (UserJrf) proxy(UserJrf.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getName") || method.getName().equals("toString")) return name;
                if (method.getName().equals("getPassword")) return password;
                throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    public static UserManagerJrf manager(final UserJrf... users) {
        return (UserManagerJrf) proxy(UserManagerJrf.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // The instanceof check refuses a getUser call whose first argument is not a
                // String.
                if (!method.getName().equals("getUser") || !(args[0] instanceof String))
                    throw new UnsupportedOperationException(method.getName());
                for (UserJrf user : users)
                    if (user.getName().equals(args[0])) return user;
                // An unknown name yields null, the form a missing user takes here.
                return null;
            }
        });
    }

    private static Object proxy(Class type, InvocationHandler handler) {
        // The proxy is defined in the interface's own loader, where the proxied type is visible.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, handler);
    }
}
