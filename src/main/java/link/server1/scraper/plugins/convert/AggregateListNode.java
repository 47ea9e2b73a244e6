/*
 * Adds one evaluated template string per call to a list held in the flow map under the put key,
 * then forwards the map. Each call reads the current list, where the key is given a LinkedList
 * supplier through raw, adds the value, and writes the list back. Repeated calls therefore build
 * up values across the flow.
 */
package link.server1.scraper.plugins.convert;

import java.util.LinkedList;
import java.util.List;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.MapKey;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;

import lombok.NonNull;

@NodePlugin("0.2.0")
public final class AggregateListNode extends AbstractNode {

	@Mandatory()
	private final Template<String> aggregate = new Template<String>() {
	};

	@Mandatory(flowValue = "[]")
	private final MapKey<List<Object>> put = new MapKey<List<Object>>() {
	}.raw(LinkedList::new);

	@Optional("false")
	private Boolean distinct;

	@Override
	public void accept(@NonNull ReservedMap<String, Object> o) throws NodeException {
		start(o);

		List<Object> resultList = put.eval(o);

		String eval = aggregate.eval(o);

		// When distinct is true, a value already in the list is skipped, so adding "a" to [a, b]
		// leaves [a, b]. Otherwise duplicates are appended. The contains check uses equals and
		// scans the list on every call.
		if (!distinct)
			resultList.add(eval);
		else if (!resultList.contains(eval))
			resultList.add(eval);

		// Writing the list back stores it under the key even when it was freshly created during
		// this call.
		o.put(put.key, resultList);

		finish(o);
		forward(o);
	}
}
