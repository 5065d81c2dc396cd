/*
 * Encodes and checks a constant-pool NameAndType entry, which pairs a member name index with a
 * descriptor index. write emits the tag byte followed by both indices. verify resolves both
 * indices to UTF8 text through the serialization and checks them. The name must be made of valid
 * identifier characters or be exactly <init> or <clinit>. The type must be either a method
 * descriptor or a single field type. verifySignaturePart parses one type and returns where it
 * ended, so verify can chain calls across a whole descriptor.
 */
package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;

public class NameAndTypePoolEntry extends PoolEntry {
    /**
     * Pool indices of the name and descriptor UTF8 entries; verify looks both up with
     * getUTF8Entry, so they must point at UTF8 entries.
     */
    public short nameIndex;
    public short typeIndex;

    public NameAndTypePoolEntry() {
    }

    public NameAndTypePoolEntry(short nameIndex, short typeIndex) {
        this.nameIndex = nameIndex;
        this.typeIndex = typeIndex;
    }

    public void write(InteractiveByteArrayOutputStream out) throws IOException {
        // 12 is the NameAndType tag, followed by the two big-endian 16-bit indices.
        out.write(12);
        out.writeShort(this.nameIndex);
        out.writeShort(this.typeIndex);
    }

    public String toString() {
        return "nameAndType " + nameIndex + " " + typeIndex;
    }

    public void verify(ClassSerialization serialization)
            throws ClassFormatException {
        ByteStringJrf name = serialization.getUTF8Entry(nameIndex);
        ByteStringJrf type = serialization.getUTF8Entry(this.typeIndex);
        // Each character is checked, with the first flag set only at index 0; an empty name runs
        // no iterations and passes.
        for (int i = 0; i < name.length(); i++) {
            if ((Verifier.isValidEncodedIdentifier(name.charAt(i), i == 0))
                    || (name.equals(new ByteStringJrf("<init>")))
                    || (name.equals(new ByteStringJrf("<clinit>"))))
                continue;
            throw new ClassFormatException(
                    "Invalid java identifier name: " + name);
        }
        int pos;
        if (type.length() == 0) {
            throw new ClassFormatException("type length was zero");
        }

        // A leading '(' marks a method descriptor: parameters are parsed until ')', then exactly
        // one return type must fill the rest.
        if (type.charAt(0) == '(') {
            pos = 1;

            // Running off the end without meeting ')' falls through to the no-closing-parenthesis
            // error.
            while (pos < type.length()) {
                if (type.charAt(pos) == ')') {
                    pos++;

                    if (pos == type.length()) {
                        throw new ClassFormatException("Invalid signature, no return type: " + type);
                    }

                    // The return type is the only place a method descriptor allows V.
                    pos = NameAndTypePoolEntry.verifySignaturePart(type, pos, true);

                    if (pos != type.length()) {
                        throw new ClassFormatException(
                                "Invalid signature, trash at end of signature: '" + type + "' ('"
                                + type.substring(pos) + "')");
                    }

                    return;
                }

                // Parameters are parsed with voidAllowed false, so a V among them is rejected.
                pos = NameAndTypePoolEntry.verifySignaturePart(type, pos, false);
            }

            throw new ClassFormatException("Invalid signature, no closing parenthesis: " + type);
        } else {
            // Anything not starting with '(' is parsed as one type that must use the whole string.
            pos = NameAndTypePoolEntry.verifySignaturePart(type, 0, true);

            if (pos == type.length()) {
                return;
            }

            throw new ClassFormatException(
                    "Invalid identifier, trash at end of identifier: " + type + " ("
                    + type.substring(pos) + ")");
        }
    }

    public static int verifySignaturePart(ByteStringJrf type, int pos,
            boolean voidAllowed) throws ClassFormatException {
        // skip array dimensions
        while (type.charAt(pos) == '[') {
            pos++;
            if (pos == type.length()) {
                throw new ClassFormatException(
                        "Invalid identifier: " +
                        type +
                        ", ends with [");
            }
        }

        switch (type.charAt(pos)) {
        case 'B':
        case 'C':
        case 'D':
        case 'F':
        case 'I':
        case 'J':
        case 'S':
        case 'Z':
            pos++;
            break;
        // An object type runs from after 'L' to the next ';', and the returned index is the one
        // just past that ';'.
        case 'L':
            pos++;
            int start = pos;
            while (true) {
                if (pos >= type.length()) {
                    throw new ClassFormatException(
                            "Invalid identifier: " +
                            type +
                            ", unexpected end of identifier");
                }

                char c = type.charAt(pos++);
                if (c == ';') {
                    return pos;
                }
                // Because pos was already advanced, pos == start + 1 is true only for the first
                // character of the class name.
                if (Verifier.isValidEncodedIdentifier(c, pos == start + 1))
                    continue;
                throw new ClassFormatException(
                        "Invalid identifier: " +
                        type + ", unexpected token: " +
                        c);
            }
        // pos is advanced before the voidAllowed check, but a rejected V throws anyway.
        case 'V':
            pos++;
            if (!voidAllowed) {
                throw new ClassFormatException(
                        "Invalid signature: " +
                        type +
                        ", V was part of the argument signature");
            }
            break;
        default:
            throw new ClassFormatException(
                    "Invalid identifier: " +
                    type +
                    ", illegal type: " +
                    type.charAt(pos));
        }

        return pos;
    }
}
