package com.dorbevel.bytecode;

/**
 * Class data read as artificial: each of its methods is a LinkedMethodData that refers back to
 * it.
 */
public class LinkedClassData extends ClassData {
}
