package com.dorbevel.util;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A set that iterates in the order its elements were first added.
 */
public class OrderedSet extends LinkedHashSet {
    public OrderedSet() {
    }

    public OrderedSet(Collection elements) {
        // Keeps the collection's iteration order; a repeated element stays where it first
        // occurred.
        super(elements);
    }
}
