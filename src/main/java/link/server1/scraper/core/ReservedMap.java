package link.server1.scraper.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.Delegate;

/**
 * The values a stream carries from node to node, with the node that put each value. Putting null
 * removes the key.
 */
public class ReservedMap<K, V> implements Map<K, V> {

    private final Map<K, Node> owners;

    /**
     * Every Map method but put(K, V) goes straight to values; owners only changes through the put
     * methods.
     */
    @Delegate(excludes = Put.class)
    private final Map<K, V> values;

    public ReservedMap(Map<K, Node> owners, Map<K, V> values) {
        this.owners = owners;
        this.values = values;
    }

    /**
     * Both maps are copied one level deep; the stored values are shared with the original.
     */
    public static <K, V> ReservedMap<K, V> copy(ReservedMap<K, V> map) {
        return new ReservedMap<>(new ConcurrentHashMap<>(map.owners), new ConcurrentHashMap<>(map.values));
    }

    @Override
    public V put(K key, V value) {
        // ConcurrentHashMap rejects null values, so null means removal of value and owner.
        if (value == null) {
            owners.remove(key);
            return values.remove(key);
        }
        // A plain put keeps whatever owner the key already had.
        return values.put(key, value);
    }

    /** Puts the value and records the node as its owner. */
    public V put(K key, V value, Node owner) {
        V old = put(key, value);
        if (value != null) {
            owners.put(key, owner);
        }
        return old;
    }

    private interface Put<K, V> {
        V put(K key, V value);
    }
}
