/*
 * Severities that AbstractNode.log maps onto the matching logger methods.
 */
package link.server1.scraper.core;

public enum NodeLogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
