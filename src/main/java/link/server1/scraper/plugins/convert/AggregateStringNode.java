/*
 * Appends the evaluated template string to a string held in the flow map under the put key,
 * putting the separator between entries, then forwards the map.
 */
package link.server1.scraper.plugins.convert;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.MapKey;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;

import lombok.NonNull;

@NodePlugin("0.1.0")
public final class AggregateStringNode extends AbstractNode {

	@Mandatory()
	private final Template<String> aggregate = new Template<String>() {
	};

	@Mandatory(flowValue = "\"\"")
	private final MapKey<String> put = new MapKey<String>() {
	}.raw(() -> "");

	@Optional("\",\"")
	private String separator;

	@Override
	public void accept(@NonNull ReservedMap<String, Object> o) throws NodeException {
		start(o);
		String aggregate = this.aggregate.eval(o);
		String resultString = put.eval(o);

		// The separator is added only when something has already been stored, so there is never a
		// leading separator. With ",": "" then "a" gives "a", then "b" gives "a,b".
		if (!resultString.isEmpty())
			resultString += separator;

		resultString += aggregate;

		// The result replaces the stored value, so the next call appends to it.
		o.put(put.key, resultString);

		finish(o);
		forward(o);
	}
}
