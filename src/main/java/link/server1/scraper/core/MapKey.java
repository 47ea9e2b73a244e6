package link.server1.scraper.core;

import java.util.Map;
import java.util.function.Supplier;

import link.server1.scraper.exceptions.NodeException;

/** A node argument naming the key of a value in the stream's map. */
public abstract class MapKey<T> {

    /**
     * Set from the node's argument during init.
     */
    public String key;

    /** Gives the value when the key is missing */
    private Supplier<T> raw;

    private boolean failOnMissing;

    public MapKey<T> raw(Supplier<T> supplier) {
        this.raw = supplier;
        return this;
    }

    public MapKey<T> failOnMissing() {
        this.failOnMissing = true;
        return this;
    }

    @SuppressWarnings("unchecked")
    public T eval(Map<String, Object> map) throws NodeException {
        Object value = map.get(key);
        if (value != null) {
            return (T) value;
        }
        if (failOnMissing) {
            throw new NodeException("Missing value for key '" + key + "'");
        }
        return raw == null ? null : raw.get();
    }
}
