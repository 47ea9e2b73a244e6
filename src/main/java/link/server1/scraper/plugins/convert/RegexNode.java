/*
 * Applies a pattern to an evaluated content string and, for every match, copies the chosen capture
 * groups into the flow map and forwards it, so downstream nodes run once per match. Optional
 * beforeFirst and afterLast targets are reached with goTo before the scan and after the last
 * match. init must run before accept because it compiles the pattern.
 */
package link.server1.scraper.plugins.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;
import link.server1.scraper.core.ControlFlow;
import link.server1.scraper.core.JobPojo;
import link.server1.scraper.core.NodeLogLevel;
import link.server1.scraper.core.ReservedMap;
import link.server1.scraper.core.Template;
import link.server1.scraper.core.nodes.AbstractNode;
import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.exceptions.ValidationException;

import lombok.NonNull;

@NodePlugin("0.1.0")
public final class RegexNode extends AbstractNode {

	@Mandatory
	private Template<String> content = new Template<String>() {
	};

	@Mandatory
	private String regex;

	@Mandatory
	private Map<String, Integer> groups;

	@Optional
	private String beforeFirst;

	@Optional
	private String afterLast;

	@Optional
	private String defaultInput;

	@Optional("false")
	private Boolean returnOnMissingMatch;

	private Pattern p;

	@Override
	public void init(@NonNull JobPojo job, @NonNull ReservedMap<String, Object> o) throws ValidationException {
		super.init(job, o);
		// DOTALL lets "." match line breaks, so one pattern can span several lines of scraped
		// text.
		p = Pattern.compile(regex, Pattern.DOTALL);
	}

	@Override
	public void accept(@NonNull ReservedMap<String, Object> o) throws NodeException {
		start(o);
		final String content = this.content.eval(o);

		if (beforeFirst != null)
			goTo(o, beforeFirst);

		Matcher m = p.matcher(content);

		if (!m.find()) {
			// With returnOnMissingMatch, a miss calls finish and returns quietly, skipping forward
			// and afterLast.
			if (returnOnMissingMatch) {
				log(NodeLogLevel.DEBUG, "Regex not found: {}", content);
				finish(o);
				return;
			}
			if (defaultInput == null) {
				// Long content is shortened for the error: text over 200 chars keeps its first 150
				// plus "...", so 300 chars become 153.
				final String info = content.length() > 200 ? content.substring(0, 150) + "..." : content;
				log(NodeLogLevel.WARN, "'{}' Regex not found", regex);
				throw new NodeException("Regex not found in: " + info, "Change request", 404);
			}

			log(NodeLogLevel.DEBUG, "'{}' Regex not found, using default input: {}", regex, defaultInput);
			// The default input is matched with the same pattern, and a second miss throws, so
			// groups are only read after a successful find.
			m = p.matcher(defaultInput);
			if (!m.find()) {
				log(NodeLogLevel.WARN, "'{}' Regex not found in default input: {}", regex, defaultInput);
				throw new NodeException("Regex not found in default input", "Fix scrape definition");
			}
		}
		// A do-while is used because the first find has already succeeded. Each pass writes the
		// groups and forwards before the next find, so every downstream run sees exactly one
		// match's values.
		do {
			for (String name : groups.keySet()) {
				Integer group = groups.get(name);
				o.put(name, m.group(group), this);
			}
			forward(o);
		} while (m.find());

		finish(o);

		if (afterLast != null)
			goTo(o, afterLast);
	}

	@Override
	public List<ControlFlow.Flow> getOutput() {
		final List<ControlFlow.Flow> arr = new ArrayList<>(super.getOutput());
		if (!arr.isEmpty()) {
			// The first output flow is marked multiple because forward may run once per match.
			arr.get(0).setMultiple(true);
		}
		if (beforeFirst != null)
			arr.add(new ControlFlow.Flow(nameOf(beforeFirst), "beforeFirst", beforeFirst));
		if (afterLast != null)
			arr.add(new ControlFlow.Flow(nameOf(afterLast), "afterLast", afterLast));
		return arr;
	}
}
