/*
 * Replaces the HTML text stored under the html key with plain text rendered by the Jericho parser,
 * then forwards the map to the next node.
 */
package link.server1.scraper.plugins.convert;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.core.MapKey;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;

import lombok.NonNull;

import net.htmlparser.jericho.Source;

@NodePlugin("0.1.0")
public final class HtmlToTextNode extends AbstractNode {

	@SuppressWarnings("serial")
	@Mandatory(flowValue = "mandatory")
	private final MapKey<String> html = new MapKey<String>() {
	}.failOnMissing();

	@Override
	public void accept(@NonNull ReservedMap<String, Object> o) throws NodeException {
		start(o);

		String rawHtml = html.eval(o);
		// Jericho's Renderer lays the parsed markup out as readable text, for example with line
		// breaks for block elements, rather than just removing the tags.
		String plainText = new Source(rawHtml).getRenderer().toString();
		// The text overwrites the HTML under the same key, so later nodes no longer see the
		// markup.
		o.put(html.key, plainText);

		finish(o);
		forward(o);
	}
}
