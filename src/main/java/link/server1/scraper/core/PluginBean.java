/*
 * Builds the list of node plugins once, at construction. Each top-level class found under the
 * "impl" package and its subpackages that is an AbstractMetadata is instantiated through its
 * no-argument constructor, and the additional ones are appended after them. JobFactory.findPlugin
 * takes the first match, so scanned plugins win over additional ones with the same name and
 * version.
 */
package link.server1.scraper.core;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/** All node plugins: the metadata generated into the "impl" package, and the additional ones. */
public class PluginBean {

    @Getter private final List<AbstractMetadata> plugins = new ArrayList<>();

    public PluginBean(List<AbstractMetadata> additional) throws IOException, ReflectiveOperationException {
        for (ClassPath.ClassInfo info : ClassPath.from(getClass().getClassLoader()).getTopLevelClassesRecursive("impl")) {
            Class<?> type = info.load();
            if (AbstractMetadata.class.isAssignableFrom(type)) {
                plugins.add((AbstractMetadata) type.getDeclaredConstructor().newInstance());
            }
        }
        plugins.addAll(additional);
    }
}
