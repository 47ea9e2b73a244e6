/*
 * Annotation processor that, when the system property "editor" is true, documents each
 * non-deprecated @NodePlugin class and writes the result as one JSON model file. The process
 * method gets the annotated elements and hands them to processElements, which makes two passes:
 * core nodes first, then category nodes. Each node goes through createDocumentation, then
 * createFieldDocumentation per annotated field, then convertToSimpleType for the field's type
 * name. All results build up in the static ClassModel.category and
 * ClassModel.nodeDocumentationMap, which are never reset, so they carry over between rounds. init
 * must run before process, because the helper fields are only set there.
 */
package link.server1.scraper.annotations.editor;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.ErrorType;
import javax.lang.model.type.ExecutableType;
import javax.lang.model.type.IntersectionType;
import javax.lang.model.type.NoType;
import javax.lang.model.type.NullType;
import javax.lang.model.type.PrimitiveType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;
import javax.lang.model.type.TypeVisitor;
import javax.lang.model.type.UnionType;
import javax.lang.model.type.WildcardType;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

import link.server1.scraper.annotations.Argument;
import link.server1.scraper.annotations.EnsureFile;
import link.server1.scraper.annotations.Mandatory;
import link.server1.scraper.annotations.NodePlugin;
import link.server1.scraper.annotations.Optional;

/**
 * Processes all <code>@NodePlugin</code>s
 */
@SupportedAnnotationTypes("link.server1.scraper.annotations.NodePlugin")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class ModelProcessor extends AbstractProcessor {

    /**
     * The path is relative to the working directory; for category "io" the output is
     * scraper-editor/src/main/resources/js/model/io-class-model.json.
     */
    private static final String MODEL_PATH = "scraper-editor/src/main/resources/js/";
    private static final String BUILD_PATH = "build/";

    private Types typeUtils;
    private Elements elementUtils;
    private Messager messager;

    @Override
    public synchronized void init(final ProcessingEnvironment processingEnv) {
        // The type, element and message helpers stored here are used by every later step; process
        // would hit null fields without them.
        super.init(processingEnv);
        this.typeUtils = processingEnv.getTypeUtils();
        this.elementUtils = processingEnv.getElementUtils();
        this.messager = processingEnv.getMessager();
    }

    @Override
    public boolean process(final Set<? extends TypeElement> annotations, final RoundEnvironment roundEnv) {
        // The annotation set is empty in rounds with no @NodePlugin elements; returning false
        // leaves the annotations unclaimed for other processors.
        if (annotations.isEmpty()) {
            return false;
        }

        // only process if editor is configured
        if (!Boolean.parseBoolean(System.getProperty("editor", "false"))) {
            // Enabled only by passing -Deditor=true to the JVM running the compiler; any other
            // value or no value turns the processor off.
            return false;
        }

        // log separator
        System.out.println("-------------------------");

        // Get current TypeElement
        TypeElement currentClass = annotations.iterator().next();

        // All elements annotated with the current annotation
        final Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(currentClass);

        // process node-elements
        processElements(elements);

        // The category keeps its initial value only while no non-core, non-deprecated node has
        // been processed, since the static field is never reset.
        if (ClassModel.category.equalsIgnoreCase("undefined")) {
            System.out.println("Skipped empty category nodes");
            return false;
        }

        File modelFile = new File(MODEL_PATH + "model/" + ClassModel.category + "-class-model.json");
        // mkdirs creates the model directory if missing; its boolean result is not checked, and a
        // failure shows up when the writer opens the file.
        modelFile.getParentFile().mkdirs();
        System.out.println("Writing to " + modelFile.getAbsolutePath());
        // write the documentation for this model
        try (PrintWriter fos = new PrintWriter(modelFile)) {
            // The rendered map holds core nodes as well as category nodes, plus any entries left
            // from earlier rounds.
            fos.write(ClassModel.render());
        } catch (Exception e) {
            // An ERROR diagnostic makes the compilation fail rather than just logging the problem.
            messager.printMessage(Diagnostic.Kind.ERROR, "Could not create output js file: " + e);
        }
        return false;
    }

    private void processElements(final Set<? extends Element> elements) {

        // Core nodes are added in a separate first pass, so the second pass can set the category
        // without core packages affecting it.
        for (Element element : elements) {
            // skip deprecated nodes
            if (element.getAnnotation(NodePlugin.class).deprecated()) {
                continue;
            }

            // get package
            PackageElement pkg = elementUtils.getPackageOf(element);
            String simplePkg = pkg.getSimpleName().toString();

            // first process core nodes
            if (simplePkg.equalsIgnoreCase("nodes")) {
                String node = element.getSimpleName().toString();
                System.out.println("Core node: " + node);
                // Core nodes are built with ignoreHierarchy true, so their extendsNode list stays
                // empty.
                ClassModel.nodeDocumentationMap.put(node, createDocumentation(node, element, true));
            }
        }

        // Add nodes
        for (Element element : elements) {
            // skip deprecated nodes
            if (element.getAnnotation(NodePlugin.class).deprecated()) {
                continue;
            }

            // get package
            PackageElement pkg = elementUtils.getPackageOf(element);
            String simplePkg = pkg.getSimpleName().toString();

            // skip core-plugins
            if (simplePkg.equalsIgnoreCase("nodes")) {
                System.out.println("Skipping core plugin: " + element);
                continue;
            }

            // currently working on category <pkg>
            ClassModel.category = simplePkg;

            System.out.println("[" + ClassModel.category + "] <= " + element.getSimpleName().toString());

            String node = element.getSimpleName().toString();
            // The map is keyed by simple class name, so two nodes with the same simple name in
            // different packages overwrite each other.
            ClassModel.nodeDocumentationMap.put(node, createDocumentation(node, element));
        }
    }

    private NodeDocumentation createDocumentation(final String node, final Element element, final boolean ignoreHierarchy) {
        NodeDocumentation doc = new NodeDocumentation();

        // For a class, directSupertypes lists the superclass first and any interfaces after it, so
        // get(0) always follows the superclass chain.
        List<? extends TypeMirror> types = typeUtils.directSupertypes(element.asType());

        // Get all superclasses of the node:
        while (!ignoreHierarchy && types != null) {
            // The chain ends at Object, whose supertype list is empty; setting types to null makes
            // the loop condition false on the next check. Example: A extends B gives [B], then
            // [Object], then [], so extendsNode becomes ["B"].
            if (types.isEmpty()) {
                types = null;
                continue;
            }
            String nodeExt = typeUtils.asElement(types.get(0)).getSimpleName().toString();
            if (!nodeExt.equalsIgnoreCase("Object")) {
                doc.extendsNode.add(nodeExt);
            }
            types = typeUtils.directSupertypes(types.get(0));
        }

        // Node type
        doc.type = node;

        // JavaDoc for node
        doc.javadoc = elementUtils.getDocComment(element);

        // For every field
        for (Element e : element.getEnclosedElements()) {

            // skip non-fields
            if (e.getKind() != ElementKind.FIELD) {
                continue;
            }

            Mandatory mandatory = e.getAnnotation(Mandatory.class);
            Optional optional = e.getAnnotation(Optional.class);

            // Only fields marked @Mandatory or @Optional are documented; all other fields are
            // ignored.
            if (mandatory == null && optional == null) {
                continue;
            }

            // Used as default value for editor
            String defaultValue = mandatory == null ? optional.value() : (mandatory.flowValue().equalsIgnoreCase("null") ? null : mandatory.flowValue());

            doc.fields.add(createFieldDocumentation(e, defaultValue));
        }

        return doc;
    }

    private NodeDocumentation createDocumentation(final String node, final Element element) {
        return createDocumentation(node, element, false);
    }

    private FieldDocumentation createFieldDocumentation(Element e, String defaultValue) {
        FieldDocumentation field = new FieldDocumentation();
        field.name = e.getSimpleName().toString();
        field.javadoc = elementUtils.getDocComment(e);
        field.type = convertToSimpleType(e.asType(), field, defaultValue);
        // The Optional check runs second, so a field with both annotations ends up not mandatory.
        if (e.getAnnotation(Mandatory.class) != null) {
            field.mandatory = true;
        }
        if (e.getAnnotation(Optional.class) != null) {
            field.mandatory = false;
        }
        if (e.getAnnotation(EnsureFile.class) != null) {
            field.ensureFile = true;
        }
        if (e.getAnnotation(Argument.class) != null) {
            field.argument = true;
        }
        // The cast expects each annotated field to have a class or interface type. A field whose
        // type is named Template is flagged regardless of its package.
        if (((DeclaredType) e.asType()).asElement().getSimpleName().toString().equalsIgnoreCase("Template")) {
            field.template = true;
        }
        return field;
    }

    private String convertToSimpleType(final TypeMirror mirror, final FieldDocumentation field, final String defaultValue) {
        StringBuilder name = new StringBuilder();
        // The visitor appends names to the shared StringBuilder passed as the second argument.
        // Only the value returned at the top level is checked; return values from nested calls are
        // discarded.
        Object result = mirror.accept(new TypeVisitor<Object, Object>() {
            @Override
            public Object visit(final TypeMirror t, final Object o) {
                return null;
            }

            @Override
            public Object visit(final TypeMirror t) {
                return null;
            }

            @Override
            public Object visitPrimitive(final PrimitiveType t, final Object o) {
                return null;
            }

            @Override
            public Object visitNull(final NullType t, final Object o) {
                return null;
            }

            @Override
            public Object visitArray(final ArrayType t, final Object o) {
                return null;
            }

            @Override
            public Object visitDeclared(final DeclaredType t, final Object o) {
                StringBuilder sb = (StringBuilder) o;
                // Template<X> is unwrapped to X's name, and null is returned, so no value marker
                // is set.
                if (t.asElement().getSimpleName().toString().equalsIgnoreCase("Template")) {
                    t.getTypeArguments().get(0).accept(this, sb);
                    return null;
                }
                // MapKey<X> is unwrapped and returns a non-null string, which the caller reads as
                // a value marker. This only has an effect when MapKey is the field's own type.
                if (t.asElement().getSimpleName().toString().equalsIgnoreCase("MapKey")) {
                    t.getTypeArguments().get(0).accept(this, sb);
                    return sb.toString();
                }
                sb.append(t.asElement().getSimpleName());
                // Type arguments are joined with commas and no spaces. For example,
                // Map<String,Integer> renders as "Map<String,Integer>". Arguments that are not
                // declared types, such as wildcards, type variables or arrays, append nothing, so
                // Map<String,?> renders as "Map<String,>".
                if (!t.getTypeArguments().isEmpty()) {
                    sb.append("<");
                    int i = 0;
                    for (TypeMirror typeMirror : t.getTypeArguments()) {
                        typeMirror.accept(this, sb);
                        if (i + 1 < t.getTypeArguments().size()) {
                            sb.append(",");
                        }
                        i++;
                    }
                    sb.append(">");
                }
                // For top-level and static nested types, the enclosing type is a NoType and
                // appends nothing. For an inner class, the outer class name is appended right
                // after, with no separator.
                t.getEnclosingType().accept(this, o);
                return null;
            }

            @Override
            public Object visitError(final ErrorType t, final Object o) {
                return null;
            }

            @Override
            public Object visitTypeVariable(final TypeVariable t, final Object o) {
                return null;
            }

            @Override
            public Object visitWildcard(final WildcardType t, final Object o) {
                return null;
            }

            @Override
            public Object visitExecutable(final ExecutableType t, final Object o) {
                return null;
            }

            @Override
            public Object visitNoType(final NoType t, final Object o) {
                return null;
            }

            @Override
            public Object visitUnknown(final TypeMirror t, final Object o) {
                return null;
            }

            @Override
            public Object visitUnion(final UnionType t, final Object o) {
                return null;
            }

            @Override
            public Object visitIntersection(final IntersectionType t, final Object o) {
                return null;
            }
        }, name);
        // Example: a field of type MapKey<Integer> with default "5" gets type "Integer@String" and
        // default "5 (value)". A null default becomes "null (value)".
        if (result != null) {
            field.defaultValue = defaultValue + " (value)";
            return name.toString() + "@String";
        } else {
            // Because this value is always assigned, the field's built-in default from its
            // initializer never reaches the output.
            field.defaultValue = defaultValue;
            return name.toString();
        }
    }

}
