package link.server1.scraper.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Name and version of a node plugin, and the factory of its nodes. */
@Getter
@AllArgsConstructor
public abstract class AbstractMetadata {

    private final String name;
    private final String version;
    private final boolean deprecated;

    /**
     * Plugins made with this constructor are never deprecated.
     */
    public AbstractMetadata(String name, String version) {
        this(name, version, false);
    }

    /**
     * JobFactory calls this once per process entry naming the plugin, so a plugin used twice gives
     * two calls.
     */
    public abstract Node getNode() throws ReflectiveOperationException;

    public AbstractMetadata getMetadata() {
        return this;
    }
}
