package link.server1.scraper.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;

public final class StringUtil {

    private StringUtil() {
    }

    /** The value of a "key:value" argument, "" for the bare word "key", null when absent. */
    public static String getArgument(String[] args, String key) {
        for (String arg : args) {
            // The first match wins. A colon is required, so "key" does not match "keyboard:x".
            if (arg.equals(key)) {
                return "";
            }
            if (arg.startsWith(key + ":")) {
                return arg.substring(key.length() + 1);
            }
        }
        return null;
    }

    /**
     * For a key ending in ":" the rest of each argument that starts with it, else each argument
     * that ends with the key.
     */
    public static List<String> getAllArguments(String[] args, String key) {
        List<String> result = new ArrayList<>();
        for (String arg : args) {
            // With ".yml" the whole argument is kept ("a/scrape.yml"). With "fragments:",
            // "fragments:x" gives "x".
            if (key.endsWith(":") ? arg.startsWith(key) : arg.endsWith(key)) {
                result.add(key.endsWith(":") ? arg.substring(key.length()) : arg);
            }
        }
        return result;
    }

    public static String readBody(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /** The lines of the file joined with the separator. */
    public static String readBody(File file, String separator) throws IOException {
        // readAllLines drops line endings, so the separator takes their place between lines.
        return String.join(separator, readBodyToList(file));
    }

    public static List<String> readBodyToList(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }

    /** The file name of a Content-Disposition header. */
    public static String getContentDisposition(Header header) throws IOException {
        if (header != null) {
            for (HeaderElement element : header.getElements()) {
                NameValuePair filename = element.getParameterByName("filename");
                if (filename != null) {
                    return filename.getValue();
                }
            }
        }
        // Also reached for a null header, or one with no filename parameter.
        throw new IOException("No file name in Content-Disposition: " + header);
    }
}
