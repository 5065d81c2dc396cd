/*
 * Deserializes objects, looking up each stream class first through the loader given at
 * construction and falling back to the stream's default resolution when that loader cannot find
 * it.
 */
package com.dorbevel.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that resolves the classes it reads through a given class loader.
 */
public class ClassLoaderObjectInputStreamJrf extends ObjectInputStream {
    private final ClassLoader classLoader;

    public ClassLoaderObjectInputStreamJrf(InputStream in, ClassLoader classLoader)
        throws IOException {
        super(in);
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            // Passing false leaves the class uninitialized, so no static initializer runs just
            // because a stream names it.
            return Class.forName(desc.getName(), false, classLoader);
        } catch (ClassNotFoundException e) {
            // A class unknown to the given loader is still resolved the ordinary ObjectInputStream
            // way, so only both lookups failing ends the read.
            return super.resolveClass(desc);
        }
    }
}
