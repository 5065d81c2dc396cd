package oracle.j2ee.logging;

/**
 * Marks a bundle of the security log messages, keyed by their message ids.
 */
public interface SecurityMessageIDs {
}
