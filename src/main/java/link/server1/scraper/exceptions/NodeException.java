package link.server1.scraper.exceptions;

import lombok.Getter;

/** A node could not process its input; carries a suggestion for the user and an error code. */
@Getter
public class NodeException extends Exception {

    private final String suggestion;
    private final int code;

    public NodeException(String msg) {
        this(msg, null);
    }

    public NodeException(String msg, String suggestion) {
        // The default code is 500.
        this(msg, suggestion, 500);
    }

    public NodeException(String msg, String suggestion, int code) {
        // The suggestion is appended in parentheses, e.g. "Unknown node 'x' in job j (Fix scrape
        // definition)".
        super(suggestion == null ? msg : msg + " (" + suggestion + ")");
        this.suggestion = suggestion;
        this.code = code;
    }

    /**
     * No suggestion here; the message is used as is.
     */
    public NodeException(Throwable cause, String msg) {
        super(msg, cause);
        this.suggestion = null;
        this.code = 500;
    }
}
