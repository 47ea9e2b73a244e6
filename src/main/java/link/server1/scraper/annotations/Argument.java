package link.server1.scraper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import link.server1.scraper.converter.StringToClassConverter;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
/**
 * Annotation to mark the field as an argument.
 *
 * <p><b>Optional Fields:</b>
 * Converter: Class of Converter that will convert the argument configuration (string) into the
 * Class, to which this annotations target is instantiated. <br>
 * Default: StringToClassConverter.class
 */
public @interface Argument {
  /**
   * Must name a converter class; when left out, the string configuration is converted by
   * StringToClassConverter.
   */
  Class<?> converter() default StringToClassConverter.class;
}
