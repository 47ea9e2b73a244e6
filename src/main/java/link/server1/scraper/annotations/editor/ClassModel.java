package link.server1.scraper.annotations.editor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A class model is <strong>one class</strong> model, which is in this case a <strong>node documentation holder</strong>.
 */
class ClassModel {

    /**
     * Current category we are analyzing (package name).
     */
    static String category = "undefined";

    /**
     * Key is the simple name of the node; value is information about all fields and the node itself
     */
    static Map<String, NodeDocumentation> nodeDocumentationMap = new HashMap<>();

    // Mapper for rendering the docs
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Renders the documentation to something similar to json.
     *
     * @return a json-like string{@literal ("{...}")}.
     */
    public static String render() throws JsonProcessingException {
        // Produces "{", the category line, the map line and "}" joined by newlines; the result is
        // valid JSON only because the category line ends with a comma.
        return String.join("\n",
                "{",
                renderCategories(),
                renderNodeToNodeDocMap(),
                "}");
    }

    private static CharSequence renderNodeToNodeDocMap() throws JsonProcessingException {
        // Jackson serializes each NodeDocumentation through its public getters.
        return String.format("\"nodeToNodeDocMap\" : %s", mapper.writerWithDefaultPrettyPrinter().writeValueAsString(nodeDocumentationMap));
    }

    private static CharSequence renderCategories() throws JsonProcessingException {
        // The category goes through the mapper so it comes out quoted and escaped; the trailing
        // comma separates it from the map entry.
        return String.format("\"category\" : %s,", mapper.writeValueAsString(category));
    }

}
