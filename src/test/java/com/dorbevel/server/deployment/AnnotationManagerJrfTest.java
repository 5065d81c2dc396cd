/*
 * Checks how AnnotationManagerJrf finds members carrying a runtime-retained annotation across a
 * class and its superclass. The results are split into instance fields, static fields, instance
 * methods and static methods. Sub overrides overridden, so that method is expected once, and the
 * unannotated field plain must not appear.
 */
package com.dorbevel.server.deployment;

import static org.junit.Assert.assertEquals;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AnnotationManagerJrfTest {
    /**
     * RUNTIME retention is needed for reflection to see Mark at all.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Mark {
    }

    static class Base {
        @Mark Object baseField;
        @Mark static Object baseStatic;
        @Mark void overridden() {
        }
        @Mark void inherited() {
        }
        /**
         * Base's private hidden is expected among the methods of Sub even though Sub cannot
         * override it.
         */
        @Mark private void hidden() {
        }
        @Mark static void baseStaticMethod() {
        }
    }

    static class Sub extends Base {
        @Mark Object subField;
        Object plain;
        @Mark void overridden() {
        }
        @Mark void own() {
        }
    }

    @Test
    public void findsAnnotatedMembersThroughSuperclassesSkippingOverriddenOnes() {
        AnnotationManagerJrf manager = new AnnotationManagerJrf();
        assertEquals("[baseField, subField]", names(manager.getFields(Sub.class)));
        assertEquals("[baseStatic]", names(manager.getStaticFields(Sub.class)));
        assertEquals("[baseStaticMethod]", names(manager.getStaticMethods(Sub.class)));
        assertEquals("[hidden, inherited, overridden, own]", names(manager.getMethods(Sub.class)));
    }

    /**
     * Names are sorted because reflection returns members in no guaranteed order.
     */
    private static String names(List members) {
        List names = new ArrayList();
        for (Object member : members) {
            names.add(((Member) member).getName());
        }
        java.util.Collections.sort(names);
        return names.toString();
    }
}
