/*
 * Applies one configured string operation to a value read from the flow map. TRIM and SPLIT store
 * a result under the output key and forward. CONTAINS, CONTAINS_TIMES and LENGTH act as filters:
 * they call finish and forward only when their test passes, and otherwise return without either.
 * Extra parameters come from the args template, which is evaluated on each call.
 */
package link.server1.scraper.plugins.convert;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.MapKey;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;

import org.apache.commons.lang3.StringUtils;

@NodePlugin("0.1.1")
public final class StringUtilsNode extends AbstractNode {

	@SuppressWarnings("serial")
	@Mandatory(flowValue = "mandatory")
	private MapKey<String> input = new MapKey<String>() {
	}.failOnMissing();

	@Mandatory
	private StringUtilOperation op;

	@Optional("{}")
	private Template<Map<String, Object>> args = new Template<Map<String, Object>>() {
	};

	@Optional("\"result\"")
	private String output;

	@Override
	public void accept(ReservedMap<String, Object> o) throws NodeException {
		String val;
		start(o);
		switch (op) {

		/**
		 * TRIM - trim the input @return trimmed result
		 */
		case TRIM:
			val = input.eval(o);
			o.put(output, val.trim());
			break;

		/**
		 * SPLIT - split content into array args: deliminator (regex) output:
		 * result = array of strings
		 */
		case SPLIT: {
			// The delimiter is a regex passed to String.split and defaults to \n, so "a\nb" gives
			// [a, b]. split drops trailing empty strings, and Arrays.asList returns a fixed-size
			// list.
			Object deliminator = args.eval(o).get("deliminator");
			String delim = "\\n";
			if (deliminator != null)
				delim = (String) deliminator;
			List<String> split = Arrays.asList(input.eval(o).split(delim));
			o.put(output, split);
			break;
		}

		/**
		 * CONTAINS - check if content contains string @output forward on
		 * success args: input: string; contains: string
		 */
		case CONTAINS:
			val = input.eval(o);
			if (val.contains((String) args.eval(o).get("contains"))) {
				finish(o);
				forward(o);
				return;
			}
			return;

		case CONTAINS_TIMES:
			val = input.eval(o);
			String contains = (String) args.eval(o).get("contains");
			// times is parsed from its string form, so a number and numeric text both work. For
			// example, contains "ab" with times 2 on "abcab" counts 2 and forwards.
			int times = Integer.parseInt(String.valueOf(args.eval(o).get("times")));
			int count = StringUtils.countMatches(val, contains);
			if (count >= times) {
				finish(o);
				forward(o);
				return;
			}
			return;
		/*
		 * Contains at least ....
		 */
		case LENGTH:
			val = input.eval(o);
			String containsAtLeast = (String) args.eval(o).get("other");
			// Only lengths are compared, not content: "hello" against other "abc" passes because 5
			// >= 3.
			if (val.length() >= containsAtLeast.length()) {
				finish(o);
				forward(o);
				return;
			}
			return;
		default:
			// This branch logs the operation and then falls through to the finish and forward
			// below.
			log(NodeLogLevel.WARN, "Operation not implemented: {}", op);
			break;
		}

		finish(o);
		forward(o);
	}

	enum StringUtilOperation {
		TRIM, SPLIT, CONTAINS, CONTAINS_TIMES, LENGTH
	}
}
