import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Makes the AARs usable on a plain classpath: unzips their classes (target/aar/main into target/classes,
 * target/aar/test into target/test-classes), packages the manifest and the AARs' strings with aapt into
 * target/resources.ap_, and writes each AAR's R class with ids that aapt gave or, for the rest, unique ones.
 * Run as: java build/Aar.java target framework-res.apk
 */
public class Aar {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document strings = factory.newDocumentBuilder().newDocument();
        Element resources = strings.createElement("resources");
        strings.appendChild(resources);
        Set<String> names = new HashSet<>();
        // scope → package → lines of R.txt
        Map<String, Map<String, List<String>>> symbols = new TreeMap<>();
        for (String scope : new String[] {"main", "test"}) {
            Path out = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            Map<String, List<String>> packages = symbols.computeIfAbsent(scope, k -> new TreeMap<>());
            try (var aars = Files.list(target.resolve("aar").resolve(scope))) {
                for (Path aar : aars.toList()) {
                    try (ZipFile zip = new ZipFile(aar.toFile())) {
                        String pkg = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("AndroidManifest.xml")))
                            .getDocumentElement().getAttribute("package");
                        for (ZipEntry entry : zip.stream().toList()) {
                            String name = entry.getName();
                            if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                                unjar(zip.getInputStream(entry), out);
                            } else if (name.equals("R.txt")) {
                                packages.computeIfAbsent(pkg, k -> new ArrayList<>())
                                    .addAll(List.of(new String(zip.getInputStream(entry).readAllBytes()).split("\n")));
                            } else if (name.equals("res/values/values.xml")) {
                                NodeList list = factory.newDocumentBuilder().parse(zip.getInputStream(entry)).getElementsByTagName("string");
                                for (int i = 0; i < list.getLength(); i++) {
                                    Element string = (Element) strings.importNode(list.item(i), true);
                                    if (names.add(string.getAttribute("name"))) {
                                        string.setAttribute("formatted", "false");
                                        resources.appendChild(string);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Path values = Files.createDirectories(target.resolve("res/values"));
        TransformerFactory.newInstance().newTransformer()
            .transform(new DOMSource(strings), new StreamResult(values.resolve("strings.xml").toFile()));
        Path gen = Files.createDirectories(target.resolve("gen"));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
            "-S", target.resolve("res").toString(), "-I", args[1], "-F", target.resolve("resources.ap_").toString(),
            "-J", gen.toString(), "--output-text-symbols", gen.toString()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Map<String, String> ids = new LinkedHashMap<>();
        for (String line : Files.readAllLines(gen.resolve("R.txt"))) {
            String[] part = line.split(" ", 4);
            ids.put(part[1] + " " + part[2], part[3]);
        }
        int next = 0x7f800000;
        for (var scope : symbols.entrySet()) {
            List<String> sources = new ArrayList<>();
            for (var pkg : scope.getValue().entrySet()) {
                // type → field declarations; one field per (type, name) even when AARs share a package
                Map<String, Map<String, String>> types = new TreeMap<>();
                for (String line : pkg.getValue()) {
                    String[] part = line.trim().split(" ", 4);
                    if (part.length < 4) continue;
                    String value;
                    if (part[0].equals("int[]")) {
                        StringBuilder array = new StringBuilder("{");
                        for (int i = part[3].split(",").length; i > 0; i--) array.append(next++).append(i > 1 ? "," : "");
                        value = "new int[] " + array.append("}");
                    } else if (part[1].equals("styleable")) {
                        value = part[3];
                    } else {
                        String id = ids.get(part[1] + " " + part[2]);
                        value = id != null ? id : String.valueOf(next++);
                    }
                    types.computeIfAbsent(part[1], k -> new TreeMap<>())
                        .putIfAbsent(part[2], "public static " + part[0] + " " + part[2] + " = " + value + ";");
                }
                StringBuilder source = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
                types.forEach((type, fields) -> source.append("public static final class ").append(type).append(" {\n")
                    .append(String.join("\n", fields.values())).append("\n}\n"));
                Path file = target.resolve("gen-r").resolve(scope.getKey()).resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
                Files.createDirectories(file.getParent());
                Files.writeString(file, source.append("}\n"));
                sources.add(file.toString());
            }
            if (sources.isEmpty()) continue;
            sources.addAll(0, List.of("--release", "17", "-d", target.resolve(scope.getKey().equals("main") ? "classes" : "test-classes").toString()));
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])) != 0) {
                throw new IllegalStateException("R classes did not compile");
            }
        }
    }

    private static void unjar(InputStream jar, Path out) throws Exception {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path file = out.resolve(entry.getName());
            Files.createDirectories(file.getParent());
            Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
