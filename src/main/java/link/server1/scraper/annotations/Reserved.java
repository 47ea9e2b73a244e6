package link.server1.scraper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so reserved fields can be recognised by reflection and filled only at runtime,
 * never from argument configuration.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
/**
 * Marks the field as reserved identifier. These will only be inserted at runtime and can not be
 * configured by arguments or specify a similar field!
 *
 * @see link.server1.scraper.core.AbstractArgument
 */
public @interface Reserved {}
