package oracle.oc4j.security;

import com.dorbevel.util.OC4JRuntimeProperties;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Finds the SSL settings of a category. A category's own system properties carry its name in
 * front of the setting's name, for example "rmi.ssl.keyStore".
 */
public class SSLUtils
{
  /**
   * Index i here and in JSSE_NAMES must name the same setting, so both arrays keep the same order
   * and length.
   */
  private static final String[] NAMES = {
    SSLUtilValues.KEY_STORE, SSLUtilValues.KEY_STORE_PASSWORD, SSLUtilValues.TRUST_STORE,
    SSLUtilValues.TRUST_STORE_PASSWORD, SSLUtilValues.STORE_TYPE, SSLUtilValues.PROVIDER,
    SSLUtilValues.NEEDS_CLIENT_AUTH };
  /// the JSSE system properties for the same settings, in the same order
  private static final String[] JSSE_NAMES = {
    "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.trustStore",
    "javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStoreType", "javax.net.ssl.keyStoreProvider",
    null };

  /**
   * A copy of a category's settings that tells whether any of them was given.
   */
  public static class Values extends SSLUtilValues
  {
    public Values(SSLUtilValues values)
    {
      // Null gives empty settings, which getDefaultValues starts from.
      if (null != values)
        m_properties.putAll(values.m_properties);
    }

    public boolean isSpecified()
    {
      // True when any one setting was stored, whether it came from the defaults or from an
      // override.
      return !m_properties.isEmpty();
    }
  }

  public static Values getDefaultValues(String categoryName) throws IOException
  {
    return getDefaultValues(categoryName, false);
  }

  /**
   * The settings every category starts from: the "ssl." system properties, or with jsse the JSSE
   * ones ("javax.net.ssl.").
   */
  public static Values getDefaultValues(String categoryName, boolean jsse) throws IOException
  {
    Values result = new Values(null);
    for (int i = 0; i < NAMES.length; i++)
    {
      String name = jsse ? JSSE_NAMES[i] : NAMES[i];
      // JSSE has no property for client authentication, so with jsse that setting is never taken
      // from the system.
      String value = null == name ? null : System.getProperty(name);
      // Stored under the "ssl." name whichever property it came from, so readers look up only one
      // name.
      if (null != value)
        result.setProperty(NAMES[i], value);
    }
    return result;
  }

  /**
   * The category's settings over the defaults: each is taken from the given values, else from
   * the environment, else from the properties (the system properties when null), the last two
   * under the category's names.
   */
  public static Values getValues(SSLUtilValues given, Hashtable environment, Properties properties,
                                 String categoryName, Values defaults)
  {
    if (null == properties)
      properties = System.getProperties();
    // The defaults are copied, so setting values here leaves the passed defaults unchanged.
    Values result = new Values(defaults);
    for (int i = 0; i < NAMES.length; i++)
    {
      String name = categoryName + "." + NAMES[i];
      String value = null == given ? null : given.m_properties.getProperty(NAMES[i]);
      if (null == value && null != environment)
        value = (String)environment.get(name);
      if (null == value)
        value = properties.getProperty(name);
      // A setting found nowhere keeps its default value.
      if (null != value)
        result.setProperty(NAMES[i], value);
    }
    return result;
  }

  /**
   * The config directory of the J2EE home (j2ee.home.dir, else oracle.j2ee.home, else the working
   * directory), ending with a separator.
   */
  public static StringBuffer getJ2eeConfigDir()
  {
    String home = OC4JRuntimeProperties.getJ2eeHomeDir();
    if (null == home)
      home = OC4JRuntimeProperties.getOracleJ2eeHome();
    if (null == home)
      home = System.getProperty("user.dir");
    // A home of "j2ee" gives "j2ee/config/" on a system whose separator is '/'.
    return new StringBuffer(home).append(File.separator).append("config").append(File.separator);
  }
}
