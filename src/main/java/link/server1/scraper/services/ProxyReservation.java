/*
 * Contract for a pool of proxies kept under group names: addProxies loads a group from a path, the
 * two reserve methods hand out a Proxy, and ban, retry and release return one to its group, while
 * the local transport is reserved and released per group without a Proxy object.
 */
package link.server1.scraper.services;

import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.services.impl.ProxyReservationImpl.Proxy;

/** Proxies by group, reserved by one request at a time. */
public interface ProxyReservation {

    void addProxies(String proxyPath, String proxyGroup) throws NodeException;

    Proxy reserveProxy(String proxyGroup, String file);

    Proxy reserveProxyBlock(String proxyGroup, String file);

    void banProxy(Proxy proxy, String proxyGroup);

    void retryProxy(Proxy proxy, String proxyGroup);

    void releaseProxy(Proxy proxy, String proxyGroup, Integer waitUntilRelease);

    void reserveLocalTransport(String proxyGroup);

    void releaseLocalTransport(String proxyGroup, Integer waitUntilRelease);

    void addLocalProxyGroup(String proxyGroup);
}
