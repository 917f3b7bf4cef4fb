/* Stand-in host (not the real wiki or tracker server): finds a plug-in's annotated components. */
package standin.host;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads (without loading) every class beside the plug-in's descriptor (same folder tree or jar) and keeps the
 * concrete ones marked {@code @Component}, {@code @Named} or with a spring-scanner component annotation.
 */
class PluginScanner {
    /**
     * Only these three marks count; the spring scanner's other component annotations, such as the
     * one for the wiki, are not looked for here.
     */
    private static final String[] MARKS = {"org.springframework.stereotype.Component", "javax.inject.Named",
            "com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent"};

    /**
     * Classes are found by reading class files at start-up, whereas the real host wires
     * spring-scanner plug-ins from an index written at build time.
     */
    static List<MetadataReader> scan(URL descriptor) throws IOException {
        SimpleMetadataReaderFactory factory = new SimpleMetadataReaderFactory(PluginScanner.class.getClassLoader());
        List<MetadataReader> found = new ArrayList<>();
        for (Resource r : classFiles(descriptor)) {
            MetadataReader reader = factory.getMetadataReader(r);
            AnnotationMetadata am = reader.getAnnotationMetadata();
            if (!am.isConcrete() || !am.isIndependent()) {
                continue;
            }
            for (String mark : MARKS) {
                if (am.hasAnnotation(mark) || am.hasMetaAnnotation(mark)) {
                    found.add(reader);
                    break;
                }
            }
        }
        return found;
    }

    private static List<Resource> classFiles(URL descriptor) throws IOException {
        List<Resource> list = new ArrayList<>();
        if ("jar".equals(descriptor.getProtocol())) {
            JarURLConnection conn = (JarURLConnection) descriptor.openConnection();
            String base = conn.getJarFileURL().toString();
            try (JarFile jar = new JarFile(new File(conn.getJarFileURL().getPath()))) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.endsWith(".class")) {
                        list.add(new UrlResource("jar:" + base + "!/" + name));
                    }
                }
            }
        } else {
            Path root;
            try {
                root = Paths.get(descriptor.toURI()).getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                list.addAll(files.filter(p -> p.toString().endsWith(".class"))
                        .map(FileSystemResource::new).collect(Collectors.toList()));
            }
        }
        return list;
    }
}
