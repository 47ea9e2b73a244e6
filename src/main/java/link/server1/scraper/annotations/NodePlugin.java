package link.server1.scraper.annotations;

import java.lang.annotation.Documented;

/**
 * Without a Retention annotation this marker is not visible through reflection at runtime.
 */
@Documented
/** Marks class as Node plugin */
public @interface NodePlugin {
  /** Version of this plugin. Defaults to 0.0.0 */
  String value() default "0.0.0";

  /** Node deprecated flag. */
  boolean deprecated() default false;
}
