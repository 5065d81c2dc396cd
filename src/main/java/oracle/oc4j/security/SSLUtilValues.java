package oracle.oc4j.security;

import java.util.Properties;

/**
 * The SSL settings of a category, kept under their "ssl." names: key store, trust store, their
 * passwords, store type, provider and whether client authentication is needed. A setting that
 * was never given is null.
 */
public class SSLUtilValues
{
  public static final String KEY_STORE = "ssl.keyStore";
  public static final String KEY_STORE_PASSWORD = "ssl.keyStorePassword";
  public static final String TRUST_STORE = "ssl.trustStore";
  public static final String TRUST_STORE_PASSWORD = "ssl.trustStorePassword";
  public static final String STORE_TYPE = "ssl.storeType";
  public static final String PROVIDER = "ssl.provider";
  public static final String NEEDS_CLIENT_AUTH = "ssl.needsClientAuth";

  /**
   * Package-visible so SSLUtils can copy and read the raw settings directly.
   */
  Properties m_properties = new Properties();

  public String getKeyStoreLocation()
  {
    return m_properties.getProperty(KEY_STORE);
  }

  public String getKeyStorePassword()
  {
    return m_properties.getProperty(KEY_STORE_PASSWORD);
  }

  public String getTrustStoreLocation()
  {
    return m_properties.getProperty(TRUST_STORE);
  }

  public String getTrustStorePassword()
  {
    return m_properties.getProperty(TRUST_STORE_PASSWORD);
  }

  public String getStoreType()
  {
    return m_properties.getProperty(STORE_TYPE);
  }

  public String getProvider()
  {
    return m_properties.getProperty(PROVIDER);
  }

  public String getNeedsClientAuth()
  {
    // The setting's raw text, not parsed into a boolean; null when it was never given.
    return m_properties.getProperty(NEEDS_CLIENT_AUTH);
  }

  public void setProperty(String name, String value)
  {
    // Properties admits no null, so a null name or value throws NullPointerException.
    m_properties.setProperty(name, value);
  }
}
