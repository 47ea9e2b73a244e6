/*
 * Serializes the configured data object to a JSON string with Jackson. It then fills flow-map
 * arguments into that string using NodeUtil.replaceArguments and stores the result under the put
 * key before forwarding.
 */
package link.server1.scraper.plugins.convert;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.util.NodeUtil;

import lombok.NonNull;

@NodePlugin("0.1.0")
public final class ToJsonNode extends AbstractNode {

	@Mandatory
	private Object data;

	@Mandatory
	private String put;

	/**
	 * One mapper is reused across calls; Jackson's ObjectMapper is thread-safe once it is
	 * configured.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public void accept(@NonNull ReservedMap<String, Object> o) throws NodeException {
		start(o);

		try {
			final String jsonString = mapper.writeValueAsString(data);
			// Arguments are replaced in the serialized text rather than in data, so the configured
			// object stays unchanged between calls.
			o.put(put, NodeUtil.replaceArguments(jsonString, o));
		} catch (JsonProcessingException e) {
			log(NodeLogLevel.ERROR, "Could not parse data: {}", e.getMessage());
			// A serialization failure is logged and rethrown, so nothing is stored and the map is
			// not forwarded.
			throw new NodeException("Wrong json format", "Fix scrape file");
		}

		finish(o);
		forward(o);
	}
}
