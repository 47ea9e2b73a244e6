/*
 * Fetches a templated URL through the job's HttpService and stores the result under put,
 * optionally reading from and writing to a file cache keyed by the URL. accept builds one
 * HttpRequest and resends it until content is non-null, the loop breaks, or a return or throw ends
 * the call. Each HttpService exception type sets its own retry rule: the request is abandoned, the
 * same proxy is retried, or the proxy is banned or marked bad and a new one reserved. After every
 * attempt, the finally block writes the current proxy back into the request. When fixedProxy
 * evaluates to a value, the private reserve, release, ban and markAsBad helpers skip the proxy
 * pool: they parse, sleep or throw instead.
 */
package link.server1.scraper.plugins.http;

import static java.lang.System.currentTimeMillis;
import static link.server1.scraper.core.NodeLogLevel.DEBUG;
import static link.server1.scraper.core.NodeLogLevel.ERROR;
import static link.server1.scraper.core.NodeLogLevel.INFO;
import static link.server1.scraper.core.NodeLogLevel.WARN;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import link.server1.scraper.annotations.Argument;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.ProxyNode;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.services.HttpService;
import link.server1.scraper.services.HttpService.FatalProxyException;
import link.server1.scraper.services.HttpService.FatalServerException;
import link.server1.scraper.services.HttpService.RecoverableException;
import link.server1.scraper.services.HttpService.RecoverableProxyException;
import link.server1.scraper.services.HttpService.RecoverableServerException;
import link.server1.scraper.services.HttpService.RetryProxyException;
import link.server1.scraper.services.impl.HttpServiceImpl;
import link.server1.scraper.services.impl.ProxyReservationImpl.Proxy;
import link.server1.scraper.util.StringUtil;

import lombok.NonNull;
import lombok.SneakyThrows;

@NodePlugin(value = "0.3.1")
public final class HttpMethodNode extends ProxyNode {

    @Optional("\"{url}\"")
    private final Template<String> url = new Template<String>() {
    };

    @Optional("\"result\"")
    private String put; // put the result here

    @Optional
    private String putResponseTime; // put the response time here

    @Optional("{}")
    private final Template<Map<String, String>> cookies = new Template<Map<String, String>>() {
    };

    @Optional
    @Argument
    private String cookieDomain;

    @Optional
    @Argument
    private String cache; // path prefix of the cached content files

    @Optional
    @Argument
    private String cacheTTLms;

    @Optional("\"GET\"")
    private HttpServiceImpl.RequestType requestType;

    @Optional("\"\"")
    private String path;

    @Optional
    private Template<Object> payload = new Template<Object>() {
    };

    @Optional("{}")
    private Map<String, String> handler;

    @Optional
    private String expect;

    @Optional("3")
    private Integer retries;

    @Optional("3")
    @Argument
    private Integer proxyRetries;

    @Optional("true")
    private Boolean continueOnRedirect;

    /**
     * The counter is incremented atomically once per uncached accept call, which gives every fetch
     * a distinct id for its log lines.
     */
    private AtomicLong request = new AtomicLong();

    @Override
    @SneakyThrows(InterruptedException.class)
    public void accept(@NonNull ReservedMap<String, Object> reserved) throws NodeException {

        start(reserved);

        String url = this.url.eval(reserved);
        Map<String, String> cookies = this.cookies.eval(reserved);

        // A cache hit never reserves a proxy. It stores the cached string and forwards at once.
        if (cache != null) {
            // check for a cached response content first
            String cachedContent = getCached(cache, url);
            if (cachedContent != null) {
                log(INFO, "[\uD83D\uDCBE] {}", url);
                reserved.put(put, cachedContent);

                finish(reserved);
                forward(reserved);
                return;
            }
        }

        Object content = null;
        long id = request.incrementAndGet();
        int retries = 0;
        int proxyRetries = 0;
        Proxy proxy = reserveProxy(reserved);

        // This single request object is reused for every attempt. Its proxy and retry counter are
        // changed in the catch and finally blocks below.
        HttpService.HttpRequest request = HttpService.HttpRequest.builder()
                .url(url)
                .requestType(requestType)
                .forcedTimeout(timeout)
                .responseTargets(handler)
                .proxy(proxy)
                .payload(payload.eval(reserved))
                .cookies(cookies)
                .domain(cookieDomain)
                .banProxyResponses(banResponses)
                .retryProxyResponses(retryResponses)
                .path(path)
                .build();

        while (content == null) {

            log(DEBUG, "[{}|➤] {}", id, url);
            try {
                long time = currentTimeMillis();
                Object response = getJobPojo().getHttpService().httpRequest(request);
                if (response instanceof HttpService.RedirectToNode redirect) {

                    // A redirect with no target leaves the loop with content still null. The cache
                    // step is then skipped, and null is stored under put.
                    if (redirect.target == null)
                        break;

                    log(DEBUG, "[{}|↝] Redirecting to node '{}'", id, redirect.target);

                    // The target node runs on the same map before this node continues. If expect
                    // is set, whatever that node stored under that key becomes the content. If
                    // expect is null and continueOnRedirect is true, content stays null and the
                    // request is sent again.
                    goTo(reserved, redirect.target);

                    if (expect != null)
                        content = reserved.get(expect);

                    // This path releases the proxy and finishes, but never writes put and never
                    // forwards.
                    if (!continueOnRedirect) {
                        releaseProxy(proxy, holdOnReservation, reserved);
                        finish(reserved);
                        return;
                    }
                } else
                    content = response;

                // FILE requests that return a String leave the loop here, so they are neither
                // validated nor timed.
                if (content instanceof String && this.requestType == HttpServiceImpl.RequestType.FILE)
                    break;

                // validateContent can throw the same exception types caught below (getCached
                // catches them from it), so a response with bad content is retried just like a
                // failed request.
                if (content instanceof String)
                    validateContent((String) content);

                // The measured time also covers validation and any redirect target node that ran.
                // It is recorded only on the paths that reach this line.
                time = currentTimeMillis() - time;
                if (putResponseTime != null)
                    reserved.put(putResponseTime, time);
            } catch (FatalServerException e) {
                log(ERROR, "[{}|✖] Server error processing '{}'", id, url);
                releaseProxy(proxy, holdOnReservation, reserved);
                // The proxy is released before throwing, so a fatal server error does not leave
                // the reservation held.
                throw new NodeException("Server error processing " + url + ": " + e, "Manually check url", 404);
            } catch (RecoverableServerException e) {
                log(INFO, "[{}|⭯: {}ms] [{}] {}", id, e.getEstimatedRecoveryTime(), e.getClass().getSimpleName(), e.getMessage());
                // Only recoverable server errors count here. With retries=3, the first three sleep
                // for the estimated recovery time and retry, and the fourth throws.
                retries++;
                if (retries > this.retries) {
                    releaseProxy(proxy, holdOnReservation, reserved);
                    throw new NodeException("Retry count exceeded. Server error processing " + url,
                            "Manually check url", 404);
                }

                Thread.sleep(e.getEstimatedRecoveryTime());
                content = null;
            } catch (RetryProxyException e) {
                // request problem is within proxy, just try again with same proxy

                proxyRetries++;
                // With proxyRetries=3, the first three errors sleep and retry on the same proxy.
                // The fourth switches proxy through recoverProxy and resets the counters without
                // sleeping.
                if (proxyRetries > this.proxyRetries) {
                    // After max retries, try a different proxy
                    proxy = recoverProxy(request, e, id, reserved, ", retry count exceeded");
                    // Also make sure underlying request counter is reset
                    request.resetRetries();
                    proxyRetries = 0;
                    content = null;

                    // Even when the loop continues, the finally block still runs, so the newly
                    // reserved proxy is placed on the request.
                    continue;
                }

                log(INFO, "[{}|⭯: {}ms] [{}] {}", id, e.getEstimatedRecoveryTime(), e.getClass().getSimpleName(), e.getMessage());
                Thread.sleep(e.getEstimatedRecoveryTime());

                request.increaseRetries();

                content = null;
            } catch (FatalProxyException e) {
                // ban the proxy and continue with a freshly reserved one

                log(INFO, "[{}|⚡] [{}] {}: {} [{}]", id, e.getClass().getSimpleName(), request.getProxy(), e.getMessage(), request.getUrl());

                // No proxy on the request means the failure cannot come from a proxy, so there is
                // nothing to ban and the node fails instead.
                if (request.getProxy() == null) {
                    releaseProxy(proxy, holdOnReservation, reserved);
                    throw new NodeException("Fatal non-proxy error!", "Most likely banned", 403);
                }

                banProxy(request.getProxy(), reserved);
                // Both counters are reset, so the fresh proxy starts with a full retry budget.
                proxyRetries = 0;
                retries = 0;
                proxy = reserveProxy(reserved);
                request.resetRetries();
                content = null;
            } catch (RecoverableProxyException e) {
                // mark the proxy as bad and try the next one

                proxy = recoverProxy(request, e, id, reserved);
                request.resetRetries();
                proxyRetries = 0;
                content = null;
            } finally {
                // The finally block runs after every attempt: success, break, continue, and catch
                // blocks that throw. On success the proxy is unchanged and is simply set again.
                log(DEBUG, "Changing proxies");
                request.changeProxy(proxy);
                log(DEBUG, "Finished proxies");
            }
        }

        // Only String content is cached, so other response objects are never written to disk.
        if (cache != null && content instanceof String) {
            // cache if content is not null
            cacheResponse(cache, url, (String) content);
        }

        log(INFO, "[{}|✔] {}", id, url);

        releaseProxy(proxy, holdOnReservation, reserved);
        reserved.put(put, content);

        finish(reserved);
        forward(reserved);
    }

    private Proxy recoverProxy(HttpService.HttpRequest request,
                               RecoverableException e,
                               long id,
                               ReservedMap<String, Object> reserved) throws NodeException {
        // This overload passes an empty suffix for the log message.
        return recoverProxy(request, e, id, reserved, "");
    }

    private Proxy recoverProxy(HttpService.HttpRequest request,
                               RecoverableException e,
                               long id,
                               ReservedMap<String, Object> reserved,
                               String msg) throws NodeException {
        log(INFO, "[{}|❄] [{}] {}{}:{}", id, e.getClass().getSimpleName(), e.getMessage(), msg, request.getProxy());

        // A recoverable error without a proxy cannot be fixed by switching proxies. The
        // reservation is released with a null proxy and the node fails with 409.
        if (request.getProxy() == null) {
                releaseProxy(null, holdOnReservation, reserved);
                throw new NodeException("Recoverable non-proxy error!", "Check status", 409);
        }

        // A fixed proxy cannot be replaced, so any proxy-level recovery with one set fails
        // instead.
        if (fixedProxy.eval(reserved) != null)
            throw new NodeException("Fixed proxy error!", "Check log", 409);

        markAsBad(request.getProxy(), reserved);
        return reserveProxy(reserved);
    }

    /**
     * Returns null on a miss, and also when the file is expired, its timestamp cannot be read (for
     * example, a non-numeric cacheTTLms), it is empty, it fails validateContent, or it cannot be
     * read. Expired, empty and invalid files are deleted.
     */
    private String getCached(String cache, String url) {
        String filename = urlToCachedFilename(url);
        // The cache prefix is joined directly to the name, so a directory prefix needs its own
        // trailing separator.
        File f = new File(cache + filename);
        if (!f.exists()) return null;

        if (cacheTTLms != null) {
            try {
                long lastModifiedMs = f.lastModified();
                long currentMs = System.currentTimeMillis();
                long diff = currentMs - lastModifiedMs;
                long cacheMs = Long.parseLong(cacheTTLms);

                // Delete if past cache TTL
                if ((cacheMs - diff) <= 0) {
                    boolean delete = f.delete();
                    if (!delete) log(WARN, "Could not delete cache file: {}", url);
                    return null;
                }
            } catch (Exception e) {
                log(WARN, "Could not modification timestamp of file: {}", f.getPath());
                return null;
            }
        }

        try {
            String cached = StringUtil.readBody(f);

            if (cached.isEmpty()) {
                log(INFO, "Found empty cache file, deleting cache: {}", url);
                boolean delete = f.delete();
                if (!delete) {
                    log(WARN, "Could not delete empty cache file: {}", f.getPath());
                }
                return null;
            }

            try {
                validateContent(cached);
                return cached;
            } catch (FatalServerException | FatalProxyException | RecoverableProxyException | RecoverableServerException e) {
                log(WARN, "Invalidating cache file with invalid content: {}", e.getMessage());
                boolean delete = f.delete();
                if (!delete) {
                    log(WARN, "Could not delete invalid cache file: {}", f.getPath());
                }
                return null;
            }

        } catch (IOException e) {
            log(ERROR, "Could not read cached file content: {}", e.getMessage());
        }
        return null;
    }

    private void cacheResponse(String cache, String url, String content) {
        String file = urlToCachedFilename(url);
        try {
            getJobPojo().getFileService().ensureFile(cache + file);
            // A write failure is only logged. The fetched content is still stored and forwarded.
            getJobPojo().getFileService().replaceFile(cache + file, content);
        } catch (IOException e) {
            log(ERROR, "Could not cache content: {}", e.getMessage());
        }
    }

    private String urlToCachedFilename(String url) {
        // URL-safe Base64 of the URL bytes in the platform charset contains no slashes, and
        // different URLs give different names.
        return Base64.getUrlEncoder().encodeToString(url.getBytes());
    }

    private Proxy reserveProxy(ReservedMap<String, Object> reserved) throws NodeException {
        String proxy = fixedProxy.eval(reserved);
        if (proxy == null) return super.reserveProxy();
        // The fixed proxy must look like "proxyhost:8080". Text after a second colon is ignored,
        // and a missing port throws.
        return new Proxy(proxy.split(":")[0], Integer.parseInt(proxy.split(":")[1]));
    }

    private void releaseProxy(Proxy proxy,
                              Integer holdOnReservation,
                              ReservedMap<String, Object> reserved) throws NodeException {
        // With a fixed proxy there is nothing in the pool to return, so this only waits
        // holdOnReservation ms and ignores an interrupt.
        String pr = fixedProxy.eval(reserved);
        if (pr == null) super.releaseProxy(proxy, holdOnReservation);
        if (pr != null) {
            try {
                Thread.sleep(holdOnReservation);
            } catch (InterruptedException e) {
            }
        }
    }

    private void banProxy(Proxy proxy, ReservedMap<String, Object> reserved) throws NodeException {
        // A fixed proxy cannot be banned from the pool, so a fatal proxy error ends the node.
        String pr = fixedProxy.eval(reserved);
        if (pr == null) super.banProxy(proxy);
        if (pr != null) throw new NodeException("Fatal proxy error!");
    }

    private void markAsBad(Proxy proxy, ReservedMap<String, Object> reserved) throws NodeException {
        // A fixed proxy cannot be swapped out, so marking it bad ends the node instead.
        String pr = fixedProxy.eval(reserved);
        if (pr == null) super.markAsBad(proxy);
        if (pr != null) throw new NodeException("Bad proxy error!");
    }
}
