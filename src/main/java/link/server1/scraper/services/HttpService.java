package link.server1.scraper.services;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import link.server1.scraper.services.impl.HttpServiceImpl.RequestType;
import link.server1.scraper.services.impl.ProxyReservationImpl.Proxy;

import lombok.Builder;
import lombok.Getter;

/** Sends http requests, maps the responses to results and the failures to the exceptions below. */
public interface HttpService {

    /**
     * Fatal exceptions carry no recovery time; the recoverable ones, RetryProxyException included,
     * carry an estimate in ms. ClassCastException is unchecked and listed only for callers to see.
     */
    Object httpRequest(HttpRequest request) throws FatalServerException, RecoverableServerException,
            ClassCastException, FatalProxyException, RecoverableProxyException, RetryProxyException;

    @Getter
    @Builder
    class HttpRequest {
        private final String url;
        private final RequestType requestType;
        /** Timeout in ms of the first try */
        private final int forcedTimeout;
        /** Status code to node label; a null label accepts the status as success */
        private final Map<String, String> responseTargets;
        /**
         * Not final, so changeProxy can swap the proxy between retries.
         */
        private Proxy proxy;
        private final Object payload;
        private final Map<String, String> cookies;
        private final String domain;
        private final List<Integer> banProxyResponses;
        private final List<Integer> retryProxyResponses;
        /** Folder (or file name prefix) that FILE requests are saved under */
        private final String path;
        /**
         * Counts tries after the first; starts at 0 unless the builder sets it.
         */
        private int retries;

        public void increaseRetries() {
            retries++;
        }

        public void resetRetries() {
            // Resetting restores the first-try timeout.
            retries = 0;
        }

        /** The timeout grows with each retry. */
        public int timeout() {
            // e.g. 5000 ms after 2 retries gives 5000 * 3 = 15000 ms; the product is an int and
            // overflows for large values.
            return forcedTimeout * (1 + retries);
        }

        public void changeProxy(Proxy proxy) {
            this.proxy = proxy;
        }
    }

    /** The response continues at the node with this label. */
    class RedirectToNode {
        public final String target;

        public RedirectToNode(String target) {
            this.target = target;
        }
    }

    /**
     * Fatal exceptions are plain IOExceptions without a recovery time.
     */
    class FatalServerException extends IOException {
        public FatalServerException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    class FatalProxyException extends IOException {
        public FatalProxyException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /** A failure that may pass after the estimated time in ms. */
    @Getter
    abstract class RecoverableException extends IOException {
        private final long estimatedRecoveryTime;

        protected RecoverableException(String msg, Throwable cause, long estimatedRecoveryTime) {
            super(msg, cause);
            this.estimatedRecoveryTime = estimatedRecoveryTime;
        }
    }

    class RecoverableServerException extends RecoverableException {
        public RecoverableServerException(String msg, Throwable cause, long estimatedRecoveryTime) {
            super(msg, cause, estimatedRecoveryTime);
        }
    }

    class RecoverableProxyException extends RecoverableException {
        public RecoverableProxyException(String msg, Throwable cause, long estimatedRecoveryTime) {
            super(msg, cause, estimatedRecoveryTime);
        }
    }

    /**
     * Extends RecoverableException, so catching RecoverableException catches this too; order catch
     * clauses accordingly.
     */
    class RetryProxyException extends RecoverableException {
        public RetryProxyException(String msg, Throwable cause, long estimatedRecoveryTime) {
            super(msg, cause, estimatedRecoveryTime);
        }
    }
}
