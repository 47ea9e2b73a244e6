package link.server1.scraper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
/**
 * Marks the field as optional, meaning it doesn't need to be set, though, you can check if it is
 * set (not null) via {@link link.server1.scraper.util.Validation#isNull(java.lang.Object)}
 *
 * <p><b>Optional Fields:</b>
 *
 * <ul>
 *   <li>value: Default value of this field when target object is instantiated, the value will be
 *       null
 *   <li>flowValue: Value to flow into the target field if the value is not present as argument.
 *       <i>flowValue = {@value ""}</i> -> no flowing allowed <br>
 *       <i>flowValue = {@value "null"} (default)</i> -> inject null into target field<br>
 *       <i>flowValue = {@value "xyz"}</i> -> inject "xyz" as string
 * </ul>
 */
public @interface Optional {

  /**
   * The default is the four-letter string "null", not a null reference, because annotation members
   * cannot be null.
   */
  String value() default "null";

  /**
   * Defaults to the empty string, meaning no value flows into the field.
   */
  String flowValue() default "";
}
