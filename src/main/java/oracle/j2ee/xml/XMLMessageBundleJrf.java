/*
 * Supplies the localized message table for XML entity-resolver logging: each entry pairs a message
 * ID with a template whose {n} placeholders are filled by the logging calls in XMLMessagesJrf.
 */
package oracle.j2ee.xml;

import oracle.j2ee.logging.XMLMessageIDsJrf;
import oracle.j2ee.util.LogMessageBundleJrf;

public class XMLMessageBundleJrf
  extends LogMessageBundleJrf
  implements XMLMessageIDsJrf
{
  /**
   * Keys must match the IDs passed to the logger exactly. Arguments fill {0}, {1}, {2} in array
   * order, so changing a template's placeholders means changing every caller's argument array.
   */
  private static final Object[][] CONTENTS = { { "J2EE XML-00001", "Entity Resolver config file {0} not found. This error will prohibit XML validation" }, { "J2EE XML-00002", "IOException happened reading {0} . Ensure this file is readable" }, { "J2EE XML-00003", "Public id {0} used to register entity at location {1}" }, { "J2EE XML-00004", "System id {0} used to register entity at location {1}" }, { "J2EE XML-00005", "Exception Encountered" }, { "J2EE XML-00006", "Successfully resolved entity using either the public id {0}, or the system id {1} or location {2} " }, { "J2EE XML-00007", "Entity not found either as a file or a file url, now checking the classpath for {0}" }, { "J2EE XML-00008", "Entity found successfully as either file or a file url at {0}" }, { "J2EE XML-00009", "Entity {0} found in the classpath" }, { "J2EE XML-00010", "Entity {0} not found in the classpath" }, { "J2EE XML-00011", "Successfully created Entity Resolver using :{0}  " }, { "J2EE XML-00012", "Successfully created Entity Resolver using :{0} found in the classpath  " }, { "J2EE XML-00013", "Reading entity-resolver-config {0} resulted in IOException  {1}" }, { "J2EE XML-00014", "Reading entity-resolver-config {0} resulted in SAXException  {1}" }, { "J2EE XML-00015", "{0} happened closing {1}" } };
  
  /**
   * Hands the base bundle the shared static array itself rather than a copy.
   */
  protected Object[][] getContents()
  {
    return CONTENTS;
  }
}
