/*
 * Supplies the message texts for the RMI log IDs: a fixed table pairs each ID with a MessageFormat
 * pattern, and getContents hands that table to the LogMessageBundleJrf base. Loggers created with
 * this class's name as their bundle can then resolve the IDs they log.
 */
package oracle.j2ee.rmi;

import oracle.j2ee.logging.RMIMessageIDs;
import oracle.j2ee.util.LogMessageBundleJrf;

public class RMIMessageBundle extends LogMessageBundleJrf
  implements RMIMessageIDs
{
  /**
   * Placeholders follow MessageFormat rules: {0}, {1} and {2} take the log call's arguments in
   * order, and the doubled quotes in ''{1}'' print one literal quote, so the value x shows as 'x'.
   */
  private static final Object[][] CONTENTS = { { "J2EE RMI-00001", 
    "Caught exception releasing the object when the connection is going down: {0}" }, 
    { "J2EE RMI-00002", "Error starting ORMI server {0} port {1}: {2}" }, 
    { "J2EE RMI-00003", "Invalid username or password for {0} ({1}). Authentication failed." }, 
    { "J2EE RMI-00004", "Invalid username or password for {0} ({1}). Authentication failed." }, 
    { "J2EE RMI-00005", "Login permission not granted for {0} ({1})" }, 
    { "J2EE RMI-00006", "Unable to bind {0} with value ''{1}'': {2}" }, 
    { "J2EE RMI-00007", "{0}, {1}" }, 
    { "J2EE RMI-00008", "{0}" }, 
    { "J2EE RMI-00009", "Exception returned by remote server: {0}" }, 
    { "J2EE RMI-01001", "Sending a tunneled RMI request to {0}" }, 
    { "J2EE RMI-01002", "Sending a tunneled RMI request to {0}\n{1}" }, 
    { "J2EE RMI-01003", "Received tunneled RMI reply from {0}" }, 
    { "J2EE RMI-01004", "Received tunneled RMI reply from {0}\n{1}" }, 
    { "J2EE RMI-01005", "Sending tunneled RMI authorization: {0}" }, 
    { "J2EE RMI-01006", "Unable to set up SSL Config for tunneling: {0}" } };

  protected Object[][] getContents()
  {
    return CONTENTS;
  }
}
