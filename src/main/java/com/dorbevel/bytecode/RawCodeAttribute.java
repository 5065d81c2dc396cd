/*
 * Keeps a Code attribute read from a class file with its bytecode uninterpreted, so it can be
 * written back. The constructor expects the stream to be positioned after the attribute's name
 * index and length. It reads the max stack, max locals, code bytes, exception table and nested
 * attributes in class-file order. The exception table and attribute arrays stay null when their
 * counts are zero. write re-emits the same layout and patches the attribute length once the body
 * has been written.
 */
package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class RawCodeAttribute implements Attribute {
    protected ByteStringJrf code;

    protected Attribute[] attributes;

    protected short maxLocals;
    protected short maxStack;

    protected ExceptionRegion[] exceptions;

    public RawCodeAttribute(ClassSerialization serialization, DataInputStream in)
            throws IOException {
        this.maxStack = in.readShort();
        this.maxLocals = in.readShort();
        int codeLength = in.readInt();
        byte[] data = new byte[codeLength];
        in.readFully(data);
        this.code = new ByteStringJrf(data);

        int exceptionsLength = in.readShort();
        if (exceptionsLength > 0) {
            this.exceptions = new ExceptionRegion[exceptionsLength];
            for (int i = 0; i < this.exceptions.length; i++) {
                int from = in.readUnsignedShort();
                int to = in.readUnsignedShort();
                int handler = in.readUnsignedShort();

                int typeID = in.readUnsignedShort();
                // A catch type of 0 means the entry catches everything and is kept as a null type
                // name; any other value must index a class entry, whose name is read from its UTF8
                // entry.
                ByteStringJrf typeName = (typeID > 0) ? serialization.getUTF8Entry(((ClassPoolEntry) serialization.getPoolEntry(typeID)).classNameIndex) : null;

                this.exceptions[i] = new ExceptionRegion(from, to, handler, typeName);
            }
        }

        // Nested attributes are read by the serialization, which decides what each one becomes.
        int attributesLength = in.readShort();
        if (attributesLength > 0) {
            this.attributes = new Attribute[attributesLength];
            for (int i = 0; i < this.attributes.length; i++) {
                this.attributes[i] = serialization.readAttribute(in);
            }
        }
    }

    public ByteStringJrf getName() {
        return ClassSerialization.CODE;
    }

    public void write(ClassSerialization serialization,
            InteractiveByteArrayOutputStream out) throws IOException, CompilationException {
        out.writeShort(serialization.getPoolIndex(ClassSerialization.CODE));

        // A zero length is written as a placeholder and overwritten at the end.
        int lengthPos = out.getPos();
        out.writeInt(0);

        out.writeShort(this.maxStack);
        out.writeShort(this.maxLocals);

        out.writeInt(this.code.length);
        out.write(this.code.data, this.code.offset, this.code.length);

        // A null exception table was read with a count of zero, so writing 0 gives the same
        // output.
        if (this.exceptions == null) {
            out.writeShort(0);
        } else {
            CodeAttribute.writeExceptions(serialization, Arrays.asList(this.exceptions), out);
        }

        ClassData.writeAttributes(serialization, this.attributes, this.attributes == null ? 0 : this.attributes.length, out);

        // patch the attribute length now that the body size is known
        int newPos = out.getPos();
        out.setPos(lengthPos);
        // The length excludes the 4-byte length field itself: if lengthPos is 100 and the body
        // ends at 150, the value written is 150 - 104 = 46.
        out.writeInt(newPos - (lengthPos + 4));
        out.setPos(newPos);
    }

    public ByteStringJrf getCode() {
        return this.code;
    }

    public ExceptionRegion[] getExceptionRegions() {
        return this.exceptions;
    }

    public short getMaxLocals() {
        return this.maxLocals;
    }

    public short getMaxStack() {
        return this.maxStack;
    }

    public Attribute[] getAttributes() {
        return this.attributes;
    }
}
