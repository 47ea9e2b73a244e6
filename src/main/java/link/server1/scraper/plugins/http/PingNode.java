/*
 * Tests whether a TCP connection to address:port opens within timeout ms, then picks the onSuccess
 * or onFailure list. For each entry in that list, it copies the reserved map, writes the entry's
 * echo values into the copy and jumps to the entry's target node, either directly or through
 * dispatch. The original map is then forwarded whatever the outcome. init rejects entries that do
 * not contain exactly a String "target" and a Map "echo". getOutput adds one labelled edge per
 * entry.
 */
package link.server1.scraper.plugins.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import link.server1.scraper.annotations.Argument;
import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.ControlFlow.Flow;
import link.server1.scraper.core.JobPojo;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.exceptions.ValidationException;
import link.server1.scraper.util.NodeUtil;

import lombok.NonNull;

@NodePlugin("0.1.0")
public final class PingNode extends AbstractNode {

    @Mandatory
    @Argument
    private String address;

    @Mandatory
    @Argument
    private Integer port;

    /**
     * Each entry is a map with a "target" node name and an "echo" map of values to write before
     * jumping there.
     */
    @Optional("[]")
    private List<Map<String, Object>> onSuccess;

    @Optional("[]")
    private List<Map<String, Object>> onFailure;

    @Optional
    private Template<String> messageFail = new Template<String>() {
    };

    @Optional("500")
    @Argument
    private Integer timeout;

    @Optional("true")
    private Boolean dispatch;

    @Override
    public void init(@NonNull JobPojo job,
                     @NonNull ReservedMap<String, Object> args) throws ValidationException {
        super.init(job, args);

        for (Map<String, Object> map : onSuccess) {
            // More than two keys is rejected and both required keys must be present, so every
            // accepted entry has exactly these two keys.
            if (map.keySet().size() > 2)
                throw new ValidationException("Only target and echo keys are expected");
            if (map.get("echo") == null)
                throw new ValidationException("Echo key is mandatory");
            if (map.get("target") == null)
                throw new ValidationException("Target key is mandatory");

            if (!(map.get("target") instanceof String))
                throw new ValidationException("Target is not a String!");

            if (!(map.get("echo") instanceof Map))
                throw new ValidationException("Echo is not a Map!");
        }

        for (Map<String, Object> map : onFailure) {
            // Rejecting any count other than two, together with the two required keys, accepts the
            // same shape as the onSuccess check.
            if (map.keySet().size() != 2)
                throw new ValidationException("Only target and echo keys are expected");
            if (map.get("echo") == null)
                throw new ValidationException("Echo key is mandatory");
            if (map.get("target") == null)
                throw new ValidationException("Target key is mandatory");

            if (!(map.get("target") instanceof String))
                throw new ValidationException("Target is not a String!");

            if (!(map.get("echo") instanceof Map))
                throw new ValidationException("Echo is not a Map!");
        }
    }

    @Override
    public void accept(@NonNull ReservedMap<String, Object> reserved)
            throws NodeException {
        start(reserved);
        // The failure message is evaluated before the ping, even though it is only used when the
        // host is unreachable.
        String messageFail = this.messageFail.eval(reserved);
        boolean ping = isReachable(address, port, timeout);
        if (ping) {
            for (Map<String, Object> forward : onSuccess) {
                // Each entry gets a fresh copy, so echo values from one target never leak into
                // another target or into the map forwarded below.
                handle(forward, ReservedMap.copy(reserved));
            }
        } else {
            if (messageFail != null)
                log(NodeLogLevel.INFO, "{}: {}", address, messageFail);

            for (Map<String, Object> forward : onFailure) {
                handle(forward, ReservedMap.copy(reserved));
            }
        }

        // The original map is finished and forwarded on both outcomes, without any echo values.
        finish(reserved);
        forward(reserved);
    }

    private void handle(@NonNull Map<String, Object> echoAndForward,
                        @NonNull ReservedMap<String, Object> reserved) throws NodeException {
        // The empty default is never used for entries that passed init, since echo is required
        // there.
        Map<?, ?> echoMap = (Map<?, ?>) echoAndForward.getOrDefault("echo", new HashMap<>());

        for (Object key : echoMap.keySet()) {
            // Echo keys are cast to String, so a non-String key would throw ClassCastException
            // here.
            String sKey = (String) key;
            // Each echo value is passed through NodeUtil.replaceArguments against this entry's
            // copy before it is stored.
            Object value = NodeUtil.replaceArguments(echoMap.get(key), reserved);
            reserved.put(sKey, value);
        }

        String target = (String) echoAndForward.get("target");
        // With dispatch true, goTo is wrapped in a callable and handed to dispatch. Otherwise the
        // target runs inline before the next entry is handled.
        if (dispatch) {
            dispatch(() -> {
                goTo(reserved, target);
                return null;
            });
        } else goTo(reserved, target);
    }

    private boolean isReachable(@NonNull String addr, int openPort, int timeOutMillis) {
        // The connect runs on the pipeline executor, and the get below caps the total wait at
        // timeout ms (500 by default). Any IOException, timeout, interrupt or task failure counts
        // as unreachable; an interrupt stays set on the thread.
        Future<Boolean> future = getJobPojo().getExecutors().getService("pipeline").submit(() -> {
            try {
                // try-with-resources closes the socket right after connecting, so only whether the
                // connection opens matters.
                try (Socket soc = new Socket()) {
                    soc.setSoTimeout(timeOutMillis);
                    soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
                }
                return true;
            } catch (IOException ex) {
                return false;
            }
        });

        try {
            return future.get(timeOutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException e) {
            return false;
        }
    }

    @Override
    public List<Flow> getOutput() {
        // The parent's flows are copied into a new list, so the extra edges are not added to the
        // parent's list.
        List<Flow> arr = new ArrayList<>(super.getOutput());

        // Every success and failure target becomes its own edge, marked as dispatched when dispatch is set.
        for (Map<String, Object> success : onSuccess) {
            String target = (String) success.get("target");
            Flow f = new Flow(nameOf(target), "success", target);
            f.setDispatched(dispatch);
            arr.add(f);
        }
        for (Map<String, Object> fail : onFailure) {
            String target = (String) fail.get("target");
            Flow f = new Flow(nameOf(target), "fail", target);
            f.setDispatched(dispatch);
            arr.add(f);
        }

        return arr;
    }

}
