package com.dorbevel.util;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Class-file descriptors for Java types, and their readable forms.
 */
public class ClassUtilsJrf {
    /**
     * The descriptor of a method, for example "(ILjava/lang/String;)V".
     */
    public static String getCodedArguments(Method method) {
        // For example a method taking int and String and returning void gives
        // "(ILjava/lang/String;)V".
        return getCodedArguments(method.getParameterTypes(), method.getReturnType());
    }

    public static String getCodedArguments(Class[] parameterTypes, Class returnType) {
        StringBuffer buffer = new StringBuffer("(");
        for (int i = 0; i < parameterTypes.length; i++) {
            buffer.append(getCodedType(parameterTypes[i]));
        }
        return buffer.append(')').append(getCodedType(returnType)).toString();
    }

    private static String getCodedType(Class type) {
        if (type.isArray()) {
            // An array's class name already has descriptor form apart from the dots:
            // "[Ljava.lang.String;" becomes "[Ljava/lang/String;".
            return type.getName().replace('.', '/');
        }
        if (!type.isPrimitive()) {
            return "L" + type.getName().replace('.', '/') + ";";
        }
        // Boolean and long are the only primitives whose code is not their first letter, so they
        // are handled before the rule below.
        if (type == Boolean.TYPE) {
            return "Z";
        }
        if (type == Long.TYPE) {
            return "J";
        }
        // The other primitives are coded by the first letter of their name in upper case.
        return type.getName().substring(0, 1).toUpperCase();
    }

    /**
     * The readable form of a run of type descriptors, comma separated: "I[Ljava/lang/String;" gives
     * "int, java.lang.String[]".
     */
    public static String getStandaloneParams(String descriptors) {
        StringBuffer buffer = new StringBuffer();
        int pos = 0;
        // An empty string gives an empty result.
        while (pos < descriptors.length()) {
            int dimensions = 0;
            // Each leading '[' is one dimension, written after the name as "[]": "[[I" gives
            // "int[][]".
            while (descriptors.charAt(pos) == '[') {
                dimensions++;
                pos++;
            }
            char code = descriptors.charAt(pos++);
            String name;
            if (code == 'L') {
                // An object type runs to the next ';'. When there is none, end is -1 and substring
                // throws.
                int end = descriptors.indexOf(';', pos);
                name = descriptors.substring(pos, end).replace('/', '.');
                pos = end + 1;
            } else {
                // Any other code must be a primitive letter, else IllegalArgumentException is
                // thrown.
                name = getPrimitiveName(code);
            }
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(name);
            for (int i = 0; i < dimensions; i++) {
                buffer.append("[]");
            }
        }
        return buffer.toString();
    }

    private static String getPrimitiveName(char code) {
        switch (code) {
            case 'B': return "byte";
            case 'C': return "char";
            case 'D': return "double";
            case 'F': return "float";
            case 'I': return "int";
            case 'J': return "long";
            case 'S': return "short";
            case 'Z': return "boolean";
            case 'V': return "void";
            default: throw new IllegalArgumentException("Invalid type descriptor: " + code);
        }
    }

    /**
     * Whether clazz or a superclass of it below the method's declaring class declares a method of
     * the same name and parameter types.
     */
    public static boolean isMethodOverridden(Class clazz, Method method) {
        // The declaring class itself is never searched. If it is not a superclass of clazz, the
        // walk goes on until c is null.
        for (Class c = clazz; c != null && c != method.getDeclaringClass(); c = c.getSuperclass()) {
            Method[] declared = c.getDeclaredMethods();
            for (int i = 0; i < declared.length; i++) {
                if (declared[i].getName().equals(method.getName()) &&
                    Arrays.equals(declared[i].getParameterTypes(), method.getParameterTypes())) {
                    return true;
                }
            }
        }
        return false;
    }
}
