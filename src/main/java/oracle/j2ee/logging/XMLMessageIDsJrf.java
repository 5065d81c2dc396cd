package oracle.j2ee.logging;

/**
 * Marks a bundle of the XML log messages, keyed by their message ids.
 */
public interface XMLMessageIDsJrf {
}
