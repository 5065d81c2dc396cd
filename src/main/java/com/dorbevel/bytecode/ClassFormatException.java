package com.dorbevel.bytecode;

/**
 * A constant pool entry names something that is not valid in a class file.
 */
public class ClassFormatException extends Exception {
    /**
     * Only a message is kept; no cause is chained to it.
     */
    public ClassFormatException(String message) {
        super(message);
    }
}
