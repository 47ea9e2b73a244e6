/*
 * Runs the ModelProcessor annotation processor over three source files with the system Java
 * compiler and checks the JSON model it writes for the editor. With -proc:only the sources are
 * processed but no classes are compiled, and the "editor" property is set only around that call.
 */
package link.server1.scraper.annotations.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

class ModelProcessorTest {

    @Test
    void writesTheModelOfAPluginAndTheCoreNodes() throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        Path sources = Path.of("src/main/java/link/server1/scraper");
        // Cleared in finally, even when processing fails, so later tests in the same JVM do not
        // see it.
        System.setProperty("editor", "true");
        try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null)) {
            // The test classpath lets the processed sources resolve their imports.
            JavaCompiler.CompilationTask task = compiler.getTask(null, files, null,
                    List.of("-proc:only", "-classpath", System.getProperty("java.class.path")), null,
                    files.getJavaFileObjects(sources.resolve("plugins/convert/HexToDecimalNode.java"),
                            sources.resolve("core/nodes/AbstractNode.java"), sources.resolve("core/nodes/ProxyNode.java")));
            task.setProcessors(List.of(new ModelProcessor()));
            assertTrue(task.call());
        } finally {
            System.clearProperty("editor");
        }
        // The path is relative to the working folder, so the test must run from the folder holding
        // both src and scraper-editor.
        JsonNode model = new ObjectMapper().readTree(new File("scraper-editor/src/main/resources/js/model/convert-class-model.json"));
        assertEquals("convert", model.get("category").asText());
        JsonNode nodes = model.get("nodeToNodeDocMap");
        assertEquals("hex", nodes.at("/HexToDecimalNode/fields/0/name").asText());
        assertEquals("AbstractNode", nodes.at("/HexToDecimalNode/extendsNode/0").asText());
        // Fields are checked by position, so a change in the order the model lists them breaks
        // these checks.
        assertEquals("timeout", nodes.at("/ProxyNode/fields/3/name").asText());
        assertEquals("forward", nodes.at("/AbstractNode/fields/0/name").asText());
    }
}
