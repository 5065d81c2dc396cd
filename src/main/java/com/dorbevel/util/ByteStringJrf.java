package com.dorbevel.util;

import com.dorbevel.io.IOUtilsJrf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class ByteStringJrf implements Serializable, Comparable, Cloneable {
    private static final int DEFAULT_SIZE = 100;
    public static final String DEFAULT_ENCODING = "UTF-8";
    public byte[] data;
    public int offset;
    public int length;

    public ByteStringJrf() {
        this(DEFAULT_SIZE);
    }

    public ByteStringJrf(int size) {
        this.data = new byte[size];
    }

    public ByteStringJrf(char[] data) {
        this(new String(data));
    }

    public void reset() {
        this.data = null;
        this.offset = 0;
        this.length = 0;
    }

    public ByteStringJrf(byte b) {
        this.data = new byte[1];
        this.data[0] = b;
        this.length = 1;
    }

    public byte[] getBytes() {
        if (this.offset == 0 && this.length == this.data.length) {
            return this.data;
        }
        return getBytes(false);
    }

    public byte[] getBytes(boolean clone) {
        if (this.offset == 0 && this.length == this.data.length && clone == false) {
            return this.data;
        }
        byte[] bytes = new byte[this.length];
        System.arraycopy(this.data, this.offset, bytes, 0, this.length);
        return bytes;
    }

    public ByteStringJrf(byte[] data) {
        this.data = data;
        this.length = data.length;
    }

    public ByteStringJrf(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            if (offset < 0) {
                throw new StringIndexOutOfBoundsException("offset was below zero: " + offset);
            }
            if (length < 0) {
                throw new StringIndexOutOfBoundsException("length was below zero: " + length);
            }
            if (offset + length < 0) {
                throw new StringIndexOutOfBoundsException(String.valueOf(offset + length));
            }
        }
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public ByteStringJrf(String string) {
        this.data = string2byte(string);
        this.length = this.data.length;
    }

    private static final byte[] string2byte(String string) {
        try {
            return string.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            System.err.println("UTF-8 is not supported. " + e.getMessage());
            return string.getBytes();
        }
    }

    public int compareTo(ByteStringJrf other) {
        int length = other.length > this.length ? this.length : other.length;
        for (int i = 0; i < length; i++) {
            if (this.data[this.offset + i] != other.data[other.offset + i]) {
                return this.data[this.offset + i] - other.data[other.offset + i];
            }
        }
        if (this.length == other.length) {
            return 0;
        }
        return this.length - other.length;
    }

    @Override
    public int compareTo(Object object) {
        if (object instanceof ByteStringJrf) {
            return compareTo((ByteStringJrf) object);
        }
        return compareTo(new ByteStringJrf((String) object));
    }

    public ByteStringJrf substring(int index) {
        if (index == 0) {
            return this;
        }
        if (index > this.length) {
            throw new StringIndexOutOfBoundsException();
        }
        return new ByteStringJrf(this.data, this.offset + index, this.length - index);
    }

    public ByteStringJrf substring(int index, int endIndex) {
        if (index == 0 && endIndex == this.length) {
            return this;
        }
        if (index > this.length || endIndex > this.length || index > endIndex) {
            throw new StringIndexOutOfBoundsException();
        }
        return new ByteStringJrf(this.data, this.offset + index, endIndex - index);
    }

    public ByteStringJrf concat(ByteStringJrf other) {
        byte[] newData = new byte[this.length + other.length];
        System.arraycopy(this.data, this.offset, newData, 0, this.length);
        System.arraycopy(other.data, other.offset, newData, this.length, other.length);
        return new ByteStringJrf(newData);
    }

    public boolean equals(String other) {
        byte[] otherData = string2byte(other);
        if (otherData.length == this.length) {
            for (int i = 0; i < this.length; i++) {
                if (this.data[this.offset + i] != otherData[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object otherGeneric) {
        if (!(otherGeneric instanceof ByteStringJrf)) {
            return false;
        }
        ByteStringJrf other = (ByteStringJrf) otherGeneric;
        int length = this.length;
        if (length != other.length) {
            return false;
        }
        byte[] data = this.data;
        byte[] otherData = other.data;
        int offset = this.offset;
        int otherOffset = other.offset - offset;
        int maxOffset = offset + length;
        for (int i = offset; i < maxOffset; i++) {
            if (data[i] != otherData[otherOffset + i]) {
                return false;
            }
        }
        return true;
    }

    public boolean equalsIgnoreCase(Object otherGeneric) {
        if (!(otherGeneric instanceof ByteStringJrf)) {
            return false;
        }
        ByteStringJrf other = (ByteStringJrf) otherGeneric;
        if (this.length != other.length) {
            return false;
        }
        for (int i = 0; i < this.length; i++) {
            if (this.data[this.offset + i] != other.data[other.offset + i]) {
                byte aThis = this.data[this.offset + i];
                byte aThat = other.data[other.offset + i];
                if (aThis >= 65 && aThis <= 90) {
                    aThis = (byte) (aThis + 32);
                }
                if (aThat >= 65 && aThat <= 90) {
                    aThat = (byte) (aThat + 32);
                }
                if (aThis != aThat) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Object clone() {
        byte[] newData = new byte[this.length];
        System.arraycopy(this.data, this.offset, newData, 0, this.length);
        return new ByteStringJrf(newData);
    }

    public ByteStringJrf trueClone() {
        ByteStringJrf bstring = new ByteStringJrf(this.data.length);
        bstring.length = this.length;
        System.arraycopy(this.data, 0, bstring.data, 0, this.data.length);
        bstring.offset = this.offset;
        return bstring;
    }

    @Override
    public int hashCode() {
        int result = 17;
        int offset = this.offset;
        byte[] data = this.data;
        int length = this.length;
        int maxOffset = offset + length;
        for (int i = offset; i < maxOffset; i++) {
            result = (37 * result) + data[i];
        }
        return result;
    }

    public int indexOf(char ch) {
        for (int i = 0; i < this.length; i++) {
            if (((char) this.data[this.offset + i]) == ch) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(char ch, int fromIndex) {
        for (int i = fromIndex; i < this.length; i++) {
            if (((char) this.data[this.offset + i]) == ch) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(char ch) {
        for (int i = this.length - 1; i >= 0; i--) {
            if (((char) this.data[this.offset + i]) == ch) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(char ch, int fromIndex) {
        for (int i = fromIndex; i >= 0; i--) {
            if (((char) this.data[this.offset + i]) == ch) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(ByteStringJrf other) {
        byte[] data = this.data;
        byte[] otherData = other.data;
        int offset = this.offset;
        int otherOffset = other.offset;
        int maxIndex = this.length - other.length;
        if (maxIndex < 0) {
            return -1;
        }
        if (other.length == 0) {
            return 0;
        }
        byte otherFirst = otherData[otherOffset];
        for (int i = 0; i <= maxIndex; i++) {
            if (otherFirst == data[offset + i]) {
                int x = 1;
                while (true) {
                    if (x == other.length) {
                        return i;
                    }
                    if (data[offset + i + x] != otherData[otherOffset + x]) {
                        break;
                    }
                    x++;
                }
            }
        }
        return -1;
    }

    public int indexOf(ByteStringJrf other, int fromIndex) {
        byte[] data = this.data;
        byte[] otherData = other.data;
        int offset = this.offset;
        int otherOffset = other.offset;
        int maxIndex = this.length - other.length;
        if (maxIndex < 0) {
            return -1;
        }
        if (other.length == 0) {
            return 0;
        }
        for (int i = fromIndex; i <= maxIndex; i++) {
            for (int x = 0; data[offset + i + x] == otherData[otherOffset + x]; ) {
                if (++x == other.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int lastIndexOf(ByteStringJrf other) {
        byte[] data = this.data;
        byte[] otherData = other.data;
        int offset = this.offset;
        int otherOffset = other.offset;
        int maxIndex = this.length - other.length;
        if (maxIndex < 0) {
            return -1;
        }
        if (other.length == 0) {
            return this.length - 1;
        }
        for (int i = maxIndex; i >= 0; i--) {
            for (int x = 0; data[offset + i + x] == otherData[otherOffset + x]; ) {
                if (++x == other.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int lastIndexOf(ByteStringJrf other, int fromIndex) {
        byte[] data = this.data;
        byte[] otherData = other.data;
        int offset = this.offset;
        int otherOffset = other.offset;
        int maxIndex = this.length - other.length;
        if (maxIndex < 0) {
            return -1;
        }
        if (other.length == 0) {
            return fromIndex;
        }
        for (int i = Math.min(fromIndex, maxIndex); i >= 0; i--) {
            for (int x = 0; data[offset + i + x] == otherData[otherOffset + x]; ) {
                if (++x == other.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    public ByteStringJrf replace(char oldChar, char newChar) {
        if (oldChar == newChar) {
            return this;
        }
        int i = 0;
        int length = this.length;
        byte[] data = this.data;
        byte[] newData = new byte[length];
        int offset = this.offset;
        while (i < length) {
            if (((char) data[offset]) == oldChar) {
                newData[i] = (byte) newChar;
            } else {
                newData[i] = data[offset];
            }
            i++;
            offset++;
        }
        return new ByteStringJrf(newData);
    }

    public ByteStringJrf replaceInInstance(char oldChar, char newChar) {
        if (oldChar == newChar) {
            return this;
        }
        int i = 0;
        int length = this.length;
        int offset = this.offset;
        while (i < length) {
            if (((char) this.data[offset]) == oldChar) {
                this.data[offset] = (byte) newChar;
            }
            i++;
            offset++;
        }
        return this;
    }

    public int length() {
        return this.length;
    }

    public ByteStringJrf toLowerCase() {
        return ((ByteStringJrf) clone()).makeLowerCase();
    }

    public ByteStringJrf makeLowerCase() {
        int end = this.offset + this.length;
        for (int i = this.offset; i < end; i++) {
            if (this.data[i] >= 65 && this.data[i] <= 90) {
                this.data[i] += 32;
            }
        }
        return this;
    }

    public ByteStringJrf toUpperCase() {
        return ((ByteStringJrf) clone()).makeUpperCase();
    }

    public ByteStringJrf makeUpperCase() {
        int end = this.offset + this.length;
        for (int i = this.offset; i < end; i++) {
            if (this.data[i] >= 97 && this.data[i] <= 122) {
                this.data[i] -= 32;
            }
        }
        return this;
    }

    public char charAt(int index) {
        if (index < 0 || index >= this.length) {
            throw new StringIndexOutOfBoundsException(index);
        }
        return (char) (((char) this.data[this.offset + index]) & 255);
    }

    public boolean startsWith(ByteStringJrf other) {
        if (other.length > this.length) {
            return false;
        }
        byte[] data = this.data;
        byte[] otherData = other.data;
        int offset = this.offset;
        int otherOffset = other.offset;
        for (int i = 0; i < other.length; i++) {
            if (data[offset + i] != otherData[otherOffset + i]) {
                return false;
            }
        }
        return true;
    }

    public boolean endsWith(ByteStringJrf other) {
        if (other.length > this.length) {
            return false;
        }
        byte[] data = this.data;
        byte[] otherData = other.data;
        int offset = (this.length - other.length) + this.offset;
        int otherOffset = other.offset;
        for (int i = 0; i < other.length; i++) {
            if (data[offset + i] != otherData[otherOffset + i]) {
                return false;
            }
        }
        return true;
    }

    public ByteStringJrf concat(char other) {
        return concat(new ByteStringJrf(Character.toString(other)));
    }

    public ByteStringJrf trim() {
        int offset = this.offset;
        int length = this.length;
        while (length > 0) {
            byte thisChar = this.data[offset];
            if (thisChar != 32 && thisChar != 13 && thisChar != 10 && thisChar != 9) {
                break;
            }
            offset++;
            length--;
        }
        while (length > 0) {
            byte thisChar = this.data[(offset + length) - 1];
            if (thisChar != 32 && thisChar != 13 && thisChar != 10 && thisChar != 9) {
                break;
            }
            length--;
        }
        if (offset == this.offset && length == this.length) {
            return this;
        }
        return new ByteStringJrf(this.data, offset, length);
    }

    public String toString() {
        try {
            return new String(this.data, this.offset, this.length, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            System.err.println("UTF-8 is not supported " + e.getMessage());
            return new String(this.data, this.offset, this.length);
        }
    }

    public String toString(String encoding) throws UnsupportedEncodingException {
        if (encoding == null) {
            return toString();
        }
        return new String(this.data, this.offset, this.length, encoding);
    }

    public int getOffset() {
        return this.offset;
    }

    public int getEnd() {
        return this.offset + this.length;
    }

    public void append(ByteStringJrf other) {
        assureSize(this.offset + this.length + other.length);
        System.arraycopy(other.data, other.offset, this.data, this.offset + this.length, other.length);
        this.length += other.length;
    }

    public void append(String s) {
        byte[] otherdata = string2byte(s);
        assureSize(this.offset + this.length + otherdata.length);
        System.arraycopy(otherdata, 0, this.data, this.offset + this.length, otherdata.length);
        this.length += otherdata.length;
    }

    public void append(String s, String encoding) {
        if (encoding == null) {
            append(s);
            return;
        }
        byte[] data = null;
        try {
            data = s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            data = string2byte(s);
        }
        append(new ByteStringJrf(data));
    }

    public void append(String name, boolean escapeNonAsciiCharacters) {
        if (escapeNonAsciiCharacters) {
            name = escapeNonAsciiCharacters(name);
        }
        append(name);
    }

    public String escapeNonAsciiCharacters(String name) {
        StringBuffer dst = new StringBuffer(name.length() * 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 127) {
                dst.append(c);
            } else {
                String code = Long.toHexString(c);
                switch (code.length()) {
                    case 1:
                        dst.append("\\u000" + code);
                        continue;
                    case 2:
                        dst.append("\\u00" + code);
                        continue;
                    case 3:
                        dst.append("\\u0" + code);
                        continue;
                    default:
                        dst.append("\\u" + code);
                        continue;
                }
            }
        }
        return dst.toString();
    }

    public void append(char[] data, int offset, int length) {
        append(new String(data, offset, length));
    }

    public void append(byte[] data, int offset, int length) {
        assureSize(this.offset + this.length + length);
        int pos = this.offset + this.length;
        System.arraycopy(data, offset, this.data, pos, length);
        this.length += length;
    }

    public void append(char[] data, int offset, int length, String encoding) throws UnsupportedEncodingException {
        if (encoding == null) {
            append(data, offset, length);
        } else {
            byte[] rawData = new String(data, offset, length).getBytes(encoding);
            append(new ByteStringJrf(rawData));
        }
    }

    public void append(char c) {
        append(Character.toString(c));
    }

    public void append(int number) {
        assureSize(this.offset + this.length + 20);
        this.length = ArrayUtilsJrf.writeInt(this.data, this.offset + this.length, number) - this.offset;
    }

    public void assureSize(int size) {
        while (this.data.length < size) {
            byte[] newData = new byte[(int) ((size + 1) * 1.1d)];
            System.arraycopy(this.data, this.offset, newData, 0, this.length);
            this.data = newData;
            this.offset = 0;
        }
    }

    public void replace(int pos, int end, ByteStringJrf what) {
        int diff = what.length - (end - pos);
        if (diff > 0) {
            assureSize(this.offset + this.length + diff);
        }
        System.arraycopy(this.data, this.offset + end, this.data, this.offset + pos + what.length, this.length - end);
        System.arraycopy(what.data, what.offset, this.data, this.offset + pos, what.length);
        this.length += diff;
    }

    public void insert(int pos, ByteStringJrf what) {
        assureSize(this.offset + this.length + what.length);
        System.arraycopy(this.data, this.offset + pos, this.data, this.offset + pos + what.length, this.length - pos);
        System.arraycopy(what.data, what.offset, this.data, this.offset + pos, what.length);
        this.length += what.length;
    }

    public boolean startsWith(char c) {
        return this.length > 0 && this.data[this.offset] == ((byte) c);
    }

    public int getInt() {
        int pos = this.offset;
        int end = this.offset + this.length;
        while (true) {
            if (pos >= end) {
                break;
            }
            byte b = this.data[pos];
            if (b != 32 && b != 9 && b != 10 && b != 13) {
                break;
            }
            pos++;
        }
        int value = 0;
        while (pos < end && this.data[pos] >= 48 && this.data[pos] <= 57) {
            value *= 10;
            value += this.data[pos] - 48;
            pos++;
        }
        return value;
    }

    public void write(OutputStream out) throws IOException {
        IOUtilsJrf.writeCompressedInt(out, this.length);
        out.write(this.data, this.offset, this.length);
    }

    public static ByteStringJrf read(InputStream in) throws IOException {
        int length = IOUtilsJrf.readCompressedInt(in);
        return readData(in, length);
    }

    private static ByteStringJrf readData(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid buffer size, Length = " + length);
        }
        ByteStringJrf string = new ByteStringJrf(Math.min(length, 8192));
        while (string.length < length) {
            if (string.length == string.data.length) {
                byte[] newData = new byte[(int) Math.min(length, string.data.length * 2L)];
                System.arraycopy(string.data, 0, newData, 0, string.length);
                string.data = newData;
            }
            int count = Math.min(length - string.length, string.data.length - string.length);
            IOUtilsJrf.readFully(in, string.data, string.length, count);
            string.length += count;
        }
        return string;
    }

    public static ByteStringJrf read(InputStream in, int maxSize) throws IOException {
        int length = IOUtilsJrf.readCompressedInt(in);
        if (length > maxSize) {
            throw new IOException("Buffer size too large, Length = " + length + ", Max Size = " + maxSize);
        }
        return readData(in, length);
    }
}
