/*
 * Serializable holder for only a user name, which may be null, used to carry a caller's identity
 * between RMI peers.
 */
package oracle.oc4j.rmi.interceptors;

import com.dorbevel.security.UserJrf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PropagatedIdentity implements Serializable
{
  static final long serialVersionUID = -5067371410076219439L;
  private String m_userName;
  
  public PropagatedIdentity()
  {
  } 

  PropagatedIdentity(String userName)
  {
    m_userName = userName;
  }
  
  PropagatedIdentity(UserJrf user)
  {
    m_userName = null == user ? null : user.getName();
  }
  
  public static PropagatedIdentity getPropagatedIdentity (UserJrf user)
  {
    return null == user ? null : new PropagatedIdentity(user);
  }
  
  public String getUserName()
  {
    return m_userName;
  }
    
  public String toString()
  {
    // return same as username
    return getUserName();
  }

  /**
   * Custom serialization writes the name as a single object, so readObject must read exactly one
   * object back.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    out.writeObject(m_userName);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    m_userName = (String) in.readObject();
  }

}
