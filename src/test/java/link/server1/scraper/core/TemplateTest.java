/*
 * Checks how Template and MapKey resolve values from a map. A template that is exactly one "{key}"
 * yields the stored object itself, while text around placeholders gets string substitution. Maps
 * and lists are filled element by element, and a typed template converts its text result. A key
 * missing from the map makes eval throw NodeException, unless a MapKey was given a raw default
 * supplier.
 */
package link.server1.scraper.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import link.server1.scraper.exceptions.NodeException;

import org.junit.jupiter.api.Test;

class TemplateTest {

    /**
     * Shared by every test; n is an Integer and list a List, so the tests can tell a returned
     * object apart from its text form.
     */
    private final Map<String, Object> values = Map.of("n", 7, "list", List.of("a"), "name", "x");

    @Test
    void evaluatesExactPlaceholdersTextAndMaps() throws NodeException {
        // The empty braces create an anonymous subclass, so Object stays recorded as the type
        // argument at runtime.
        Template<Object> template = new Template<>() {};
        template.setTemplate("{list}");
        assertEquals(List.of("a"), template.eval(values));
        // "{not a key}" contains spaces and is kept as literal text, whereas "{missing}" in the
        // next test throws.
        template.setTemplate("{name}-{n} {not a key}");
        assertEquals("x-7 {not a key}", template.eval(values));
        template.setTemplate(Map.of("k", List.of("{n}", "v{name}")));
        assertEquals(Map.of("k", List.of(7, "vx")), template.eval(values));

        Template<Integer> number = new Template<>() {};
        number.setTemplate("{n}0");
        // "{n}0" becomes the text "70", and the expected result is the Integer 70.
        assertEquals(70, number.eval(values));
        // A template that was never set evaluates to null.
        assertNull(new Template<String>() {}.eval(values));
    }

    @Test
    void aMissingKeyFails() {
        Template<String> template = new Template<>() {};
        template.setTemplate("a{missing}");
        assertThrows(NodeException.class, () -> template.eval(values));
        // failOnMissing makes this MapKey throw on an absent key.
        MapKey<String> key = new MapKey<String>() {}.failOnMissing();
        key.key = "missing";
        assertThrows(NodeException.class, () -> key.eval(values));
    }

    @Test
    void aMapKeyGivesTheValueOrItsRawDefault() throws NodeException {
        // The supplier's value is returned as it is, only when the key is absent.
        MapKey<Object> key = new MapKey<>() {}.raw(() -> "default");
        key.key = "n";
        assertEquals(7, key.eval(values));
        key.key = "missing";
        assertEquals("default", key.eval(values));
    }
}
