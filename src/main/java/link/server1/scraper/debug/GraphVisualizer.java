/*
 * Writes a dot graph of a job. Each node becomes a vertex identified by its stage index and
 * labelled with its name. Each flow from getOutput becomes an edge whose target label is resolved
 * to a stage index. Multiple flows are drawn bold, dispatched ones dashed, and flows that are both
 * get "bold,dashed".
 */
package link.server1.scraper.debug;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import link.server1.scraper.core.ControlFlow;
import link.server1.scraper.core.JobPojo;
import link.server1.scraper.core.Node;
import link.server1.scraper.exceptions.NodeException;

/** Writes the control flow of a job as a GraphViz dot file. */
public final class GraphVisualizer {

    private GraphVisualizer() {
    }

    public static void visualize(JobPojo job, String path) throws IOException {
        StringBuilder dot = new StringBuilder("digraph " + quote(job.getName()) + " {\n");
        for (Node node : job.getNodes()) {
            dot.append("  ").append(node.getStageIndex()).append(" [label=").append(quote(node.getName())).append("];\n");
        }
        for (Node node : job.getNodes()) {
            for (ControlFlow.Flow flow : node.getOutput()) {
                String target;
                try {
                    // A label "parse" at index 3 gives 3. An unresolvable target "x" becomes the
                    // quoted vertex "x", which dot draws as a vertex of its own.
                    target = String.valueOf(job.getProcessNode(flow.getTargetLabel()).getStageIndex());
                } catch (NodeException e) {
                    target = quote(flow.getTargetLabel());
                }
                String style = flow.isMultiple() ? (flow.isDispatched() ? "\"bold,dashed\"" : "bold")
                        : (flow.isDispatched() ? "dashed" : "solid");
                dot.append("  ").append(node.getStageIndex()).append(" -> ").append(target)
                        .append(" [label=").append(quote(flow.getLabel())).append(", style=").append(style).append("];\n");
            }
        }
        Files.writeString(Paths.get(path), dot.append("}\n"));
    }

    private static String quote(String text) {
        // Backslashes are escaped first, so the backslashes added for quotes and newlines are not
        // doubled; a null text becomes "null".
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
