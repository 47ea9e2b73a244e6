/*
 * Turns a string into a Double, Integer, Boolean or enum constant according to the target class,
 * and returns the string itself when no case applies.
 */
package link.server1.scraper.converter;

public class StringToClassConverter {
    public static Object convert(String value, Class<?> target) {
        if (value == null) {
            return null;
        }
        if (target.equals(Object.class)) {
            return value;
        }
        if (Double.class.isAssignableFrom(target)) {
            return Double.valueOf(value);
        }
        if (Integer.class.isAssignableFrom(target)) {
            return Integer.valueOf(value);
        }
        if (Boolean.class.isAssignableFrom(target)) {
            // Only "true" or "false", in any letter case, become Booleans. Any other text falls
            // through and is returned as the String unchanged.
            if (value.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            } else if (value.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
        }
        if (Enum.class.isAssignableFrom(target)) {
            Class<? extends Enum> enumClass = target.asSubclass(Enum.class);
            return Enum.valueOf(enumClass, value);
        }
        return value;
    }
}
