package com.dorbevel.bytecode;

/**
 * Checks of names as they are stored in a class file.
 */
public class Verifier {
    /**
     * Whether c, one byte of a name in class-file form, may stand in an identifier or in a class
     * name with '/' between its parts. Bytes from 0x80 up belong to encoded non-ASCII characters.
     * A digit or '/' may not come first.
     */
    public static boolean isValidEncodedIdentifier(char c, boolean first) {
        if (c >= 0x80 || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '$')
            return true;
        // So "a1/b" and "$x" pass, while "1a" and "/a" fail; '.', ';' and '[' never pass.
        return !first && ((c >= '0' && c <= '9') || c == '/');
    }
}
