package link.server1.scraper.exceptions;

/** A job definition or a node's arguments are invalid. */
public class ValidationException extends Exception {

    /**
     * Only a message, so callers put the cause into the text.
     */
    public ValidationException(String msg) {
        super(msg);
    }
}
