package link.server1.scraper.plugins.convert;

import java.math.BigInteger;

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

		// BigInteger takes a value of any length and throws NumberFormatException for a "0x" prefix
		// or non-hex text; a leading minus sign is accepted.
		String rawHex = hex.eval(o);
		BigInteger decimal = new BigInteger(rawHex, 16);
		o.put(hex.key, decimal.toString());

		finish(o);
		forward(o);
	}
}
