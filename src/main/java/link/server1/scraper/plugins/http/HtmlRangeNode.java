/*
 * For each whole number from from through to, this node submits a task to the "pipeline" service.
 * Each task copies the reserved map, sets "range" to that number, evaluates baseUrl against the
 * copy, stores the resulting URL under put and forwards the copy. After submitting a batch it
 * waits on all the futures, then repeats forever if period is set. Otherwise it finishes and may
 * jump to continueAfterFinish. getOutput draws the same behaviour as graph edges.
 */
package link.server1.scraper.plugins.http;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import link.server1.scraper.annotations.Argument;
import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.ControlFlow.Flow;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.util.NodeUtil;

import lombok.SneakyThrows;

@NodePlugin(value = "0.1.2")
public final class HtmlRangeNode extends AbstractNode {

    @Mandatory
    @Argument
    private Integer from;

    @Mandatory
    @Argument
    private Integer to;

    // {range} variable is populated for THIS node only
    @Mandatory
    private Template<String> baseUrl = new Template<String>() {
    };

    @Optional("url")
    private String put;

    @Optional
    @Argument
    private Integer period;

    @Optional
    private String continueAfterFinish;

    @Override
    @SneakyThrows(InterruptedException.class)
    public void accept(ReservedMap<String, Object> reserved) throws NodeException {

        start(reserved);

        log(NodeLogLevel.INFO, "[{}] Scraping '{}' {}", reserved, baseUrl, (period == null ? "once" : "every " + period + " seconds"));
        do {
            List<Future<?>> queue = new ArrayList<>();
            // The range is inclusive, so from=1 and to=3 submits three tasks. If from is greater
            // than to, no task is submitted and the queue stays empty.
            for (int page = from; page <= to; page++) {

                // The lambda can only capture an effectively final value, so the loop counter is
                // copied here.
                int finalPage = page;
                Future<?> html = getService("pipeline").submit(() -> {

                    // Every task gets its own copy, so concurrent pages never overwrite each
                    // other's range or URL, and the caller's map is left untouched.
                    ReservedMap<String, Object> local = ReservedMap.copy(reserved);
                    // scoped {range} variable, this one is local to the current node only
                    local.put("range", finalPage);

                    String url = baseUrl.eval(local);

                    local.put(put, url, this);

                    forward(local);
                    return null;
                });


                queue.add(html);
            }

            // wait for all pages
            NodeUtil.checkProgress(queue, false);

            // With period set, the do-while condition is always true, so the code after the loop
            // runs only for a one-shot range.
            if (period != null) {
                Thread.sleep(period);
            }

        } while (period != null);

        log(NodeLogLevel.INFO, "{} finished completely!", jobPojo.getName());
        finish(reserved);
        if (continueAfterFinish != null)
            goTo(reserved, continueAfterFinish);
    }

    @Override
    public List<Flow> getOutput() {
        // Only the first flow from the parent is kept. It is relabelled with the range, for
        // example "1-3", and marked multiple because it fires once per page.
        List<Flow> out = super.getOutput();
        List<Flow> output = new ArrayList<>();
        if (!out.isEmpty()) {
            Flow first = out.get(0);
            output.add(new Flow(first.getTarget(), from + "-" + to, first.getTargetLabel()));
            output.get(0).setMultiple(true);
        }
        if (continueAfterFinish != null) output.add(new Flow(nameOf(continueAfterFinish), "continueAfterFinish", continueAfterFinish));
        // A periodic run gets an edge that points back at this node's own stage index.
        if (period != null)
            output.add(new Flow(nameOf(String.valueOf(getStageIndex())), "every " + period + " ms", String.valueOf(getStageIndex())));
        return output;
    }
}
