package link.server1.scraper.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.server1.scraper.exceptions.NodeException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class NodeUtil {

    /** A {key} placeholder; the key holds no spaces, quotes or braces */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^\\s\"'{}]+)}");

    private NodeUtil() {
    }

    /**
     * Replaces the {key} placeholders of a string, or of each element of a map or list, with the
     * values of the map. A string that is exactly one placeholder gives the value itself.
     */
    public static Object replaceArguments(Object value, Map<String, Object> map) throws NodeException {
        if (value instanceof String) {
            Matcher matcher = PLACEHOLDER.matcher((String) value);
            // matches, not find: "{n}" alone keeps the value's type, e.g. Integer 2, while
            // "page{n}" gives the String "page2".
            if (matcher.matches()) {
                return lookup(map, matcher.group(1));
            }
            // matches moved the matcher, so reset makes find start again from the beginning.
            matcher.reset();
            StringBuilder result = new StringBuilder();
            while (matcher.find()) {
                // quoteReplacement keeps $ and \ in values literal. Values become text through
                // String.valueOf.
                matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(lookup(map, matcher.group(1)))));
            }
            return matcher.appendTail(result).toString();
        }
        if (value instanceof Map) {
            // LinkedHashMap keeps the input's key order. The input map and list are left
            // unchanged.
            Map<Object, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put(entry.getKey(), replaceArguments(entry.getValue(), map));
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object element : (List<?>) value) {
                result.add(replaceArguments(element, map));
            }
            return result;
        }
        // Numbers, booleans and null pass through as they are.
        return value;
    }

    private static Object lookup(Map<String, Object> map, String key) throws NodeException {
        Object value = map.get(key);
        // A key mapped to null fails the same way as an absent key.
        if (value == null) {
            throw new NodeException("No value for {" + key + "}", "Check the keys put by earlier nodes");
        }
        return value;
    }

    /** Waits for and removes every future; a failed one fails the call or is logged. */
    public static void checkProgress(Collection<Future<?>> futures, boolean failOnError)
            throws NodeException, InterruptedException {
        for (Iterator<Future<?>> it = futures.iterator(); it.hasNext(); ) {
            Future<?> future = it.next();
            // Removed before get, so a future that fails or is interrupted is not waited on again
            // by a later call.
            it.remove();
            try {
                future.get();
            } catch (ExecutionException e) {
                if (failOnError) {
                    // failOnError stops at the first failure, and the later futures stay in the
                    // collection.
                    throw new NodeException(e.getCause(), "Task failed: " + e.getCause());
                }
                log.error("Task failed: {}", e.getCause().toString());
            }
        }
    }
}
