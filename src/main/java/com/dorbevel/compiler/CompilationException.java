package com.dorbevel.compiler;

/**
 * Raised while a class is being built into its class-file form.
 */
public class CompilationException extends Exception {
}
