package link.server1.scraper.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLHandshakeException;

import link.server1.scraper.services.HttpService;
import link.server1.scraper.util.StringUtil;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.AbstractExecutionAwareRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Image requests are encoded into base64, file requests are saved to disk
 */
@Slf4j
public class HttpServiceImpl implements HttpService {

    /**
     * Every client built in buildHttpClient shares this one pool, so pooled connections and their
     * keep-alive carry over from one request to the next.
     */
    private final PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
    private final ObjectMapper mapper = new ObjectMapper();
    private final Timer timer = new Timer(true);

    public enum RequestType {
        GET,
        POST_JSON,
        IMAGE,
        FILE,
        POST_FORM
    }

    /**
     * Returns a response body String, a RedirectToNode, the path of a saved file, or a base64
     * String, depending on the request type and on the status handling in createResponseHandler.
     */
    @Override
    public Object httpRequest(HttpRequest request) throws FatalServerException, RecoverableServerException,
            ClassCastException, FatalProxyException, RecoverableProxyException, RetryProxyException {

        CloseableHttpClient httpclient = buildHttpClient(request);
        String url = request.getUrl();
        Map<String, String> targets = request.getResponseTargets();
        List<Integer> banResponses = request.getBanProxyResponses();
        List<Integer> retryResponses = request.getRetryProxyResponses();
        RequestType requestType = request.getRequestType();
        int timeout = request.getForcedTimeout();
        Object payload = request.getPayload();

        try {
            switch (requestType) {
                case GET:
                    HttpGet httpget = new HttpGet(url);

                    // A hard cap on the whole exchange, including reading the body. The connect
                    // and socket timeouts set in buildHttpClient only bound each single wait.
                    abortAfter(httpget, timeout);
                    return httpclient.execute(httpget, createResponseHandler(request, targets, banResponses, retryResponses));

                case POST_JSON:
                    HttpPost httpPost = new HttpPost(url);
                    String stringPayload = mapper.writeValueAsString(payload);
                    StringEntity postingString = new StringEntity(stringPayload, "UTF-8");

                    httpPost.setEntity(postingString);
                    httpPost.setHeader("Content-type", "application/json");

                    abortAfter(httpPost, timeout);
                    return httpclient.execute(httpPost, createResponseHandler(request, targets, banResponses, retryResponses));

                case POST_FORM:
                    HttpPost formPost = new HttpPost(url);
                    // The payload must be a Map whose keys and values are Strings. Anything else
                    // fails with the ClassCastException this method declares.
                    Map<?,?> pairsMap = (Map<?,?>) payload;
                    List<NameValuePair> pairs = new ArrayList<>();

                    pairsMap.forEach((k,v) -> pairs.add(new BasicNameValuePair((String)k, (String)v)) );

                    formPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                    formPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

                    abortAfter(formPost, timeout);
                    return httpclient.execute(formPost, createResponseHandler(request, targets, banResponses, retryResponses));

                case FILE:
                    HttpGet fileGet = new HttpGet(url);

                    abortAfter(fileGet, timeout);
                    // With file set to true the handler saves the body to disk and returns the
                    // saved path instead of the body.
                    return (String) httpclient.execute(fileGet, createResponseHandler(request, targets, banResponses, retryResponses, true));

                case IMAGE:
                    HttpGet imageGet = new HttpGet(url);

                    abortAfter(imageGet, timeout);

                    // This type skips the response handler, so the ban, retry and target rules are
                    // not applied and the body is encoded whatever the status.
                    CloseableHttpResponse response = httpclient.execute(imageGet);
                    HttpEntity entity = response.getEntity();
                    InputStream stream = entity.getContent();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[16384];
                    int nRead;
                    while ((nRead = stream.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                    buffer.flush();
                    byte[] imageBytes = buffer.toByteArray();

                    // The result is one unchunked base64 line. Every 3 input bytes become 4
                    // characters, so a 30000-byte image gives 40000 characters.
                    String encodedImage = Base64.encodeBase64String(imageBytes);
                    EntityUtils.consume(entity);
                    response.close();

                    return encodedImage;
                default:
                    throw new IllegalStateException("Request type not handled: " + requestType);
            }
        } catch (ClientProtocolException e) {
            throw new FatalServerException("Fatal server error: " + e.getMessage(), e);
        } catch (IOException e) {
            // Exceptions thrown inside the response handler reach this point as IOExceptions
            // through execute. They are rethrown unchanged before the generic mapping below can
            // rewrap them.
            if (e instanceof FatalServerException)
                throw (FatalServerException) e;
            else if (e instanceof FatalProxyException)
                throw (FatalProxyException) e;
            else if (e instanceof RecoverableServerException)
                throw (RecoverableServerException) e;
            else if (e instanceof RecoverableProxyException)
                throw (RecoverableProxyException) e;

            else if (e instanceof SocketException || e instanceof SocketTimeoutException) {
                throw new RetryProxyException("Socket timeout", e, request.timeout());
            } else if (e instanceof ConnectTimeoutException) {
                throw new RetryProxyException("Connection timeout", e, request.timeout());
            } else if (e instanceof SSLHandshakeException) {
                throw new FatalProxyException("Invalid SSL certificate", e);
            } else if (e instanceof NoHttpResponseException) {
                // The last argument of the proxy and server exceptions is a fixed delay: 5000 here
                // and 10000 below, where the timeout branches pass request.timeout().
                throw new RetryProxyException("Server under load", e, 5000);
            } else {
                throw new RecoverableServerException(e.getMessage(), e, 10000);
            }
        }
    }

    private CloseableHttpClient buildHttpClient(HttpRequest request) {
        ProxyReservationImpl.Proxy proxy = request.getProxy();
        Map<String, String> cookies = request.getCookies();
        int timeout = request.getForcedTimeout();
        // The forced timeout, in milliseconds, bounds the connect, the socket read and the wait to
        // lease a pooled connection, each one separately.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout)

                .setCookieSpec(CookieSpecs.STANDARD)

                .build();
        // A fresh store for each client, so cookies from one request never reach another.
        CookieStore store = new BasicCookieStore();

        HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(manager)
                .setKeepAliveStrategy(new StandardConnectionKeepAliveStrategy())
                .setDefaultCookieStore(store)
                .setDefaultRequestConfig(requestConfig)

                .setRetryHandler(new StandardHttpRequestRetryHandler());

        // Without a proxy the request goes out directly. A proxy is always reached over the plain
        // http scheme.
        if (proxy != null) {
            HttpHost host = new HttpHost(proxy.getHostname(), proxy.getPort(), "http");
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(host);
            builder.setRoutePlanner(routePlanner);
        }
        store.clear();
        // Every cookie is scoped to the request's domain. Marking the domain attribute as present
        // lets the standard cookie spec also send the cookie to subdomains, not only to the exact
        // host.
        cookies.forEach((key, value) -> {
            BasicClientCookie cookie = new BasicClientCookie(key, value);
            cookie.setDomain(request.getDomain());
            cookie.setAttribute(ClientCookie.DOMAIN_ATTR, "true");

            store.addCookie(cookie);
        });

        return builder.build();
    }

    private ResponseHandler<Object> createResponseHandler(HttpRequest request, Map<String, String> targets,
                                                          List<Integer> banProxy, List<Integer> retryOtherProxy) {
        return createResponseHandler(request, targets, banProxy, retryOtherProxy, false);
    }

    /**
     * The checks run in a fixed order: ban list, retry list, targets with a node, targets without
     * a node, any 2xx, and an error otherwise. A code that is in both lists bans the proxy.
     */
    private ResponseHandler<Object> createResponseHandler(HttpRequest request, Map<String, String> targets,
                                                          List<Integer> banProxy, List<Integer> retryOtherProxy,
                                                          boolean file) {
        return response -> {
            int status = response.getStatusLine().getStatusCode();
            if (banProxy.contains(status)) {
                throw new FatalProxyException("Code " + status + ": Proxy banned", null);
            }
            if (retryOtherProxy.contains(status)) {
                throw new RecoverableProxyException("Code " + status + ": Bad proxy", null, 5000);
            }

            // Target keys are status codes held as strings. A key that is not a number makes
            // Integer.parseInt throw.
            for (String code : targets.keySet()) {
                if (status == Integer.parseInt(code) && targets.get(code) != null) {
                    return new RedirectToNode(targets.get(code));
                }
            }

            // A target mapped to null accepts that status as success, for example a 404 whose body
            // is returned like a 200.
            for (String code : targets.keySet()) {
                if (status == Integer.parseInt(code) && targets.get(code) == null) {
                    HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        throw new ClientProtocolException("No entity " + status);
                    }
                    if (file)
                        return downloadFile(request, response);
                    else
                        return EntityUtils.toString(entity);
                }
            }

            HttpEntity entity = response.getEntity();

            if (entity == null) {
                throw new ClientProtocolException("No entity " + status);
            }

            // Non-2xx statuses without a target are thrown as ClientProtocolException, which
            // httpRequest turns into FatalServerException.
            if (status >= 200 && status < 300) {
                if (file)
                    return downloadFile(request, response);
                else
                    return EntityUtils.toString(entity);
            } else {
                log.warn("No handler for response code: {}", status);
                throw new ClientProtocolException("Unknown response " + status);
            }
        };
    }

    /**
     * Every call schedules on the one daemon Timer thread, so a pending abort never keeps the JVM alive.
     */
    private void abortAfter(AbstractExecutionAwareRequest request, int timeout) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                request.abort();
            }
        };

        timer.schedule(task, timeout);
    }

    /**
     * A result of -1 from the parent means the server gave no keep-alive timeout. Such connections
     * are then reused for up to 25 seconds.
     */
    private class StandardConnectionKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {
        @Override
        public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
            long keepAlive = super.getKeepAliveDuration(response, context);
            if (keepAlive == -1) {
                //Keep connections alive if a keep-alive value has not been explicitly set by server
                keepAlive = 25000; //ms
            }
            return keepAlive;
        }
    }

    /**
     *
     * @return full path to dowloaded file
     */
    private String downloadFile(HttpRequest request, HttpResponse result) throws IOException {
        // The name comes from the Content-Disposition header and is appended to the base path as
        // is. The base path therefore needs a trailing separator unless it is meant as a filename
        // prefix.
        String filename = StringUtil.getContentDisposition(result.getFirstHeader("Content-Disposition"));
        String basePath = request.getPath();
        String fullPath = basePath + filename;

        // The "_" suffix yields the directory the base path stands for. "/data/out/" gives
        // "/data/out", and "/data/out/pre" also gives "/data/out".
        File baseDir = new File(basePath + "_").getCanonicalFile().getParentFile();
        File target = new File(fullPath).getCanonicalFile();
        // Canonical paths resolve "..". A name like "../x" lands outside baseDir and is rejected,
        // as is a name that resolves to baseDir itself.
        if (baseDir == null || target.equals(baseDir) || !target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Invalid file name: " + filename);
        }

        // An existing file at this path is truncated and overwritten.
        try (FileOutputStream fos = new FileOutputStream(new File(fullPath))) {
            IOUtils.copy(result.getEntity().getContent(), fos);
        }

        return fullPath;
    }
}
