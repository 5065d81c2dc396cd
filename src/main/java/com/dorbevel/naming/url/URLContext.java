package com.dorbevel.naming.url;

import java.net.URL;

import javax.naming.NamingException;

/**
 * A naming context whose names are resolved against a base URL.
 */
public abstract class URLContext {
    protected final URL url;

    public URLContext(URL url) {
        this.url = url;
    }

    /**
     * name is taken relative to url.
     */
    public abstract Object lookup(String name) throws NamingException;
}
