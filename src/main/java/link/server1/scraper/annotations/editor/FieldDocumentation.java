package link.server1.scraper.annotations.editor;

/**
 * A field entry inside a NodeDocumentation, serialized by Jackson through the getters below.
 */
public class FieldDocumentation {
    public String getName() {
        return name;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isArgument() {
        return argument;
    }

    public boolean isTemplate() {
        return template;
    }

    public boolean isEnsureFile() {
        return ensureFile;
    }

    public String getJavadoc() {
        return javadoc;
    }

    public String getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    String name;
    boolean mandatory = false;
    boolean argument = false;
    boolean template = false;
    boolean ensureFile = false;
    /**
     * createFieldDocumentation assigns javadoc, type and defaultValue directly, so these initial
     * values never reach the model for fields built by ModelProcessor.
     */
    String javadoc = "No JavaDoc available.";
    String type = "String";
    /**
     * Always overwritten by convertToSimpleType; only seen when an instance is filled elsewhere.
     */
    String defaultValue = "8080";

    /**
     * @param name the name of the field
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @param mandatory if the field is mandatory
     */
    public void setMandatory(final boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * @param argument if the field is an argument
     */
    public void setArgument(final boolean argument) {
        this.argument = argument;
    }

    /**
     * @param template if the field is a template
     */
    public void setTemplate(final boolean template) {
        this.template = template;
    }

    /**
     * @param ensureFile if the field is annotated to ensure a file
     */
    public void setEnsureFile(final boolean ensureFile) {
        this.ensureFile = ensureFile;
    }

    /**
     * @param javadoc the javadoc of this field
     */
    public void setJavadoc(final String javadoc) {
        this.javadoc = javadoc;
    }

    /**
     * @param type the corresponding editor-type
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * @param defaultValue the default value of this field
     */
    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
