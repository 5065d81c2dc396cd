/*
 * Supplies the texts for the security log IDs as a fixed table of ID and MessageFormat pattern,
 * which getContents returns to the LogMessageBundleJrf base.
 */
package oracle.j2ee.security;

import oracle.j2ee.logging.SecurityMessageIDs;
import oracle.j2ee.util.LogMessageBundleJrf;

public class SecurityMessageBundle extends LogMessageBundleJrf
  implements SecurityMessageIDs
{
  /**
   * In the service variants the service is argument 0 and the address is argument 1, so callers
   * pass (service, address); the address-only variants take the address as argument 0.
   */
  private static final Object[][] CONTENTS = { { "J2EE SECUR-00001", 
    "Address [unknown] was [granted] access" }, 
    { "J2EE SECUR-00002", 
    "Address [{0}] was [granted] access" }, 
    { "J2EE SECUR-00003", 
    "Address [unknown] was [granted] access to service [{0}]" }, 
    { "J2EE SECUR-00004", 
    "Address [{1}] was [granted] access to service [{0}]" }, 
    { "J2EE SECUR-00005", 
    "Address [unknown] was [denied] access" }, 
    { "J2EE SECUR-00006", 
    "Address [{0}] was [denied] access" }, 
    { "J2EE SECUR-00007", 
    "Address [unknown] was [denied] access to service [{0}]" }, 
    { "J2EE SECUR-00008", 
    "Address [{1}] was [denied] access to service [{0}]" }, 

    { "J2EE SECUR-00020", 
    "Key exchange bit length {0} is not recognized.  Valid values are (512 or 1024).  Using default value of 512." }, 

    { "J2EE SECUR-00030", 
    "getSecureSocket(address={0}, port={1}, backlog={2})" }, 

    { "J2EE SECUR-00031", 
    "reading keystore/truststore at {0}" }, 

    { "J2EE SECUR-00032", 
    "ssl-config defined more than once in xml" }, 

    { "J2EE SECUR-00100", "********** {0} (see application/server descriptors) will no longer be supported in the next release of this product!\nPlease take the appropriate actions to migrate to an alternative strategy! **********" } };

  /**
   * Returns the shared static array itself, not a copy.
   */
  protected Object[][] getContents()
  {
    return CONTENTS;
  }
}
