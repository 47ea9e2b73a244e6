/*
 * Runs at compile time as an annotation processor that writes one companion Java source for each
 * element marked with NodePlugin. init must run before process, because it caches the Filer,
 * Messager and element helpers in fields. process hands each annotated element to
 * generateMetadataSource. That method skips packages containing "core.node", reads the
 * annotation's version value and prints a class extending AbstractMetadata. The generated class
 * holds the node's name and version and builds a new node instance by reflection.
 */
package link.server1.scraper.annotations.versioning;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import link.server1.scraper.annotations.NodePlugin;

@SupportedAnnotationTypes("link.server1.scraper.annotations.NodePlugin")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class MetadataProcessor extends AbstractProcessor {

    private Types typeUtils;
    private Elements elementUtils;
    private Messager messager;
    private Filer filer;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        typeUtils = processingEnv.getTypeUtils();
        elementUtils = processingEnv.getElementUtils();
        filer = processingEnv.getFiler();
        messager = processingEnv.getMessager();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // A round with no NodePlugin elements passes an empty set, so there is nothing to
        // generate.
        if (annotations.isEmpty()) {
            return false;
        }
        // NodePlugin is the only supported annotation type, so the first entry of a non-empty set
        // is that type.
        TypeElement firstElement = annotations.iterator().next();
        Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(firstElement);

        for (Element element : elements) {
            try {
                generateMetadataSource(element);
            } catch (IOException ex) {
                messager.printMessage(Diagnostic.Kind.ERROR, "Could not generate metadata for node: " + element);
            }
        }

        // The annotation is left unclaimed.
        return false;
    }

    private void generateMetadataSource(Element element) throws IOException {
        PackageElement pkg = elementUtils.getPackageOf(element);
        // Nodes in core packages get no generated metadata.
        if (pkg.getQualifiedName().toString().contains("core.node")) {
            return;
        }
        String packageName = pkg.getQualifiedName().toString();
        // For element Foo in package a.b this gives a.b.Foo. The lines below derive
        // a.b.FooMetadata, and the written source is impl.a.b.FooMetadata, which matches the
        // package declaration impl.a.b.
        String className = pkg.getQualifiedName() + "." + element.getSimpleName().toString();
        String simpleClassName = element.getSimpleName().toString();
        String metaClassName = className + "Metadata";
        String simpleMetaClassName = simpleClassName + "Metadata";

        String version = element.getAnnotation(NodePlugin.class).value();
        System.out.println("Generating metadata for " + pkg.getQualifiedName() + "." + element.getSimpleName().toString() + "[" + version + "]");
        JavaFileObject file = filer.createSourceFile("impl." + metaClassName);

        try (PrintWriter out = new PrintWriter(file.openOutputStream())) {
            out.print("package ");
            out.print("impl." + packageName);
            out.println(";");
            out.println();
            out.print("import ");
            out.print("link.server1.scraper.core.AbstractMetadata");
            out.println(";");
            out.println();
            out.print("import ");
            out.print("link.server1.scraper.core.Node");
            out.println(";");
            out.println();
            out.print("import ");
            out.print("java.lang.reflect.InvocationTargetException");
            out.println(";");
            out.println();
            out.print("import ");
            out.print(className);
            out.println(";");
            out.println();

            out.print("public class ");
            out.print(simpleMetaClassName);
            out.println(" extends AbstractMetadata {");
            out.println();
            // The simple class name and the annotation value are written verbatim inside string
            // literals of the generated class.
            out.print("    public static final String name = \"" + simpleClassName + "\"");
            out.println(";");
            out.println();
            out.print("    public static final String version = \"" + version + "\"");
            out.println(";");
            out.println();

            // Nodes from legacy packages pass an extra "true" flag to the metadata constructor.
            String deprecated = packageName.startsWith("legacy.") ? ", true" : "";

            out.print("    public ");
            out.print(simpleMetaClassName);
            out.println("() {");
            // For a package such as legacy.x this emits super(name, version, true); for any other
            // package it emits super(name, version);.
            out.println("        super(name, version" + deprecated + ");");
            out.println("    }");
            out.println();

            out.print("   @Override public Node getNode");
            out.println("() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {");
            // The generated getNode calls the node class's no-argument constructor by reflection,
            // so each annotated class needs one. The throws clause lists the checked exceptions
            // that call can raise, and the import written earlier lets the simple name resolve
            // from the impl package.
            out.println("        return " + simpleClassName + ".class.getDeclaredConstructor().newInstance();");
            out.println("    }");
            out.println();

            out.println("}");
        }
    }
}
