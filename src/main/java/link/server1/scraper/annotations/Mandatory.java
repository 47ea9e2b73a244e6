package link.server1.scraper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the existence check on the annotated field be made by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
/** Marks the field as mandatory and will be checked for existence. */
public @interface Mandatory {
  /** Flow value for mandatory fields if not present as argument */
  String flowValue() default "null";
}
