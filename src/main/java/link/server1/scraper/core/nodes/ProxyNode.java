package link.server1.scraper.core.nodes;

import java.util.List;

import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.JobPojo;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.exceptions.ValidationException;
import link.server1.scraper.services.HttpService.FatalProxyException;
import link.server1.scraper.services.HttpService.FatalServerException;
import link.server1.scraper.services.HttpService.RecoverableProxyException;
import link.server1.scraper.services.HttpService.RecoverableServerException;
import link.server1.scraper.services.ProxyReservation;
import link.server1.scraper.services.impl.ProxyReservationImpl.Proxy;

/**
 * A node that sends its requests through a group of proxies: read from a proxy file, or the local
 * transport used by one request at a time.
 */
@NodePlugin
public abstract class ProxyNode extends AbstractNode {

    /** Name of the proxy group; without it requests go out directly */
    @Optional
    protected String proxyGroup;

    /** File with one proxy "host:port" a line; without it the group is the local transport */
    @Optional
    protected String proxyFile;

    /** Proxy "host:port" used instead of the group */
    @Optional
    protected Template<String> fixedProxy = new Template<>() {};

    /** Request timeout in ms */
    @Optional("5000")
    protected Integer timeout;

    /** Time in ms a proxy stays reserved after its request */
    @Optional("0")
    protected Integer holdOnReservation;

    /** Response codes that ban the proxy */
    @Optional("[]")
    protected List<Integer> banResponses;

    /** Response codes that mark the proxy as bad and retry with another one */
    @Optional("[]")
    protected List<Integer> retryResponses;

    @Override
    public void init(JobPojo job, ReservedMap<String, Object> args) throws ValidationException {
        super.init(job, args);
        try {
            if (proxyGroup != null && proxyFile != null) {
                reservation().addProxies(proxyFile, proxyGroup);
            } else if (proxyGroup != null) {
                reservation().addLocalProxyGroup(proxyGroup);
            }
        } catch (NodeException e) {
            // Proxy setup failures become ValidationException, so the job fails at creation.
            throw new ValidationException(e.getMessage());
        }
    }

    private ProxyReservation reservation() {
        return getJobPojo().getProxyReservation();
    }

    /** Reserves a proxy of the group, waiting for a free one; null for direct and local requests. */
    protected Proxy reserveProxy() {
        // Direct requests need no reservation.
        if (proxyGroup == null) {
            return null;
        }
        if (proxyFile != null) {
            return reservation().reserveProxyBlock(proxyGroup, proxyFile);
        }
        // The local transport is reserved for the group but has no proxy object, so callers get
        // null.
        reservation().reserveLocalTransport(proxyGroup);
        return null;
    }

    /**
     * The same group and file checks as in reserveProxy choose the release call, so both must stay
     * in step. The parameter, not the field, gives the hold time.
     */
    protected void releaseProxy(Proxy proxy, Integer holdOnReservation) {
        if (proxyGroup == null) {
            return;
        }
        if (proxyFile != null) {
            reservation().releaseProxy(proxy, proxyGroup, holdOnReservation);
        } else {
            reservation().releaseLocalTransport(proxyGroup, holdOnReservation);
        }
    }

    protected void banProxy(Proxy proxy) {
        reservation().banProxy(proxy, proxyGroup);
    }

    protected void markAsBad(Proxy proxy) {
        reservation().retryProxy(proxy, proxyGroup);
    }

    /** Checks a response body; the base accepts all content. */
    protected void validateContent(String content) throws FatalServerException, FatalProxyException,
            RecoverableProxyException, RecoverableServerException {
    }
}
