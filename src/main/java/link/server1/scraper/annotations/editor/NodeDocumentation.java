package link.server1.scraper.annotations.editor;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry per node in ClassModel.nodeDocumentationMap, serialized by Jackson through the
 * getters.
 */
public class NodeDocumentation {
    public List<String> getExtendsNode() {
        return extendsNode;
    }

    public List<FieldDocumentation> getFields() {
        return fields;
    }

    public String getType() {
        return type;
    }

    public String getJavadoc() {
        return javadoc;
    }

    /**
     * Superclass names, nearest first, without Object; empty for core nodes.
     */
    List<String> extendsNode = new ArrayList<>();
    List<FieldDocumentation> fields = new ArrayList<>();
    String type;
    /**
     * Null when the class has no doc comment, so it is written as JSON null.
     */
    String javadoc;

    /**
     * Sets the names of the classes this node extends
     *
     * @param extendsNode a list of their class-type inheritances
     */
    public void setExtendsNode(final List<String> extendsNode) {
        this.extendsNode = extendsNode;
    }

    /**
     * Sets the corresponding field documentation <em>for this specific class</em>
     *
     * @param fields a list of field docs
     */
    public void setFields(final List<FieldDocumentation> fields) {
        this.fields = fields;
    }

    /**
     * Sets the node-type (the simple class name of the node)
     *
     * @param type the node type
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Sets the actual JavaDoc for this node
     * @param javadoc the actual JavaDoc for readability
     */
    public void setJavadoc(final String javadoc) {
        this.javadoc = javadoc;
    }

}
