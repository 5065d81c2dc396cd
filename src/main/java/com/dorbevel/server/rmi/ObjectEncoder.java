package com.dorbevel.server.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStreamJrf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Turns an object into its serialized bytes and back; each value is a stream of its own.
 */
public class ObjectEncoder
{
  static byte[] objectToBytes(Object value) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Each call writes its own stream header, so each byte array holds exactly one self-contained
    // value.
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(value);
    // Closing flushes the object stream's buffer; calling toByteArray before it could miss the
    // tail.
    out.close();
    return bytes.toByteArray();
  }

  /**
   * Classes are resolved through the given loader.
   */
  static Object bytesToObject(byte[] bytes, ClassLoader loader) throws IOException, ClassNotFoundException
  {
    return new ClassLoaderObjectInputStreamJrf(new ByteArrayInputStream(bytes), loader).readObject();
  }
}
