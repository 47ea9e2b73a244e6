package link.server1.scraper.plugins.convert;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.core.MapKey;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;

import lombok.NonNull;

@NodePlugin("0.1.0")
public final class HexToDecimalNode extends AbstractNode {

	@SuppressWarnings("serial")
	@Mandatory(flowValue = "mandatory")
	private final MapKey<String> hex = new MapKey<String>() {
	}.failOnMissing();

	@Override
	public void accept(@NonNull ReservedMap<String, Object> o) throws NodeException {
		start(o);

		// Integer.parseInt throws NumberFormatException for a value above 7fffffff, a "0x" prefix
		// or non-hex text; a leading minus sign is accepted.
		String rawHex = hex.eval(o);
		// use integer or maybe big number!?!?
		Integer decimal = Integer.parseInt(rawHex, 16);
		o.put(hex.key, decimal.toString());

		finish(o);
		forward(o);
	}
}
