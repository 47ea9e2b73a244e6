package link.server1.scraper.core;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/** Edges between the nodes of a job. */
public class ControlFlow {

    /** A flow to the node named target, found by targetLabel (label or stage index). */
    @Getter
    @RequiredArgsConstructor
    public static class Flow {
        private final String target;
        private final String label;
        /**
         * getProcessNode resolves targetLabel; target only names the node for display and is
         * targetLabel itself when no node matches.
         */
        private final String targetLabel;
        /** The target is called more than once per input */
        @Setter private boolean multiple;
        /** The target runs asynchronously */
        @Setter private boolean dispatched;
    }
}
