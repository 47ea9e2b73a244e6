package link.server1.scraper.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the check on the annotated field can be made by reflection when arguments are
 * applied.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
/**
 * The file path is checked if it exists. If not, the file is either created or if the last element
 * is a directory, the file is omitted.
 */
public @interface EnsureFile {
  /** Mark whether the directory structure of the given path should also be checked. */
  boolean ensureDir() default true;
}
