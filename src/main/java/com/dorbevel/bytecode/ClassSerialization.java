package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;

public class ClassSerialization {
    public ClassData type; // the runtime type descriptor object
    /**
     * Holds pool entries by pool index minus one. Pool index 1 is at array slot 0, and a long or
     * double holds two slots that refer to the same object.
     */
    private PoolEntry[] constantPool = new PoolEntry[10]; // constantPool, pool index minus one
    private int constantPoolCount; // number of entries in constantPool
    short classNameIndex; // index to pool entry giving the class name
    short superClassNameIndex; // index to pool entry giving super class name
    /**
     * These are hash chains of UTF8 entries, and the bucket is hashCode & 31. Each chain is kept
     * in ascending hashCode order so a lookup can stop at the first larger hash.
     */
    private UTF8PoolEntry[] firstUTF8Entry = new UTF8PoolEntry[32]; // first
    // UTF8
    // entry,
    // indexed
    // by
    // hashCode
    private NameAndTypePoolEntry[] nameAndTypeEntries = new NameAndTypePoolEntry[10]; // containing
    // all
    // name
    // and
    // type
    // entries
    private int nameAndTypeEntryCount;
    private FieldPoolEntry[] fieldEntries = new FieldPoolEntry[10]; // containing
    // all
    // field
    // entries
    private int fieldEntryCount; // the number of entries in fieldEntries
    private MethodPoolEntry[] methodEntries = new MethodPoolEntry[10]; // containing
    // all
    // method
    // entries
    private int methodEntryCount;
    /**
     * Entry objects are recycled between classes. init resets only the Pos counters, so the
     * objects handed out for one class are overwritten for the next. Keep no reference to them
     * past the next init.
     */
    private UTF8PoolEntry[] utf8Cache = new UTF8PoolEntry[10];
    private int utf8CachePos;
    private int utf8CacheSize;
    private NameAndTypePoolEntry[] nameAndTypeCache = new NameAndTypePoolEntry[10];
    private int nameAndTypeCachePos;
    private int nameAndTypeCacheSize;
    private FieldPoolEntry[] fieldEntryCache = new FieldPoolEntry[10];
    private int fieldEntryCachePos;
    private int fieldEntryCacheSize;
    private MethodPoolEntry[] methodEntryCache = new MethodPoolEntry[10];
    private int methodEntryCachePos;
    private int methodEntryCacheSize;

    /**
     * Initialize this entry for using it with a new ClassData object.
     * 
     * @param data
     *            the ClassData object which should be build
     */
    public void init(ClassData data) {
	type = data;
	utf8CachePos = 0;
	nameAndTypeCachePos = 0;
	fieldEntryCachePos = 0;
	methodEntryCachePos = 0;
	methodEntryCount = 0;
	fieldEntryCount = 0;
	constantPoolCount = 0;
	classNameIndex = 0;
	superClassNameIndex = 0;
	for (int i = 0; i < 32; i++)
	    firstUTF8Entry[i] = null;
	nameAndTypeEntryCount = 0;
    }

    public ClassData getType() // get the type description containted in this
    // context.
    {
	return type;
    }

    /**
     * Write all information in this context to the output stream. This includes the magic number,
     * version number, constant pool, class information, including fields, methods and extra class
     * attributes.
     * 
     * @param out
     *            the InteractiveByteArrayOutputStream to write to
     * @throws IOException
     *             if something goes wrong while writing to the stream
     */

    public void write(InteractiveByteArrayOutputStream out) throws IOException,
	    CompilationException {
	// These two lookups may add UTF8 and class entries to the pool, so they must run before the
	// pool size is written.
	classNameIndex = getClassPoolIndex(type.name);
	superClassNameIndex = getClassPoolIndex(type.superClassName);
	// The constant pool is sent to out only after the class body has been built in out2, because
	// writing fields, methods and attributes adds new pool entries. Writing the pool first would
	// leave those indices out of the output.
	out.writeInt(0xcafebabe);
	out.writeShort(3); // Minor version
	out.writeShort(45); // Major version
	// writing the constantPool, but don't write it to out right now,
	// first get the sizes and offsets of all the constant pool entries
	// get the class definition information and write it to a separate stream
	InteractiveByteArrayOutputStream out2 = new InteractiveByteArrayOutputStream();
	out2.writeShort(type.modifiers);
	out.getPos();
	// get the interface indices
	short[] interfaces = new short[type.interfaceCount];
	for (int i = 0; i < interfaces.length; i++)
	    interfaces[i] = getClassPoolIndex(type.interfaces[i]);
	// finished getting class and inteface indices, so write them
	out2.writeShort(classNameIndex);
	out2.writeShort(superClassNameIndex);
	out2.writeShort((short) interfaces.length);
	for (int i = 0; i < interfaces.length; i++)
	    out2.writeShort(interfaces[i]);
	writeFieldData(out2);
	writeMethodData(out2);
	// write the class attribute info
	int count = type.attributes == null ? 0 : (int) (short) type.attributeCount;
	if (type.sourceFile != null) // the SourceFile attribute is written separately
	    count++;
	out2.writeShort(count);
	if (type.sourceFile != null) {
	    out2.writeShort(getPoolIndex(new ByteStringJrf("SourceFile")));
	    // A SourceFile body is always one two-byte pool index.
	    out2.writeInt(2); // size of attribute
	    out2.writeShort(getPoolIndex(type.sourceFile));
	}
	if (type.attributes != null) { // any attributes?
	    for (int i = 0; i < type.attributeCount; i++)
		type.attributes[i].write(this, out2);
	}
	// finished getting indices for class section
	out.getPos();
	// now write the pool size and all the constant pool entries to the
	// output stream, followed by the class, field and method definitions
	// we wrote before
	/* the pool count includes the unused entry 0, pool indices start at 1 */
	out.writeShort(constantPoolCount + 1);
	for (int i = 0; i < constantPoolCount; i++) {
	    PoolEntry entry = constantPool[i];
	    entry.write(out);
	    // A long or double takes two pool slots, and addPoolEntry stored the same object in both.
	    // Skipping the second slot writes its bytes only once.
	    if (entry instanceof LongPoolEntry || entry instanceof DoublePoolEntry)
		i++;
	}
	// constantPool written, now write the class, field and method
	// information to out
	ByteStringJrf bs = out2.toByteString();
	out.write(bs.data, bs.offset, bs.length);
    }

    /**
     * The index is one-based. 0 or an index past the array becomes a ClassFormatError, but an
     * index inside the array that is not yet filled returns null.
     */
    public PoolEntry getPoolEntry(int index) {
	try {
	    return constantPool[index - 1]; // pool index starts at 1
	} catch (ArrayIndexOutOfBoundsException ex) {
	    throw new ClassFormatError("Illegal constant pool index: " + index);
	}
    }

    /**
     * Read the classdefinition from a stream. This may throw a ClassFormatError, if something is
     * wrong with the data.
     * 
     * @param source
     *            identifies the class data in error messages
     * @param in
     *            a DataInputStream to get the class information from
     * @param log
     *            a PrintWriter to log debugging information into
     */
    public ClassData read(Object source, DataInputStream in, PrintWriter log, int mode, boolean artificial)
	    throws IOException {
	// Clears state from any earlier class. type stays null until the class header is read after
	// the pool.
	init(null);
	try {
	    /*
	     * read the magic number, read the minor and major version, doesn't care
	     */
	    if (in.readInt() != 0xcafebabe)
		throw new IOException("Bad magic number");
	    in.readShort(); // minor version
	    in.readShort(); // major version
	    // The stored count includes the unused slot 0, so a stored 6 means entries 1..5.
	    int pool_size = in.readShort() - 1; // get the pool size
	    if (log != null)
		log.println("Pool size: " + pool_size);
	    for (int i = 0; i < pool_size; i++) {
		// Pool indices are passed one-based, as in the class file, for error messages only.
		PoolEntry entry = readEntry(in, i + 1);
		if (log != null)
		    log.println("Entry " + (i + 1) + ": " + entry);
		addPoolEntry(entry);
		// Longs and doubles take two slots. The object is added twice, then pos is moved back so
		// it names the first slot. For example, a long read at index 4 fills slots 4 and 5 and
		// keeps pos 4, and the loop skips index 5.
		if (entry instanceof LongPoolEntry || entry instanceof DoublePoolEntry) {
		    addPoolEntry(entry);
		    entry.pos--;
		    i++;
		}
	    }
	    // This equals pool_size even after double slots, because each of them was added through
	    // addPoolEntry.
	    constantPoolCount = pool_size;
	    // In this mode only the pool is filled, which is enough for the lookup and verify methods.
	    if (mode == READ_ATTRIBUTES_ONLY)
		// only the constant pool is read
		return null;
	    ClassData result = artificial ? new LinkedClassData() : new ClassData();
	    type = result;
	    // Read the class information, including fields, methods and
	    // attributes
	    /* Get modifiers */
	    result.modifiers = in.readShort();
	    /* Class name */
	    result.name = getUTF8Entry(((ClassPoolEntry) getPoolEntry(in.readShort())).classNameIndex);
	    /* Super class name */
	    short superClass = in.readShort();
	    // A zero superclass index means the class has no superclass, so superClassName stays null.
	    if (superClass >= 1)
		result.superClassName = getUTF8Entry(((ClassPoolEntry) getPoolEntry(superClass)).classNameIndex);
	    /* interfaces */
	    int interfaceCount = in.readShort();
	    for (int i = 0; i < interfaceCount; i++)
		result.addInterface(getClassEntry(in.readShort()));
	    /* Fields */
	    int fieldCount = in.readShort();
	    for (int i = 0; i < fieldCount; i++) {
		result.addField(readField(in, mode));
	    }
	    /* Methods */
	    int methodCount = in.readShort();
	    for (int i = 0; i < methodCount; i++) {
		result.addMethod(readMethod(in, artificial));
	    }
	    /* Attributes */
	    int attributeCount = in.readShort();
	    for (int i = 0; i < attributeCount; i++) {
		result.add(readAttribute(in));
	    }
	    return result;
	} catch (ClassFormatError ex) {
	    ex.printStackTrace();
	    throw new ClassFormatError(source + ": " + ex.getMessage());
	}
    }

    /**
     * Get the value of a UTF8 entry from the pool. This may throw a ClassFormatError.
     * 
     * @param poolIndex
     *            index of the UTF8 entry to look for
     * @return value of the entry
     */
    public ByteStringJrf getUTF8Entry(int poolIndex) {
	// A cast failure or an out-of-range index is turned into a ClassFormatError that names the
	// pool index.
	try {
	    return ((UTF8PoolEntry) constantPool[poolIndex - 1]).getValue();
	} catch (ClassCastException ex) {
	    throw new ClassFormatError("Pool entry " + poolIndex + " contained a "
		    + constantPool[poolIndex - 1].getClass().getName() + ", not an UTF8 entry");
	} catch (ArrayIndexOutOfBoundsException ex) {
	    throw new ClassFormatError("Invalid constant pool index: " + poolIndex);
	}
    }

    /**
     * Get the name of a class from the pool. This may throw a ClassFormatError.
     * 
     * @param poolIndex
     *            index of the class entry to look for
     * @return name of the class relative to this entry
     */
    public ByteStringJrf getClassEntry(int poolIndex) {
	try {
	    return getUTF8Entry((((ClassPoolEntry) constantPool[poolIndex - 1]).classNameIndex));
	} catch (ClassCastException ex) {
	    throw new ClassFormatError("Pool entry " + poolIndex + " contained a "
		    + constantPool[poolIndex - 1].getClass().getName() + ", not a class entry");
	}
    }

    /**
     * Get a method entry. This may throw a ClassFormatError.
     * 
     * @param poolIndex
     *            index of the method entry to look for
     * @return the entry
     */
    public MethodPoolEntry getMethodEntry(int poolIndex) {
	try {
	    return ((MethodPoolEntry) constantPool[poolIndex - 1]);
	} catch (ClassCastException ex) {
	    throw new ClassFormatError("Pool entry " + poolIndex + " contained a "
		    + constantPool[poolIndex - 1].getClass().getName() + ", not a method entry");
	}
    }

    /**
     * Get an interface method entry. This may throw a ClassFormatError.
     * 
     * @param poolIndex
     *            index of the interface method entry to look for
     * @return the entry
     */
    public InterfaceMethodPoolEntry getInterfaceMethodEntry(int poolIndex) {
	try {
	    return ((InterfaceMethodPoolEntry) constantPool[poolIndex - 1]);
	} catch (ClassCastException ex) {
	    throw new ClassFormatError("Pool entry " + poolIndex + " contained a "
		    + constantPool[poolIndex - 1].getClass().getName() + ", not a interface method entry");
	}
    }

    /**
     * Get a name and type entry. This may throw a ClassFormatError.
     * 
     * @param poolIndex
     *            index of the name and type entry to look for
     * @return the entry
     */
    public NameAndTypePoolEntry getNameAndTypeEntry(int poolIndex) {
	try {
	    return ((NameAndTypePoolEntry) constantPool[poolIndex - 1]);
	} catch (ClassCastException ex) {
	    throw new ClassFormatError("Pool entry " + poolIndex + " contained a "
		    + constantPool[poolIndex - 1].getClass().getName() + ", not a name and type entry");
	}
    }

    /**
     * Get a field entry. This may throw a ClassFormatError.
     * 
     * @param poolIndex
     *            index of the field entry to look for
     * @return the entry
     */
    public FieldPoolEntry getFieldEntry(int poolIndex) {
	try {
	    return ((FieldPoolEntry) constantPool[poolIndex - 1]);
	} catch (ClassCastException ex) {
	    throw new ClassFormatError("Pool entry " + poolIndex + " contained a "
		    + constantPool[poolIndex - 1].getClass().getName() + ", not a field entry");
	}
    }

    /**
     * Read field information from a DataInputStream. This might throw a ClassFormatError.
     * 
     * @param in
     *            input stream to get information from
     * @param mode
     *            wether the stream should be read fully, or only schematically
     * 
     * @return new FieldData object, according to the information read from in
     */
    public FieldData readField(DataInputStream in, int mode) throws IOException {
	/* Get the access flags */
	int accessFlags = in.readShort();
	/* Get the name index */
	int nameIndex = in.readShort();
	/* Get the type index */
	int typeIndex = in.readShort();
	// Checked up front so that a bad index fails as an IOException naming the field, before any
	// lookup is made.
	if (nameIndex < 1 || nameIndex > constantPoolCount)
	    throw new IOException("Illegal name index for field entry: " + nameIndex + " of " + constantPoolCount);
	if (typeIndex < 1 || typeIndex > constantPoolCount)
	    throw new IOException("Illegal type index for field entry: " + typeIndex + " of " + constantPoolCount);
	FieldData field = new FieldData(getUTF8Entry(nameIndex), // the name
		getUTF8Entry(typeIndex), // the type
		accessFlags); // access flags
	// In READ_COMPILER mode, FieldData picks the attributes it needs itself. Every other mode
	// keeps all attributes raw.
	if (mode == READ_COMPILER)
	    field.readAcknowledgedAttributes(in, this);
	else {
	    int attributeCount = in.readShort();
	    for (int i = 0; i < attributeCount; i++) {
		field.add(readAttribute(in));
	    }
	}
	return field;
    }

    /**
     * Read method information from a DataInputStream. This might throw a ClassFormatError.
     * 
     * @param in
     *            input stream to get information from
     * @return new MethodData object, according to the information read from in
     */
    public MethodData readMethod(DataInputStream in, boolean artificial) throws IOException {
	/* Get the access flags */
	int accessFlags = in.readShort();
	/* Get the name index */
	int nameIndex = in.readShort();
	ByteStringJrf name = getUTF8Entry(nameIndex);
	/* Get the type index */
	int typeIndex = in.readShort();
	ByteStringJrf type = getUTF8Entry(typeIndex);
	MethodData method = artificial ? new LinkedMethodData(name, type, accessFlags,
		(LinkedClassData) this.type) : new MethodData(name, type, accessFlags);
	int attributeCount = in.readShort();
	for (int i = 0; i < attributeCount; i++) {
	    Attribute a = readAttribute(in);
	    // The Exceptions attribute is stored on the method's exceptions field, not in its
	    // attribute list.
	    if (a instanceof ExceptionsAttribute)
		method.exceptions = ((ExceptionsAttribute) a).getExceptions();
	    else
		method.add(a);
	}
	return method;
    }

    static final ByteStringJrf CODE = new ByteStringJrf("Code");
    static final ByteStringJrf LINENUMBERTABLE = new ByteStringJrf("LineNumberTable");

    /**
     * Read attribute information from a DataInputStream. This might throw a ClassFormatError.
     * 
     * @param in
     *            input stream to get information from
     * @return new Attribute object, according to the information read from in
     */

    public Attribute readAttribute(DataInputStream in) throws IOException {
	/* name of the attribute */
	int poolIndex = in.readShort();
	ByteStringJrf name = getUTF8Entry(poolIndex);
	// The length is only used for attributes read raw. Code, LineNumberTable and Exceptions parse
	// their own bodies from the stream.
	int length = in.readInt(); // number of bytes in the attribute body
	/*
	 * Read the body of the attribute
	 */
	if (name.equals(CODE))
	    return new RawCodeAttribute(this, in);
	else if (name.equals(LINENUMBERTABLE))
	    return new LineNumberTableAttribute(in);
	else {
	    if (name.equals(MethodData.EXCEPTIONS))
		return new ExceptionsAttribute(this, in);
	    return new RawAttribute(name, readAttributeBody(in, length, name));
	}
    }

    private static byte[] readAttributeBody(DataInputStream in, int length, ByteStringJrf name)
	    throws IOException {
	// A negative length would skip the loop and give an empty body, so it is rejected first.
	if (length < 0)
	    throw new ClassFormatError("Invalid length " + length + " of attribute " + name);
	// The buffer holds at most 8192 bytes, so a large declared length is not allocated at once.
	// Memory grows only as bytes actually arrive, and a short stream ends in EOFException.
	byte[] chunk = new byte[Math.min(length, 8192)];
	ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
	int remaining = length;
	while (remaining > 0) {
	    // read may return fewer bytes than asked, so the loop continues until remaining reaches 0.
	    int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
	    if (n < 0)
		throw new EOFException("EOF while reading " + length + " long attribute " + name);
	    buf.write(chunk, 0, n);
	    remaining -= n;
	}
	return buf.toByteArray();
    }

    /**
     * Read a constant pool entry. This may throw a ClassFormatError.
     * 
     * @param in
     *            input stream to get information from
     * @return a new PoolEntry according to the information read from in
     */

    public static PoolEntry readEntry(DataInputStream in, int index) throws IOException {
	int type;
	// The tag is read as a signed byte. Any tag not listed, including negative ones, is rejected
	// with the pool index.
	type = in.readByte();
	switch (type) {
	case 1:
	    // The length is an unsigned two-byte count of the string's bytes, from 0 to 65535.
	    int length = in.readUnsignedShort();
	    byte[] bstr = new byte[length];
	    in.readFully(bstr);
	    ByteStringJrf string = new ByteStringJrf(bstr);
	    // The hash is stored with the entry so that chain lookups can compare it without hashing
	    // again.
	    return new UTF8PoolEntry(string, string.hashCode());
	case 3:
	    return new IntegerPoolEntry(in.readInt());
	case 4:
	    return new FloatPoolEntry(in.readFloat());
	case 5:
	    return new LongPoolEntry(in.readLong());
	case 6:
	    return new DoublePoolEntry(in.readDouble());
	case 7:
	    return new ClassPoolEntry(in.readShort());
	case 8:
	    return new StringPoolEntry(in.readShort());
	case 9:
	    return new FieldPoolEntry(in.readShort(), in.readShort());
	case 10:
	    return new MethodPoolEntry(in.readShort(), in.readShort());
	case 11:
	    return new InterfaceMethodPoolEntry(in.readShort(), in.readShort());
	case 12:
	    return new NameAndTypePoolEntry(in.readShort(), in.readShort());
	default:
	    throw new IOException("Unsupported pool entry type (nr " + index + "): " + type);
	}
    }

    /**
     * Create a new UTF8PoolEntry and the corresponding classentry and class name entries. or, if
     * such entries already exist, return the index number to them.
     * 
     * @param name
     *            the name to use
     * @return index to the ClassPoolEntry corresponding to name
     */
    public short getClassPoolIndex(ByteStringJrf name) {
	// Each UTF8 entry remembers the one class entry made for it, so repeated calls return the same
	// index. classEntryPos 0 means no class entry exists yet.
	UTF8PoolEntry utf8 = getPoolEntry(name);
	if (utf8.classEntryPos > 0)
	    return utf8.classEntryPos;
	/* and the class entry, if it didn't already exist */
	ClassPoolEntry classPoolEntry = new ClassPoolEntry(utf8.pos);
	addPoolEntry(classPoolEntry);
	return utf8.classEntryPos = classPoolEntry.pos;
    }

    /**
     * This works like getClassPoolIndex but for string constants. stringEntryPos caches the single
     * string entry per UTF8 entry.
     */
    public short getStringPoolIndex(ByteStringJrf string) {
	UTF8PoolEntry name = getPoolEntry(string);
	if (name.stringEntryPos > 0)
	    return name.stringEntryPos;
	/* and create the string entry */
	StringPoolEntry stringPoolEntry = new StringPoolEntry(name.pos);
	addPoolEntry(stringPoolEntry);
	return name.stringEntryPos = stringPoolEntry.pos;
    }

    /**
     * Look for an UTF8 entry containing name in the constant pool. If it was not found, a new entry
     * is created
     * 
     * @param name
     *            constant name to look for
     * @return index allocated to name
     */
    public short getPoolIndex(ByteStringJrf name) {
	return getPoolEntry(name).pos;
    }

    /**
     * Finds or creates the UTF8 entry for name. A new entry is inserted into its chain after prev,
     * which keeps the chain sorted by hashCode. For example, with chain hashes 3 and 9, a name
     * with hash 5 goes between them.
     */
    private UTF8PoolEntry getPoolEntry(ByteStringJrf name) {
	int hashCode = name.hashCode();
	int arrayIndex = hashCode & 31;
	UTF8PoolEntry e = firstUTF8Entry[arrayIndex];
	UTF8PoolEntry prev = null;
	while (e != null) {
	    // The chain is sorted, so a smaller hash means keep walking and a larger hash means name
	    // is absent.
	    if (e.hashCode < hashCode) {
		prev = e;
		e = e.next;
	    } else if (e.hashCode == hashCode) {
		// Several entries can share a hash, so the whole run with equal hashCode is checked. prev
		// ends on the last one, so a new entry goes after the run.
		do {
		    prev = e;
		    // An identical object matches without a byte comparison. Equal strings that are
		    // different objects fall through to equals.
		    if (e.value == name)
			return e;
		    if (e.value.equals(name))
			return e;
		    e = e.next;
		} while (e != null && e.hashCode == hashCode);
	    } else
		break;
	}
	// The next recycled object is used when the cache has one. Otherwise a new one is made, and
	// the cache doubles when full.
	if (utf8CachePos >= utf8CacheSize) {
	    if (utf8CacheSize >= utf8Cache.length) {
		UTF8PoolEntry[] b = new UTF8PoolEntry[utf8Cache.length * 2];
		System.arraycopy(utf8Cache, 0, b, 0, utf8CacheSize);
		utf8Cache = b;
	    }
	    e = utf8Cache[utf8CachePos++] = new UTF8PoolEntry();
	    utf8CacheSize++;
	} else
	    e = utf8Cache[utf8CachePos++];
	e.value = name;
	e.hashCode = hashCode;
	// A recycled object may still carry the class or string positions from a previous class, so
	// they are cleared.
	e.classEntryPos = e.stringEntryPos = 0;
	addPoolEntry(e);
	// prev is null only when the new hash is below every hash in the chain, or the chain is empty,
	// so the entry becomes the new head.
	if (prev == null) {
	    if (firstUTF8Entry[arrayIndex] == null) {
		firstUTF8Entry[arrayIndex] = e;
		e.next = null;
	    } else {
		e.next = firstUTF8Entry[arrayIndex];
		firstUTF8Entry[arrayIndex] = e;
	    }
	} else {
	    e.next = prev.next;
	    prev.next = e;
	}
	return e;
    }

    /**
     * Look for an integer entry in the constant pool. If there was no such entry found, a new one
     * is created and added to the pool.
     * 
     * @param value
     *            integer value to look for
     * @return index allocated to value in the pool
     */

    public short getPoolIndex(int value) {
	// Integer and float lookups scan from the newest entry backwards and return i + 1, the
	// one-based index.
	for (int i = constantPoolCount - 1; i >= 0; i--) {
	    if (!(constantPool[i] instanceof IntegerPoolEntry))
		continue;
	    IntegerPoolEntry iEntry = (IntegerPoolEntry) constantPool[i];
	    if (iEntry.value == value)
		return (short) (i + 1);
	}
	return addPoolEntry(new IntegerPoolEntry(value));
    }

    /**
     * Look for a float entry in the constant pool. If there was no such entry found, a new one is
     * created and added to the pool.
     * 
     * @param value
     *            float value to look for
     * @return index allocated to value in the pool
     */

    public short getPoolIndex(float value) {
	for (int i = constantPoolCount - 1; i >= 0; i--) {
	    if (!(constantPool[i] instanceof FloatPoolEntry))
		continue;
	    FloatPoolEntry fEntry = (FloatPoolEntry) constantPool[i];
	    if (fEntry.value == value)
		return (short) (i + 1);
	}
	return addPoolEntry(new FloatPoolEntry(value));
    }

    /**
     * Look for a double entry in the constant pool. If there was no such entry found, a new one is
     * created and added to the pool.
     * 
     * @param value
     *            double value to look for
     * @return index allocated to the value in the pool.
     */

    public short getPoolIndex(double value) {
	for (int i = constantPoolCount - 1; i >= 0; i--) {
	    if (!(constantPool[i] instanceof DoublePoolEntry))
		continue;
	    DoublePoolEntry dEntry = (DoublePoolEntry) constantPool[i];
	    // A double sits at array slots i-1 and i, and the backwards scan meets slot i first. Since
	    // its one-based first index equals i, this returns the entry's pos.
	    if (dEntry.value == value)
		return (short) i;
	}
	DoublePoolEntry entry = new DoublePoolEntry(value);
	addPoolEntry(entry);
	// Added twice to fill both slots, then pos is moved back to the first. For example, with 7
	// entries it fills indices 8 and 9 and returns 8.
	addPoolEntry(entry);
	entry.pos--;
	return entry.pos;
    }

    /**
     * Look for a long entry in the constant pool. If there was no such entry found, a new one is
     * created and added to the pool.
     * 
     * @param value
     *            long value to look for
     * @return index allocated to the value in the pool.
     */
    public short getPoolIndex(long value) {
	for (int i = constantPoolCount - 1; i >= 0; i--) {
	    if (!(constantPool[i] instanceof LongPoolEntry))
		continue;
	    LongPoolEntry lEntry = (LongPoolEntry) constantPool[i];
	    // Same two-slot rule as for doubles: the second slot at array index i gives pool index i.
	    if (lEntry.value == value)
		return (short) i;
	}
	LongPoolEntry entry = new LongPoolEntry(value);
	addPoolEntry(entry);
	addPoolEntry(entry);
	entry.pos--;
	return entry.pos;
    }

    /**
     * Look for an interface method entry in the pool. If there was no such entry found, a new one
     * is created and returnd.
     * 
     * @param className
     *            name of the class in which the method is defined
     * @param methodName
     *            simple name of the method to look for
     * @param coded
     *            encoded type of the method.
     * @return index in the pool of an entry with className, methodName and coded, if it did not
     *         exist, a new entry is created.
     */
    public short getInterfaceMethodPoolIndex(ByteStringJrf className, ByteStringJrf methodName,
	    ByteStringJrf coded) {
	// The class and name-and-type entries are created before the scan, since the match is made on
	// their indices.
	short classStringEntryIndex = getClassPoolIndex(className);
	short nameAndTypeEntryIndex = getNameAndTypePoolIndex(methodName, coded);
	for (int i = constantPoolCount - 1; i >= 0; i--) {
	    if (!(constantPool[i] instanceof InterfaceMethodPoolEntry))
		continue;
	    InterfaceMethodPoolEntry mEntry = (InterfaceMethodPoolEntry) constantPool[i];
	    if (mEntry.classDataIndex == classStringEntryIndex && mEntry.nameAndTypeIndex == nameAndTypeEntryIndex)
		return (short) (i + 1);
	}
	return addPoolEntry(new InterfaceMethodPoolEntry(classStringEntryIndex,
		nameAndTypeEntryIndex));
    }

    /**
     * Look for a method entry in the pool. If there was no such entry found, a new one is created
     * and returnd.
     * 
     * @param className
     *            name of the class in which the method is defined
     * @param methodName
     *            simple name of the method to look for
     * @param coded
     *            encoded type of the method.
     * @return index in the pool of an entry with className, methodName and coded, if it did not
     *         exist, a new entry is created.
     */
    public short getMethodPoolIndex(ByteStringJrf className, ByteStringJrf methodName, ByteStringJrf coded) {
	MethodPoolEntry entry;
	short classStringEntryIndex = getClassPoolIndex(className);
	short nameAndTypeEntryIndex = getNameAndTypePoolIndex(methodName, coded);
	// Method, field and name-and-type lookups search their own lists, not the whole pool. This
	// works because the pair of indices identifies an entry.
	for (int i = methodEntryCount - 1; i >= 0; i--) {
	    entry = methodEntries[i];
	    if (entry.classDataIndex == classStringEntryIndex && entry.nameAndTypeIndex == nameAndTypeEntryIndex)
		return methodEntries[i].pos;
	}
	// Entry objects come from the recycling cache in the same way as UTF8 entries.
	if (methodEntryCachePos >= methodEntryCacheSize) {
	    if (methodEntryCacheSize >= methodEntryCache.length) {
		MethodPoolEntry[] b = new MethodPoolEntry[methodEntryCache.length * 2];
		System.arraycopy(methodEntryCache, 0, b, 0, methodEntryCacheSize);
		methodEntryCache = b;
	    }
	    entry = methodEntryCache[methodEntryCachePos++] = new MethodPoolEntry();
	    methodEntryCacheSize++;
	} else
	    entry = methodEntryCache[methodEntryCachePos++];
	entry.classDataIndex = classStringEntryIndex;
	entry.nameAndTypeIndex = nameAndTypeEntryIndex;
	short pos = addPoolEntry(entry);
	if (methodEntryCount >= methodEntries.length) {
	    MethodPoolEntry[] b = new MethodPoolEntry[methodEntries.length * 2];
	    System.arraycopy(methodEntries, 0, b, 0, methodEntryCount);
	    methodEntries = b;
	}
	methodEntries[methodEntryCount++] = entry;
	return pos;
    }

    /**
     * Look for a name and type entry in the pool. If there was no such entry found, a new one is
     * created and returnd.
     * 
     * @param name
     *            name part
     * @param type
     *            type part
     * @return index in the pool of an entry with name and type value, if it did not exist, a new
     *         entry is created.
     */
    private short getNameAndTypePoolIndex(ByteStringJrf name, ByteStringJrf type) {
	short nameIndex = getPoolIndex(name);
	short typeIndex = getPoolIndex(type);
	NameAndTypePoolEntry entry;
	for (int i = nameAndTypeEntryCount - 1; i >= 0; i--) {
	    entry = nameAndTypeEntries[i];
	    if (entry.nameIndex == nameIndex && entry.typeIndex == typeIndex)
		return nameAndTypeEntries[i].pos;
	}
	if (nameAndTypeCachePos >= nameAndTypeCacheSize) {
	    if (nameAndTypeCacheSize >= nameAndTypeCache.length) {
		NameAndTypePoolEntry[] b = new NameAndTypePoolEntry[nameAndTypeCache.length * 2];
		System.arraycopy(nameAndTypeCache, 0, b, 0, nameAndTypeCacheSize);
		nameAndTypeCache = b;
	    }
	    entry = nameAndTypeCache[nameAndTypeCachePos++] = new NameAndTypePoolEntry();
	    nameAndTypeCacheSize++;
	} else
	    entry = nameAndTypeCache[nameAndTypeCachePos++];
	entry.nameIndex = nameIndex;
	entry.typeIndex = typeIndex;
	addPoolEntry(entry);
	if (nameAndTypeEntryCount >= nameAndTypeEntries.length) {
	    NameAndTypePoolEntry[] b = new NameAndTypePoolEntry[nameAndTypeEntries.length * 2];
	    System.arraycopy(nameAndTypeEntries, 0, b, 0, nameAndTypeEntryCount);
	    nameAndTypeEntries = b;
	}
	nameAndTypeEntries[nameAndTypeEntryCount++] = entry;
	return entry.pos;
    }

    /**
     * Look for a field entry in the pool. If there was no such entry found, a new one is created
     * and returnd.
     * 
     * @param className
     *            name of the class that defines the field
     * @param fieldName
     *            name of the field to look for
     * @param coded
     *            the type of the field
     * @return index in the pool of an entry with className, fieldName and coded value, if it did
     *         not exist, a new entry is created.
     */
    public short getFieldPoolIndex(ByteStringJrf className, ByteStringJrf fieldName, ByteStringJrf coded) {
	FieldPoolEntry entry;
	short classStringEntryIndex = getClassPoolIndex(className);
	short nameAndTypeEntryIndex = getNameAndTypePoolIndex(fieldName, coded);
	for (int i = fieldEntryCount - 1; i >= 0; i--) {
	    entry = fieldEntries[i];
	    if (entry.classDataIndex == classStringEntryIndex && entry.nameAndTypeIndex == nameAndTypeEntryIndex)
		return fieldEntries[i].pos;
	}
	if (fieldEntryCachePos >= fieldEntryCacheSize) {
	    if (fieldEntryCacheSize >= fieldEntryCache.length) {
		FieldPoolEntry[] b = new FieldPoolEntry[fieldEntryCache.length * 2];
		System.arraycopy(fieldEntryCache, 0, b, 0, fieldEntryCacheSize);
		fieldEntryCache = b;
	    }
	    entry = fieldEntryCache[fieldEntryCachePos++] = new FieldPoolEntry();
	    fieldEntryCacheSize++;
	} else
	    entry = fieldEntryCache[fieldEntryCachePos++];
	entry.classDataIndex = classStringEntryIndex;
	entry.nameAndTypeIndex = nameAndTypeEntryIndex;
	addPoolEntry(entry);
	if (fieldEntryCount >= fieldEntries.length) {
	    FieldPoolEntry[] b = new FieldPoolEntry[fieldEntries.length * 2];
	    System.arraycopy(fieldEntries, 0, b, 0, fieldEntryCount);
	    fieldEntries = b;
	}
	fieldEntries[fieldEntryCount++] = entry;
	return entry.pos;
    }

    /**
     * Add a pool entry to the constant pool table
     */
    public short addPoolEntry(PoolEntry entry) {
	if (constantPoolCount >= constantPool.length) {
	    PoolEntry[] b = new PoolEntry[constantPool.length * 2];
	    System.arraycopy(constantPool, 0, b, 0, constantPoolCount);
	    constantPool = b;
	}
	constantPool[constantPoolCount++] = entry;
	return entry.pos = (short) constantPoolCount;
    }

    /**
     * Write all fielddata in this context to the output stream.
     * 
     * @param out
     *            the InteractiveByteArrayOutputStream to write to
     * @throws IOException
     *             if something goes wrong while writing to the stream
     */
    public void writeFieldData(InteractiveByteArrayOutputStream out) throws IOException,
	    CompilationException {
	if (type.fields == null)
	    out.writeShort(0);
	else {
	    out.writeShort((short) type.fieldCount);
	    for (int i = 0; i < type.fieldCount; i++)
		type.fields[i].write(this, out);
	}
    }

    /**
     * Write all methodefata in this context to the output stream.
     * 
     * @param out
     *            the InteractiveByteArrayOutputStream to write to
     * @throws IOException
     *             if something goes wrong while writing to the stream
     */

    public void writeMethodData(InteractiveByteArrayOutputStream out) throws IOException,
	    CompilationException {
	if (type.methods == null)
	    out.writeShort(0);
	else {
	    out.writeShort((short) type.methodCount);
	    for (int i = 0; i < type.methodCount; i++)
		type.methods[i].write(this, out);
	}
    }

    /**
     * Adds a few names, some repeated, to exercise the sorted hash chains. A repeated "()V" must
     * return the existing entry.
     */
    public static void main(String[] args) {
	ClassSerialization serialization = new ClassSerialization();
	serialization.init(new ClassData());
	serialization.getPoolEntry(new ByteStringJrf("A"));
	serialization.getPoolEntry(new ByteStringJrf("()V"));
	serialization.getPoolEntry(new ByteStringJrf("D"));
	serialization.getPoolEntry(new ByteStringJrf("C"));
	serialization.getPoolEntry(new ByteStringJrf("B"));
	serialization.getPoolEntry(new ByteStringJrf("()V"));
	serialization.getPoolEntry(new ByteStringJrf("F"));
	serialization.getPoolEntry(new ByteStringJrf("E"));
	serialization.getPoolEntry(new ByteStringJrf("()V"));
    }

    /**
     * Verify that the constant pool contains correctly defined "constants", i.e. that all its entry
     * are of type 'correct'. Incorrect constant pool's are denounced by an java.lang.VerifyError
     */
    public void verifyConstantPool() {
	for (int i = 0; i < constantPoolCount; i++) {
	    PoolEntry entry = constantPool[i];
	    if (entry instanceof MethodPoolEntry) {
		if (!(constantPool[((MethodPoolEntry) entry).classDataIndex - 1] instanceof ClassPoolEntry)
			|| !(constantPool[((MethodPoolEntry) entry).nameAndTypeIndex - 1] instanceof NameAndTypePoolEntry)) {
		    throw new VerifyError("Corrupt method entry: " + i);
		}
	    } else if (entry instanceof InterfaceMethodPoolEntry) {
		if (!(constantPool[((InterfaceMethodPoolEntry) entry).classDataIndex - 1] instanceof ClassPoolEntry)
			|| !(constantPool[((InterfaceMethodPoolEntry) entry).nameAndTypeIndex - 1] instanceof NameAndTypePoolEntry)) {
		    throw new VerifyError("Corrupt interface method entry: " + i);
		}
	    } else if (entry instanceof FieldPoolEntry) {
		if (!(constantPool[((FieldPoolEntry) entry).classDataIndex - 1] instanceof ClassPoolEntry)
			|| !(constantPool[((FieldPoolEntry) entry).nameAndTypeIndex - 1] instanceof NameAndTypePoolEntry)) {
		    throw new VerifyError("Corrupt field entry: " + i);
		}
	    } else if (entry instanceof ClassPoolEntry) {
		if (!(constantPool[((ClassPoolEntry) entry).classNameIndex - 1] instanceof UTF8PoolEntry)) {
		    throw new VerifyError("Corrupt class entry: " + i);
		}
	    } else if (entry instanceof StringPoolEntry) {
		if (!(constantPool[((StringPoolEntry) entry).index - 1] instanceof UTF8PoolEntry)) {
		    throw new VerifyError("Corrupt string entry: " + i);
		}
	    } else if (entry instanceof NameAndTypePoolEntry) {
		if (!(constantPool[((NameAndTypePoolEntry) entry).nameIndex - 1] instanceof UTF8PoolEntry)
			|| !(constantPool[((NameAndTypePoolEntry) entry).typeIndex - 1] instanceof UTF8PoolEntry)) {
		    throw new VerifyError("Corrupt name and type entry: " + i);
		}
	    }
	}
    }

    /**
     * Check wether this class accesses a given package
     * 
     * @param identifier
     *            the package name prefix to search for
     * @return an arbitrary classname of a class in the given package, if the package is accessed,
     *         null otherwise
     */
    public ByteStringJrf accessesPackage(ByteStringJrf identifier) {
	// Returns the first class name in pool order that starts with identifier. This is a plain
	// prefix test on the stored name bytes.
	for (int i = 0; i < constantPoolCount; i++) {
	    if (constantPool[i] instanceof ClassPoolEntry) {
		ClassPoolEntry entry = (ClassPoolEntry) constantPool[i];
		ByteStringJrf name = getUTF8Entry(entry.classNameIndex);
		if (name.startsWith(identifier))
		    return name;
	    }
	}
	return null;
    }

    /**
     * The modes passed to read and readField.
     */
    public final static int READ_ATTRIBUTES_ONLY = 1;
    public final static int READ_COMPILER = 2;
    public final static int READ_FULLY = 3;

    public PoolEntry[] getConstantPool() {
	return constantPool;
    }

    public int getConstantPoolCount() {
	return constantPoolCount;
    }

    /**
     * Rebuilds the hash chains and classEntryPos after a pool has been read, so that later lookups
     * reuse the loaded entries instead of adding duplicates. Call this once after read, because it
     * does not clear existing chains.
     */
    public void initUTF8EntryTable() {
	// link all UTF8 entries of the pool into the firstUTF8Entry hash chains,
	// ordered by hash code

	for (int i = 0; i < constantPoolCount; i++) {
	    if (!(constantPool[i] instanceof UTF8PoolEntry))
		continue;
	    UTF8PoolEntry e = (UTF8PoolEntry) constantPool[i];
	    UTF8PoolEntry lastE = null;
	    ByteStringJrf str = e.getValue();
	    int hashCode = str.hashCode();
	    int arrayIndex = hashCode & 31;
	    e = firstUTF8Entry[arrayIndex];
	    // The insertion point is found by hash order, the same rule getPoolEntry relies on.
	    while (e != null && e.value.hashCode() < hashCode) {
		lastE = e;
		e = e.next;
	    }
	    // Each entry is linked in ahead of the first entry with an equal or larger hash.
	    if (e != null)
		((UTF8PoolEntry) constantPool[i]).next = e;
	    if (lastE == null)
		firstUTF8Entry[arrayIndex] = (UTF8PoolEntry) constantPool[i];
	    else
		lastE.next = (UTF8PoolEntry) constantPool[i];
	}
	// This second pass runs after all UTF8 entries are linked. It records, for each class name,
	// the pool index of its class entry.
	for (int i = 0; i < constantPoolCount; i++) {
	    if (!(constantPool[i] instanceof ClassPoolEntry))
		continue;
	    ClassPoolEntry classEntry = (ClassPoolEntry) constantPool[i];
	    ((UTF8PoolEntry) constantPool[classEntry.classNameIndex - 1]).classEntryPos = (short) (i + 1);
	}
    }
}
