package link.server1.scraper.core;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.Map;

import link.server1.scraper.exceptions.NodeException;
import link.server1.scraper.services.FileService;
import link.server1.scraper.util.NodeUtil;

/**
 * A node argument whose {key} placeholders are replaced from the stream's values; an anonymous
 * subclass gives the type of the result.
 */
public abstract class Template<T> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Taken from the subclass's type argument, e.g. new Template<String>() {} gives String; a
     * subclass without a type argument fails this cast at construction.
     */
    private final JavaType type =
            MAPPER.constructType(((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);

    /** The raw JSON value of the argument; null when the argument is unset */
    private Object template;

    /** Set for @EnsureFile arguments: the file each evaluated path names is created */
    private FileService ensureFiles;

    public void setTemplate(Object template) {
        this.template = template;
    }

    public void ensureFiles(FileService fileService) {
        this.ensureFiles = fileService;
    }

    /**
     * An unset argument gives null and creates no file.
     */
    public T eval(Map<String, Object> map) throws NodeException {
        if (template == null) {
            return null;
        }
        T result;
        try {
            // Conversion failures become NodeException naming the template and the wanted type.
            result = MAPPER.convertValue(NodeUtil.replaceArguments(template, map), type);
        } catch (IllegalArgumentException e) {
            throw new NodeException(e, "Template " + template + " does not give a " + type);
        }
        // The file path is the result's text, so a null result creates nothing.
        if (ensureFiles != null && result != null) {
            try {
                ensureFiles.ensureFile(result.toString());
            } catch (IOException e) {
                throw new NodeException(e, "Could not create file " + result);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(template);
    }
}
