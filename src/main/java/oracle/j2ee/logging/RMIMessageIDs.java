package oracle.j2ee.logging;

/**
 * Marks a bundle of the RMI log messages, keyed by their message ids.
 */
public interface RMIMessageIDs {
}
