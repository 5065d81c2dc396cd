package oracle.oc4j.rmi;

import com.dorbevel.io.IOUtilsJrf;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches transmitted methods - i.e. if a method is transmitted more than
 * once by the client then it is only actually transmitted once.
 *
 */
public class ClientRmiMethodCache
{
  /**
   * Maps each Method already sent in full to its ID. Method equality covers the declaring class,
   * name, parameter types and return type.
   */
  private Map  m_sentMethods      = new HashMap();
  /**
   * The next ID to hand out. IDs run 0, 1, 2 in order of first transmission.
   */
  private int  m_sentMethodsLength = 0;

  /**
   * Resets the cache
   */
  public void reset() {
    m_sentMethods      = new HashMap();
    m_sentMethodsLength = 0;
  }

  /**
   * Writes a method to the stream - if it is the first time then the method will
   * be transmitted, otherwise just the ID is sent
   * @param  method       the method to be written
   * @param  out          the stream into which the method is to be written
   * @return true if the method was transmitted in full
   * @throws IOException if an error occurs while transmitting the method
   */
  public boolean writeMethod(Method method, ObjectOutputStream out) throws IOException {
    Integer methodID = (Integer)m_sentMethods.get(method);
    if(methodID != null) {
      // IDs go out shifted by one because 0 means a full selector follows, so ID 0 is written as
      // 1.
      IOUtilsJrf.writeCompressedInt(out, methodID.intValue() + 1);
      return false;
    }
    else {
      IOUtilsJrf.writeCompressedInt(out, 0);
      methodID = new Integer(m_sentMethodsLength++);
      m_sentMethods.put(method, methodID);
      writeMethodSelector(out, method);
      return true;
    }
  }

  /**
   * Forgets the method last transmitted in full, whose message was never sent, so that it is
   * transmitted again.
   * @param  method       the method to be forgotten
   */
  public void forget(Method method) {
    m_sentMethods.remove(method);
    // Only the method added last may be forgotten. The decrement lets the next new method reuse
    // its ID, so forgetting an earlier one would give two methods the same ID.
    m_sentMethodsLength--;
  }

  // Writes the declaring class name, method name and parameter type names
  protected void writeMethodSelector(ObjectOutputStream out, Method method) throws IOException {
    // The reader must take the fields in this order: class name, method name, parameter count,
    // then one name per parameter.
    out.writeUTF(method.getDeclaringClass().getName());
    out.writeUTF(method.getName());
    Class[] methodArgs = method.getParameterTypes();
    IOUtilsJrf.writeCompressedInt(out, methodArgs.length);
    for(int i=0; i<methodArgs.length; ++i) {
      out.writeUTF(methodArgs[i].getName());
    }
  }
}
