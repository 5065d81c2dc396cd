/*
 * Emits JVM method bytecode into a shared byte buffer and tracks what a method's Code attribute
 * needs: the current and maximum operand stack depth, the highest local slot used, exception
 * regions and a packed line-number table. Each write method appends an opcode and its operands.
 * Where an operand names a class, field, method or constant, it gets the constant-pool index from
 * the ClassSerialization. Most write methods then adjust the tracked depth by the instruction's
 * net stack effect. Positions are relative to the buffer position at construction, so branch
 * operands written as placeholders can be patched later through writeShortAtPos, using the
 * positions that writeGoto and writeIf return.
 */
package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CodeOutputStream extends OutputStream {
    /**
     * Class names and descriptors here are in the slash-separated internal form that the constant
     * pool expects.
     */
    final static ByteStringJrf JAVA_LANG_CLASS = new ByteStringJrf("java/lang/Class");
    final static ByteStringJrf GETNAME = new ByteStringJrf("getName");
    final static ByteStringJrf JAVA_LANG_STRING_RETURN
            = new ByteStringJrf("()Ljava/lang/String;");
    final static ByteStringJrf INIT = new ByteStringJrf("<init>");
    public final static ByteStringJrf JAVA_LANG_OBJECT = new
            ByteStringJrf("java/lang/Object");
    final static ByteStringJrf JAVA_LANG_NUMBER = new
            ByteStringJrf("java/lang/Number");

    /**
     * Shared buffer that may already hold earlier class-file bytes; code starts at offset, not at
     * zero.
     */
    protected InteractiveByteArrayOutputStream out;
    /**
     * Supplies constant-pool indices for classes, fields, methods, strings and numeric constants
     * referenced by emitted instructions.
     */
    protected ClassSerialization type;
    /**
     * Number of local slots the method needs; it only grows, either through setMaxLocals, which
     * rejects lower values, or through ensureMaxLocals.
     */
    protected int maxLocals;
    /**
     * Highest value currentStackDepth has reached, kept up to date by addCurrentStackDepth.
     */
    protected int maxStack;
    /**
     * Buffer position when this stream was created; getPosition, setPosition and line numbers are
     * all measured from it.
     */
    protected int offset;
    /**
     * Simulated operand stack depth in slots, where long and double count as two.
     */
    protected int currentStackDepth;
    /**
     * Lazily created list of ExceptionRegion objects in insertion order.
     */
    protected List exceptions;
    /**
     * Each entry packs a code position in the high 16 bits and a source line in the low 16 bits;
     * only the first lineNumberLength entries are valid.
     */
    protected int[] lineNumbers;
    protected int lineNumberLength;

    public CodeOutputStream(InteractiveByteArrayOutputStream out, ClassSerialization serialization) {
        this.out = out;
        this.type = serialization;
        // Capturing the start position lets the emitted code sit after other data in the same
        // buffer while branch targets stay method-relative.
        this.offset = out.getPos();
    }

    public void addException(ExceptionRegion region) {
        if (exceptions == null)
            exceptions = new ArrayList();
        exceptions.add(region);
    }

    public List getExceptions() {
        // Callers get a shared immutable empty list when no region was added, so they should not
        // add to the returned list.
        if (exceptions == null)
            return Collections.EMPTY_LIST;
        else
            return exceptions;
    }

    public ClassSerialization getSerialization() {
        return type;
    }

    public void writeLoadObject(int index) throws IOException {
        // Raising maxLocals before emitting keeps the slot count correct; the guard also keeps
        // setMaxLocals from seeing a lower value and throwing.
        if (maxLocals <= index)
            setMaxLocals(index + 1);
        // Slots 0 to 3 have one-byte short forms; other slots use the general form with an index
        // operand.
        if (index == 0)
            out.write(0x2A);
        else if (index == 1)
            out.write(0x2B);
        else if (index == 2)
            out.write(0x2C);
        else if (index == 3)
            out.write(0x2D);
        else {
            // For slots of 256 and above, a wide prefix goes before the opcode so the index can be
            // written as two bytes instead of one.
            if (index >= 256)
                out.write(0xc4);
            out.write(0x19);
            if (index >= 256)
                out.writeShort((short)index);
            else
                out.write((byte)index);
        }
        addCurrentStackDepth(1);
    }

    public void writeStoreObject(int index) throws IOException {
        // A store also declares the slot, so storing into slot 7 makes maxLocals at least 8.
        if (maxLocals <= index)
            setMaxLocals(index + 1);
        if (index == 0)
            out.write(0x4B);
        else if (index == 1)
            out.write(0x4C);
        else if (index == 2)
            out.write(0x4D);
        else if (index == 3)
            out.write(0x4E);
        else {
            if (index >= 256)
                out.write(0xc4);
            out.write(0x3A);
            if (index >= 256)
                out.writeShort((short)index);
            else
                out.write((byte)index);
        }
        // The stored reference is popped, so a store with nothing tracked on the stack throws from
        // decreaseStackDepth.
        decreaseStackDepth(1);
    }

    public void writeThrow() throws IOException {
        // Throwing consumes the exception reference on top of the stack.
        this.out.write(0xBF);
        decreaseStackDepth(1);
    }

    public void writeLoadInteger(int index) throws IOException {
        if (maxLocals <= index)
            setMaxLocals(index + 1);
        if (index == 0)
            out.write(0x1A);
        else if (index == 1)
            out.write(0x1B);
        else if (index == 2)
            out.write(0x1C);
        else if (index == 3)
            out.write(0x1D);
        else {
            if (index >= 256)
                out.write(0xc4);
            out.write(0x15);
            if (index >= 256)
                out.writeShort((short)index);
            else
                out.write((byte)index);
        }
        addCurrentStackDepth(1);
    }

    public void writeStoreInteger(int index) throws IOException {
        if (maxLocals <= index)
            setMaxLocals(index + 1);
        if (index == 0)
            out.write(0x3B);
        else if (index == 1)
            out.write(0x3C);
        else if (index == 2)
            out.write(0x3D);
        else if (index == 3)
            out.write(0x3E);
        else {
            if (index >= 256)
                out.write(0xc4);
            out.write(0x36);
            if (index >= 256)
                out.writeShort((short)index);
            else
                out.write((byte)index);
        }
        decreaseStackDepth(1);
    }

    public void writeStoreFloat(int index) throws IOException {
        if (maxLocals <= index)
            setMaxLocals(index + 1);
        if (index == 0)
            out.write(0x43);
        else if (index == 1)
            out.write(0x44);
        else if (index == 2)
            out.write(0x45);
        else if (index == 3)
            out.write(0x46);
        else {
            if (index >= 256)
                out.write(0xc4);
            out.write(0x38);
            if (index >= 256)
                out.writeShort((short)index);
            else
                out.write((byte)index);
        }
        decreaseStackDepth(1);
    }

    public void writeStoreLong(int index) throws IOException {
        // A long takes two consecutive slots, so storing at slot 4 needs maxLocals of at least 6,
        // which is why the check uses index + 1.
        if (maxLocals <= index + 1)
            setMaxLocals(index + 2);
        if (index == 0)
            out.write(0x3F);
        else if (index == 1)
            out.write(0x40);
        else if (index == 2)
            out.write(0x41);
        else if (index == 3)
            out.write(0x42);
        else {
            if (index >= 256)
                out.write(0xc4);
            out.write(0x37);
            if (index >= 256)
                out.writeShort((short)index);
            else
                out.write((byte)index);
        }
        // Two stack slots are popped because a long occupies two.
        decreaseStackDepth(2);
    }

    public void writeStoreDouble(int index) throws IOException {
        if (maxLocals <= index + 1)
            setMaxLocals(index + 2);
        if (index == 0)
            out.write(0x47);
        else if (index == 1)
            out.write(0x48);
        else if (index == 2)
            out.write(0x49);
        else if (index == 3)
            out.write(0x4A);
        else {
            if (index >= 256)
                out.write(0xc4);
            out.write(0x39);
            if (index >= 256)
                out.writeShort((short)index);
            else
                out.write((byte)index);
        }
        decreaseStackDepth(2);
    }

    public void writeLoadLong(int index) throws IOException {
        if (maxLocals <= index + 1)
            setMaxLocals(index + 2);
        if (index == 0)
            out.write(0x1E);
        else if (index == 1)
            out.write(0x1F);
        else if (index == 2)
            out.write(0x20);
        else if (index == 3)
            out.write(0x21);
        else {
            if (index >= 256)
                out.write(0xc4);
            out.write(0x16);
            if (index >= 256)
                out.writeShort((short)index);
            else
                out.write((byte)index);
        }
        // A long value pushes two stack slots, which can raise maxStack by two.
        addCurrentStackDepth(2);
    }

    public void writeLoadDouble(int index) throws IOException {
        if (maxLocals <= index + 1)
            setMaxLocals(index + 2);
        if (index == 0)
            out.write(0x26);
        else if (index == 1)
            out.write(0x27);
        else if (index == 2)
            out.write(0x28);
        else if (index == 3)
            out.write(0x29);
        else {
            if (index >= 256)
                out.write(0xc4);
            out.write(0x18);
            if (index >= 256)
                out.writeShort((short)index);
            else
                out.write((byte)index);
        }
        addCurrentStackDepth(2);
    }

    public void writeLoadFloat(int index) throws IOException {
        if (maxLocals <= index)
            setMaxLocals(index + 1);
        if (index == 0)
            out.write(0x22);
        else if (index == 1)
            out.write(0x23);
        else if (index == 2)
            out.write(0x24);
        else if (index == 3)
            out.write(0x25);
        else {
            if (index >= 256) {
                out.write(0xc4);
            }
            out.write(0x17);
            if (index >= 256) {
                out.writeShort((short)index);
            } else {
                out.write((byte)index);
            }
        }
        addCurrentStackDepth(1);
    }

    /**
     * Puts the local at index on the stack as an object, boxing primitives by constructing the
     * wrapper around the loaded value. For an int, the net effect is +1: new (+1), dup (+1) and
     * load (+1), then the constructor call pops the duplicate and the argument (-2), leaving one
     * wrapper reference.
     */
    public void writeLoadObject(int index, Class type) throws IOException {
        if (!type.isPrimitive())
            writeLoadObject(index);
        else {
            if (type == Integer.TYPE) {
                writeNew(new ByteStringJrf("java/lang/Integer"));
                writeDuplicate();
                writeLoadInteger(index);
                // The last argument counts argument slots only; writeInvokeSpecialMethod adds one
                // for the receiver, so 1 here pops two slots.
                writeInvokeSpecialMethod(new ByteStringJrf("java/lang/Integer"), INIT, new ByteStringJrf("(I)V"), 1);
            } else if (type == Byte.TYPE) {
                writeNew(new ByteStringJrf("java/lang/Byte"));
                writeDuplicate();
                writeLoadInteger(index);
                // The loaded value is an int, so it is narrowed before being passed to the
                // byte-taking constructor; write() does not touch the tracked depth, which fits a
                // conversion that leaves the depth unchanged.
                write(0x91);
                writeInvokeSpecialMethod(new ByteStringJrf("java/lang/Byte"), INIT, new ByteStringJrf("(B)V"), 1);
            } else if (type == Short.TYPE) {
                writeNew(new ByteStringJrf("java/lang/Short"));
                writeDuplicate();
                writeLoadInteger(index);
                write(0x93);
                writeInvokeSpecialMethod(new ByteStringJrf("java/lang/Short"), INIT, new ByteStringJrf("(S)V"), 1);
            } else if (type == Character.TYPE) {
                writeNew(new ByteStringJrf("java/lang/Character"));
                writeDuplicate();
                writeLoadInteger(index);
                write(0x92);
                writeInvokeSpecialMethod(new ByteStringJrf("java/lang/Character"), INIT, new ByteStringJrf("(C)V"), 1);
            } else if (type == Long.TYPE) {
                writeNew(new ByteStringJrf("java/lang/Long"));
                writeDuplicate();
                writeLoadLong(index);
                // The long argument takes two slots, so 2 is passed and three slots in all are
                // popped, including the duplicated reference.
                writeInvokeSpecialMethod(new ByteStringJrf("java/lang/Long"), INIT, new ByteStringJrf("(J)V"), 2);
                if (maxLocals <= index + 1)
                    setMaxLocals(index + 2);
            } else if (type == Double.TYPE) {
                writeNew(new ByteStringJrf("java/lang/Double"));
                writeDuplicate();
                writeLoadDouble(index);
                writeInvokeSpecialMethod(new ByteStringJrf("java/lang/Double"), INIT, new ByteStringJrf("(D)V"), 2);
                if (maxLocals <= index + 1)
                    setMaxLocals(index + 2);
            } else if (type == Float.TYPE) {
                writeNew(new ByteStringJrf("java/lang/Float"));
                writeDuplicate();
                writeLoadFloat(index);
                writeInvokeSpecialMethod(new ByteStringJrf("java/lang/Float"), INIT, new ByteStringJrf("(F)V"), 1);
            } else if (type == Long.TYPE) {
                writeNew(new ByteStringJrf("java/lang/Short"));
                writeDuplicate();
                writeLoadInteger(index);
                write(0x93);
                writeInvokeSpecialMethod(new ByteStringJrf("java/lang/Short"), INIT, new ByteStringJrf("(S)V"), 1);
            } else if (type == Boolean.TYPE) {
                // Booleans are not constructed; the int in the slot chooses between the TRUE and
                // FALSE constants through a branch.
                writeLoadInteger(index);
                // The offset 9 is measured from the start of this branch and skips it (3 bytes),
                // the TRUE getstatic (3 bytes) and the goto (3 bytes), landing on the FALSE
                // getstatic.
                writeIf(0x99, 9, false);
                writeGetStatic2(new ByteStringJrf("java/lang/Boolean"), new ByteStringJrf("TRUE"),
                        new ByteStringJrf("Ljava/lang/Boolean;"), false);
                // The offset 6 skips this goto (3 bytes) and the FALSE getstatic (3 bytes), so the
                // TRUE path continues right after the boxing sequence.
                writeGoto(6);
                // The FALSE path starts at the depth from before the TRUE push.
                decreaseStackDepth(1);
                writeGetStatic2(new ByteStringJrf("java/lang/Boolean"), new ByteStringJrf("FALSE"),
                        new ByteStringJrf("Ljava/lang/Boolean;"), false);
            } else
                throw new RuntimeException("Unsupported conversion: " + type);
            // Repeats the slot bookkeeping for all primitive branches; the load helpers have
            // already raised maxLocals, so this never lowers it.
            if (maxLocals <= index)
                setMaxLocals(index + 1);
        }
    }

    /**
     * Converts the object on top of the stack to the given type: it pops it for void, casts it for
     * reference types, and unboxes it for primitives by casting and calling the matching value
     * method.
     */
    public void writeConvertToType(Class type)
            throws IOException {
        if (type == void.class)
            writePop();
        else if (!type.isPrimitive())
            writeCastCheck(new ByteStringJrf(type.getName()).replace('.', '/'));
        else if (type == Integer.TYPE)
        {
            writeCastCheck(JAVA_LANG_NUMBER);
            // The -1 means no argument slots and one result slot. writeInvokeMethod increments it
            // to 0 for the receiver, so the depth does not change: one reference is replaced by
            // one int.
            writeInvokeMethod(JAVA_LANG_NUMBER, new ByteStringJrf("intValue"), new ByteStringJrf("()I"), -1);
        }
        else if (type == Byte.TYPE) {
            writeCastCheck(JAVA_LANG_NUMBER);
            writeInvokeMethod(JAVA_LANG_NUMBER, new ByteStringJrf("byteValue"), new ByteStringJrf("()B"), -1);
        } else if (type == Short.TYPE) {
            writeCastCheck(JAVA_LANG_NUMBER);
            writeInvokeMethod(JAVA_LANG_NUMBER, new ByteStringJrf("shortValue"), new ByteStringJrf("()S"), -1);
        } else if (type == Character.TYPE) {
            writeCastCheck(new ByteStringJrf("java/lang/Character"));
            writeInvokeMethod(new ByteStringJrf("java/lang/Character"), new ByteStringJrf("charValue"), new ByteStringJrf("()C"), -1);
        } else if (type == Long.TYPE) {
            writeCastCheck(JAVA_LANG_NUMBER);
            // The -2 becomes -1 after the receiver is counted, so the depth grows by one: the
            // one-slot reference is replaced by a two-slot long.
            writeInvokeMethod(JAVA_LANG_NUMBER, new ByteStringJrf("longValue"), new ByteStringJrf("()J"), -2);
        } else if (type == Float.TYPE) {
            writeCastCheck(JAVA_LANG_NUMBER);
            writeInvokeMethod(JAVA_LANG_NUMBER, new ByteStringJrf("floatValue"), new ByteStringJrf("()F"), -1);
        } else if (type == Double.TYPE) {
            writeCastCheck(JAVA_LANG_NUMBER);
            writeInvokeMethod(JAVA_LANG_NUMBER, new ByteStringJrf("doubleValue"), new ByteStringJrf("()D"), -2);
        } else if (type == Boolean.TYPE) {
            writeCastCheck(new ByteStringJrf("java/lang/Boolean"));
            writeInvokeMethod(new ByteStringJrf("java/lang/Boolean"), new ByteStringJrf("booleanValue"), new ByteStringJrf("()Z"), -1);
        } else
            throw new RuntimeException("Unsupported type: " + type);
    }

    public void writeLoadNull() throws IOException {
        out.write(0x01);
        addCurrentStackDepth(1);
    }

    public void writePop() throws IOException {
        out.write(0x57);
        decreaseStackDepth(1);
    }

    /**
     * The cast to short keeps maxStack in the range the Code attribute can hold; negative lengths
     * are accepted and lower the depth without the below-zero check.
     */
    public void addCurrentStackDepth(int length) {
        currentStackDepth += length;
        if (currentStackDepth > maxStack)
            maxStack = (short)currentStackDepth;
    }

    /**
     * Throws as soon as the simulated depth would go negative, which exposes unbalanced emission
     * at the instruction that caused it rather than in the finished class.
     */
    public void decreaseStackDepth(int amount) {
        currentStackDepth -= amount;
        if (currentStackDepth < 0) {
            throw new InternalError("Stack depth was below zero ("
                                    + currentStackDepth + ")");
        }
    }

    public void writeDoublePop() throws IOException {
        out.write(0x58);    // pop2
        decreaseStackDepth(2);
    }

    public void writeObjectArrayStore() throws IOException {
        out.write(0x53);
        // Pops the array, the index and the value directly, so unlike decreaseStackDepth it never
        // throws.
        currentStackDepth -= 3;
    }

    public void writeDuplicate() throws IOException {
        out.write(0x59);
        addCurrentStackDepth(1);
    }

    public void writeDuplicate2() throws IOException {
        out.write(0x5C);    // dup2
        addCurrentStackDepth(2);
    }

    /**
     * stackSize is argument slots minus result slots, excluding the receiver. Incrementing it adds
     * the receiver. A negative total means the call leaves more than it consumed, so the excess is
     * pushed; otherwise it is popped. For example, a constructor taking one int gets 1, so two
     * slots are popped.
     */
    public void writeInvokeSpecialMethod(ByteStringJrf className,
                                         ByteStringJrf methodName,
                                         ByteStringJrf args,
                                         int stackSize)
            throws IOException {
        short methodIndex = type.getMethodPoolIndex(className, methodName, args);
        out.write(0xB7);
        out.writeShort(methodIndex);
        if (++stackSize < 0)
            addCurrentStackDepth(-stackSize);
        else
            decreaseStackDepth(stackSize);
    }

    /**
     * Writes the given offset as a placeholder and returns the position of its two-byte operand,
     * so the caller can patch the offset with writeShortAtPos once the target is known.
     */
    public int writeGoto(int offset) throws IOException {
        out.write(0xA7);
        this.out.writeShort(offset);
        return getPosition() - 2;
    }

    public int writeJSR(int offset) throws IOException {
        out.write(0xA8);
        this.out.writeShort(offset);
        return getPosition() - 2;
    }

    public void writeInvokeStaticMethod(ByteStringJrf className,
                                        ByteStringJrf methodName,
                                        ByteStringJrf args,
                                        int stackSize)
            throws IOException {
        // Static calls have no receiver, so stackSize is used as is. A method taking two ints and
        // returning an int passes 1, which lowers the depth by one.
        short methodIndex = type.getMethodPoolIndex(className, methodName, args);
        out.write(0xB8);
        out.writeShort(methodIndex);
        // Unlike the special and virtual variants, this skips the below-zero check.
        addCurrentStackDepth(-stackSize);
    }

    public void writeInvokeMethod(ByteStringJrf className,
                                  ByteStringJrf methodName,
                                  ByteStringJrf args,
                                  int stackSize)
            throws IOException {
        short methodIndex = type.getMethodPoolIndex(className, methodName, args);
        out.write(0xB6);
        out.writeShort(methodIndex);
        // Same receiver-inclusive accounting as writeInvokeSpecialMethod: a method with no
        // arguments returning an int passes -1, which leaves the depth unchanged.
        if (++stackSize < 0)
            addCurrentStackDepth(-stackSize);
        else
            decreaseStackDepth(stackSize);
    }

    /**
     * Note that each long/double increases the count by 2, while each
     * of their types only count for 1.
     * Careful writing this!
     */
    public void writeInvokeInterfaceMethod(ByteStringJrf className,
                                           ByteStringJrf methodName,
                                           ByteStringJrf args,
                                           int argsCount,
                                           int stackSize)
            throws IOException {
        short methodIndex = type.getInterfaceMethodPoolIndex(className,
                methodName,
                args);
        out.write(0xB9);
        out.writeShort(methodIndex);

        // The interface form carries an argument count byte (the caller must include the receiver
        // as the format requires) followed by a zero byte.
        out.write((byte)argsCount); // Number of parameters
        out.write(0x00);
        // The +1 accounts for the receiver and, as in the other invoke helpers, stackSize is
        // argument slots minus result slots.
        addCurrentStackDepth(-(stackSize + 1));
    }

    public void writeCastCheck(ByteStringJrf className) throws IOException {
        short classIndex = type.getClassPoolIndex(className);
        // A cast check replaces the reference with a reference of the same width, so the depth is
        // not touched.
        out.write(0xc0);
        out.writeShort(classIndex);
    }

    public void writeArrayGet(int opcode) throws IOException {
        out.write(opcode);
        // These two opcodes load a two-slot value from the array, so array and index (two slots)
        // become two slots and the depth is unchanged; the other element loads leave one slot, a
        // net of -1.
        if (opcode == 0x31 || opcode == 0x2F)
            ;
        else
            decreaseStackDepth(1);
    }

    public void writeArraySet(int opcode) throws IOException {
        out.write(opcode);
        // These two opcodes store a two-slot value, so array, index and value pop four slots; the
        // other element stores pop three.
        if (opcode == 0x52 || opcode == 0x50)
            decreaseStackDepth(4);
        else
            decreaseStackDepth(3);
    }

    public void writeNew(ByteStringJrf className) throws IOException {
        short classIndex = type.getClassPoolIndex(className);
        out.write(0xBB);
        out.writeShort(classIndex);
        // The new reference is pushed but not constructed; callers usually dup it and invoke the
        // constructor, as writeLoadObject does.
        addCurrentStackDepth(1);
    }

    public void writeNewMultiArray(ByteStringJrf className, int dimensions)
            throws IOException {
        short classIndex = type.getClassPoolIndex(className);
        out.write(0xC5);
        out.writeShort(classIndex);
        out.write(dimensions);
        // Pops one count per dimension and pushes the array, so 3 dimensions lower the depth by 2.
        decreaseStackDepth(dimensions - 1);
    }

    public void writeNewArray(int type) throws IOException {
        out.write(0xBC);
        // The count on the stack is replaced by the array reference, so the depth is unchanged;
        // type is the primitive array type code operand.
        out.write(type);
    }

    public void writeNewObjectArray(ByteStringJrf className) throws IOException {
        short classIndex = type.getClassPoolIndex(className);
        out.write(0xBD);
        out.writeShort(classIndex);
    }

    public void writePutStatic2(ByteStringJrf className,
                                ByteStringJrf fieldName,
                                ByteStringJrf typeName,
                                boolean doubleType)
            throws IOException {
        short fieldIndex = type.getFieldPoolIndex(className, fieldName, typeName);
        out.write(0xB3); // putstatic
        out.writeShort(fieldIndex);
        // Pops the value, which takes two slots when doubleType is set.
        decreaseStackDepth(doubleType ? 2 : 1);
    }

    public void writeGetField2(ByteStringJrf className,
                               ByteStringJrf fieldName,
                               ByteStringJrf typeName,
                               boolean doubleType)
            throws IOException {
        short fieldIndex = type.getFieldPoolIndex(className, fieldName, typeName);
        out.write(0xB4);  // getfield
        out.writeShort(fieldIndex);
        if (doubleType) {
            addCurrentStackDepth(1);
        }
    }

    public void writePutField2(ByteStringJrf className,
                               ByteStringJrf fieldName,
                               ByteStringJrf typeName,
                               boolean doubleType)
            throws IOException {
        short fieldIndex = type.getFieldPoolIndex(className, fieldName, typeName);
        out.write(0xB5); // putfield
        out.writeShort(fieldIndex);
        if (doubleType) {
            // Pops the object reference plus a value of two slots for a double-width field, or one
            // slot otherwise.
            decreaseStackDepth(3);
        } else {
            decreaseStackDepth(2);
        }
    }

    public void writeGetStatic2(ByteStringJrf className,
                                ByteStringJrf fieldName,
                                ByteStringJrf typeName,
                                boolean doubleType)
            throws IOException {
        short fieldIndex = type.getFieldPoolIndex(className, fieldName, typeName);
        out.write(0xB2); // getstatic
        out.writeShort(fieldIndex);
        addCurrentStackDepth(doubleType ? 2 : 1);
    }

    public void writeIntegerConstant(int value) throws IOException {
        // Exactly one slot is pushed whichever encoding is picked below.
        addCurrentStackDepth(1);
        // Picks the shortest encoding. For example, 3 uses a one-byte constant opcode, 100 uses a
        // byte operand, 200 uses a short operand, and 40000 is loaded from the constant pool.
        if (value <= 5 && value >= -1) {
            if (value == 0)
                out.write(0x3);
            else if (value == 1)
                out.write(0x4);
            else if (value == 2)
                out.write(0x5);
            else if (value == 3)
                out.write(0x6);
            else if (value == 4)
                out.write(0x7);
            else if (value == 5)
                out.write(0x8);
            else if (value == -1)
                out.write(0x2);
        } else if (value < 128 && value >= -128) {
            out.write(0x10);
            out.write(value);
        } else if (value < 32768 && value > -32767) {
            out.write(0x11);
            out.writeShort(value);
        } else {
            short poolIndex = type.getPoolIndex(value);
            // Indices up to 255 fit the one-byte pool-load form; larger ones need the two-byte
            // form.
            if (poolIndex <= 255) {
                out.write(0x12); // ldc
                out.write(poolIndex);
            } else {
                out.write(0x13); // ldc_w
                out.writeShort(poolIndex);
            }

        }
    }

    public void writeLongConstant(long value) throws IOException {
        addCurrentStackDepth(2);
        if (value == 0)
            out.write(0x9);
        else if (value == 1)
            out.write(0xa);
        else {
            // Except for 0 and 1, longs always come from the pool through the two-byte-index load,
            // because that opcode has no one-byte form.
            short poolIndex = type.getPoolIndex(value);
            out.write(0x14);
            out.writeShort(poolIndex);
        }
    }

    /**
     * Incrementing a local in place does not touch the operand stack, so no depth is tracked; the
     * wide prefix is used for slots above 255.
     */
    public void writeIntegerIncrement(short index, int amount)
            throws IOException {
        if (index > 255)
            out.write(0xc4);
        out.write(0x84);
        if (index > 255)
            out.writeShort(index);
        else
            out.write(index);
        out.write(amount);
    }

    /**
     * Patches a two-byte value at an earlier method-relative position, such as a branch operand
     * returned by writeGoto or writeIf, then restores the write position so later emission keeps
     * appending.
     */
    public void writeShortAtPos(int pos, short value) throws IOException {
        int currentPos = getPosition();
        setPosition(pos);
        out.writeShort(value);
        setPosition(currentPos);
    }

    public void writeFloatConstant(float value) throws IOException {
        addCurrentStackDepth(1);
        // Float comparison is exact, so only 0, 1 and 2 use the dedicated opcodes; values such as
        // 2.5 go through the pool.
        if (value == 0)
            out.write(0xb);
        else if (value == 1)
            out.write(0xc);
        else if (value == 2)
            out.write(0xd);
        else {
            short poolIndex = type.getPoolIndex(value);
            if (poolIndex <= 255) {
                out.write(0x12); // ldc
                out.write(poolIndex);
            } else {
                out.write(0x13); // ldc_w
                out.writeShort(poolIndex);
            }
        }
    }

    public void writeDoubleConstant(double value) throws IOException {
        addCurrentStackDepth(2);
        if (value == 0)
            out.write(0xe);
        else if (value == 1)
            out.write(0xf);
        else {
            short poolIndex = type.getPoolIndex(value);
            out.write(0x14);    // ldc2_w
            out.writeShort(poolIndex);
        }
    }

    public void writeArithmeticExpression(int code, boolean isDouble)
            throws IOException {
        out.write(code);
        // Binary operations pop two operands and push one, a net of one slot, or two when isDouble
        // is set for two-slot values; this path never throws.
        currentStackDepth -= (isDouble ? 2 : 1);
    }

    public void writeLoadString(ByteStringJrf string) throws IOException {
        addCurrentStackDepth(1);
        short poolIndex = type.getStringPoolIndex(string);
        // A string constant is loaded with the one-byte form when its pool index fits, otherwise
        // with the two-byte form.
        if (poolIndex > 255) {
            out.write(0x13); // ldc_w
            out.writeShort(poolIndex);
        } else {
            out.write(0x12); // ldc
            out.write(poolIndex);
        }
    }

    /**
     * These raw writes bypass all stack and slot bookkeeping, so callers must adjust the depth
     * themselves when an opcode changes it.
     */
    public void write(int i) throws IOException {
        out.write(i);
    }

    public void write(byte[] data) throws IOException {
        out.write(data);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
    }

    public void writeReturnObject()
            throws IOException {
        out.write(0xB0);
        decreaseStackDepth(1);
    }

    public void writeReturn()
            throws IOException {
        // A void return has nothing on the stack to pop.
        out.write(0xB1);
    }

    public void writeReturnInteger()
            throws IOException {
        out.write(0xAC);
        decreaseStackDepth(1);
    }

    public void writeReturnLong()
            throws IOException {
        out.write(0xAD);
        decreaseStackDepth(2);
    }

    public void writeReturnFloat()
            throws IOException {
        out.write(0xAE);
        decreaseStackDepth(1);
    }

    public void writeReturnDouble()
            throws IOException {
        out.write(0xAF);
        decreaseStackDepth(2);
    }

    /**
     * Raises maxLocals without the exception setMaxLocals throws, so it is safe to call with a
     * smaller value.
     */
    public void ensureMaxLocals(int minimum) {
        if (maxLocals < minimum) {
            maxLocals = minimum;
        }
    }

    public int getMaxLocals() {
        return maxLocals;
    }

    public int getMaxStack() {
        return maxStack;
    }

    public void setMaxStack(short maxStack) {
        // Overrides the tracked maximum outright, even below a depth already reached.
        this.maxStack = maxStack;
    }

    public int getPosition() {
        // Method-relative position: the number of bytes emitted since construction, adjusted for
        // any setPosition calls.
        return out.getPos() - offset;
    }

    public void setPosition(int pos) {
        out.setPos(offset + pos);
    }

    public void setCurrentStackDepth(int currentStack) {
        // Lets callers reset the simulated depth, for example at a branch target or handler entry,
        // where the depth does not follow from the instruction before it.
        this.currentStackDepth = currentStack;
    }

    public int getCurrentStackDepth() {
        return currentStackDepth;
    }

    /**
     * Writes a conditional branch that pops one value, optionally after a wide prefix, and returns
     * the position of its offset operand for later patching.
     */
    public int writeIf(int code, int startoffset, boolean wide) throws IOException {
        if (wide) {
            out.write(0xC4);
        }
        out.write(code);
        decreaseStackDepth(1);

        int pos = getPosition();
        out.writeShort(startoffset);
        return pos;
    }

    public void writeArrayLength() throws IOException {
        // Array length replaces the array reference with an int, so the depth is unchanged.
        out.write(0xbe);
    }

    public void writeShort(int value) throws IOException {
        out.writeShort(value);
    }

    public void writeMonitorEnter() throws IOException {
        out.write(0xC2);
        decreaseStackDepth(1);
    }

    public void setMaxLocals(int max) {
        // Lowering maxLocals is rejected because slots already used by emitted code would no
        // longer be covered.
        if (maxLocals > max)
            throw new IllegalArgumentException("Attempted to set max locals to " +
                                               "lower than previous value: " +
                                               max + " vs " + maxLocals);
        // The cast to short matches the two-byte field in the Code attribute, but a value above
        // 32767 would wrap to a negative number.
        maxLocals = (short)max;
    }

    public void writeMonitorExit() throws IOException {
        out.write(0xc3);
        decreaseStackDepth(1);
    }

    public void writeInt(int i) throws IOException {
        out.writeInt(i);
    }

    public void writeInstanceOf(ByteStringJrf className) throws IOException {
        out.write(0xc1);
        // Instance checks replace a reference with an int, so there is no net depth change to
        // track.
        out.writeShort(this.type.getClassPoolIndex(className));
    }

    public byte[] getData() {
        // Returns the whole underlying buffer, including any bytes before offset; combine it with
        // getRawOffset to find the code.
        return out.getData();
    }

    public int getRawOffset() {
        return offset;
    }

    public void addLineNumber(int lineNumber) {
        if (lineNumbers == null) {
            // Starts with 40 entries and doubles whenever full, so the 41st entry grows the array
            // to 80.
            lineNumbers = new int[40];
        }
        if (lineNumberLength >= lineNumbers.length) {
            int[] newLines = new int[lineNumbers.length * 2];
            System.arraycopy(lineNumbers, 0, newLines, 0, lineNumberLength);
            lineNumbers = newLines;
        }
        // code position in the high 16 bits, source line in the low 16 bits
        lineNumbers[lineNumberLength++] = ((out.getPos() - offset) << 16) + (lineNumber & 0xFFFF);
    }

    public int getLastLineNumber() {
        if (lineNumberLength == 0)
            return 0;
        else
            return lineNumbers[lineNumberLength - 1] & 0xFFFF;
    }

    public int getLineNumberCount() {
        return lineNumberLength;
    }

    public int[] getLineNumbers() {
        // Returns the backing array itself, which can be longer than getLineNumberCount and is
        // null if no line was ever added.
        return lineNumbers;
    }

}
