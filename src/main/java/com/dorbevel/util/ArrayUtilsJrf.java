package com.dorbevel.util;

/**
 * General array manipulation utilities.
 */

public class ArrayUtilsJrf
{
  /**
   * Write an integer into a byte array.
   *
   * @param buffer   a receiving byte array
   * @param position a start position in byte array <code>buffer</code> for writing
   * @param value    an integer to write
   * @return modified position value
   */
  public static int writeInt(byte[] buffer, int position, int value)
  {
    // Single digits skip the general path, for example 7 -> "7" and -3 -> "-3". No bounds are
    // checked, so the buffer needs up to 11 free slots from position.
    if (value < 10) {
      if (value >= 0) {
        buffer[position] = (byte)('0' + value);
        return position + 1;
      } else
      if (value > -10) {
        buffer[position] = '-';
        buffer[position + 1] = (byte)('0' - value);
        return position + 2;
      }
    }

    // MIN_VALUE cannot be negated, so it is written directly
    if (value == Integer.MIN_VALUE) {
      // "-2147483648" is 11 bytes, and all of them are ASCII.
      byte[] tmp = String.valueOf(Integer.MIN_VALUE).getBytes();
      System.arraycopy(tmp, 0, buffer, position, tmp.length);
      return position + tmp.length;
    }

    int r = value;
    int i = 0;
    while ((r /= 10) != 0) i++;
    int j = i;
    if (value < 0) {
      value = -value;
      buffer[position++] = (byte)'-';
    }
    // Digits are filled right to left from position + i. For -345, '-' is written first, then
    // "345", and the result is the start plus 4.
    do {
      buffer[position + i] = (byte)((value % 10) + '0');
      value /= 10;
    } while (--i >= 0);
    return position + j + 1;
  }

  /**
   * Same rules and return value as the byte[] version.
   */
  public static int writeInt(char[] buffer, int position, int value)
  {
    if (value < 10) {
      if (value >= 0) {
        buffer[position] = (char)('0' + value);
        return position + 1;
      } else
      if (value > -10) {
        buffer[position] = '-';
        buffer[position + 1] = (char)('0' - value);
        return position + 2;
      }
    }

    // MIN_VALUE cannot be negated, so it is written directly
    if (value == Integer.MIN_VALUE) {
      char[] tmp = String.valueOf(Integer.MIN_VALUE).toCharArray();
      System.arraycopy(tmp, 0, buffer, position, tmp.length);
      return position + tmp.length;
    }

    int r = value;
    int i = 0;
    while ((r /= 10) != 0) i++;
    int j = i;
    if (value < 0) {
      value = -value;
      buffer[position++] = '-';
    }
    do {
      buffer[position + i] = (char)((value % 10) + '0');
      value /= 10;
    } while (--i >= 0);
    return position + j + 1;
  }

  /**
   * Compares content of two arrays of bytes.
   * The content is considered to be equal iff
   * <uL><i>lengthA == lengthB &&
   * baseA[offsetA + i] == baseB[offsetB + i]
   * for all 0 <= i < lengthA</i></ul>
   *
   * @param baseA   first array in a comparison
   * @param offsetA compared region start position in <code>baseA</code>
   * @param lengthA compared region length
   * @param baseB   second array in a comparison
   * @param offsetB compared region start position in <code>baseB</code>
   * @param lengthB compared region length
   * @return boolean result of comparison
   */

  public static boolean compare(byte[] baseA, int offsetA, int lengthA,
                                byte[] baseB, int offsetB, int lengthB)
  {
    // Both regions must lie inside their arrays. Two zero-length regions are equal.
    if (lengthA != lengthB)
      return false;
    for (int i = 0; i < lengthA; i++) {
      if (baseA[offsetA + i] != baseB[offsetB + i])
        return false;
    }
    return true;
  }

  public static final void copyArray(char[] source, int sourceBegin,
                                     byte[] destination, int destBegin,
                                     int length)
  {
    // Eight chars are handled per pass, and the second loop copies the remaining 0 to 7.
    for (; length >= 8; length -= 8) {
      destination[destBegin++] = ObjectUtilsJrf.toByte(source[sourceBegin++]);
      destination[destBegin++] = ObjectUtilsJrf.toByte(source[sourceBegin++]);
      destination[destBegin++] = ObjectUtilsJrf.toByte(source[sourceBegin++]);
      destination[destBegin++] = ObjectUtilsJrf.toByte(source[sourceBegin++]);
      destination[destBegin++] = ObjectUtilsJrf.toByte(source[sourceBegin++]);
      destination[destBegin++] = ObjectUtilsJrf.toByte(source[sourceBegin++]);
      destination[destBegin++] = ObjectUtilsJrf.toByte(source[sourceBegin++]);
      destination[destBegin++] = ObjectUtilsJrf.toByte(source[sourceBegin++]);
    }
    for (; length > 0; length--)
      destination[destBegin++] = ObjectUtilsJrf.toByte(source[sourceBegin++]);
  }

   /**
    * Compare the If-Match header to the specified etag.
    *
    * @param sourceEtags comma separated etags of the If-Match header
    * @param targetEtag  the etag to look for
    * @return boolean
    */
  public static boolean ifMatchEtag(byte[] sourceEtags, int sourceOffset,
                                    int sourceLength, byte[] targetEtag,
                                    int targetOffset, int targetLength)
   {
    // Tokens are split on commas, and leading spaces are skipped. A space after a token's first
    // byte also ends the token. For example, "a", W/"b" checks "a" and then "b".
    int _beginIdx = sourceOffset;
    int _endIdx = sourceOffset; //[BeginIdx. EndIdx[
    while (_endIdx <= sourceOffset + sourceLength) {
      // Reaching the end closes the last token. An empty token, from an empty header or a trailing
      // comma, matches only an empty target.
      boolean _end = (_endIdx == sourceOffset + sourceLength);

      if (!_end && (sourceEtags[_endIdx] != ',') &&
          (sourceEtags[_endIdx] != ' ' || _beginIdx == _endIdx)) {
        // increase begin if space
        if (sourceEtags[_beginIdx] == ' ' && _beginIdx == _endIdx) {
          _endIdx = ++_beginIdx;
          continue;
        }
        _endIdx++;
        continue;
      }

      int _length = _endIdx - _beginIdx;

      // check for weak etag
      if (_length > 2 && sourceEtags[_beginIdx] == 'W' &&
          sourceEtags[_beginIdx + 1] == '/') {
        _length -= 2;
        _beginIdx += 2;
      }

      // wildcard matches any etag
      if (_length == 1 && sourceEtags[_beginIdx] == '*')
        return true;

      if (compare(sourceEtags, _beginIdx, _length, targetEtag, targetOffset,
                  targetLength))
        return true;

      // Moves past the separator that closed this token.
      _beginIdx = _endIdx + 1;
      _endIdx = _beginIdx;
    }
    return false;
  }
}
