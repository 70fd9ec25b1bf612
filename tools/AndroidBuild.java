/*
 * Prepares Android resources and library classes for Maven's JVM tests without the Android Gradle
 * plugin. main runs the steps in order. It unpacks the library AARs and rewrites their resources
 * only when the stamp's list of AAR names has changed, and it unpacks the test AARs on every run.
 * It then runs aapt and generates the library R classes only when the resource APK is older than
 * src/main/res or the manifest. Last, it writes Robolectric's config. The static fields tie the
 * steps together: base and target are set first in main, and frameworkAttrs is filled by
 * loadFrameworkAttrs before any rewrite reads it.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * Build helper run by Maven in process-sources (java tools/AndroidBuild.java BASEDIR).
 * Stands in for the Android Gradle plugin: unpacks the AARs that Maven copied into target/aars
 * (classes onto target/classes, test AARs onto target/test-classes), builds the resource APK with
 * Debian's aapt from src/main/res and the AARs' res (rewritten for aapt's API 29), gives each AAR
 * an R class with the final ids, and writes Robolectric's test_config.properties.
 */
public class AndroidBuild {
    /**
     * Used both as aapt's -I include and as the source of the attribute names that
     * loadFrameworkAttrs collects.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Set once at the start of main, and every helper resolves its paths against them.
     */
    static Path base, target;
    /**
     * Framework attribute names without the android: prefix. It is empty until loadFrameworkAttrs
     * runs, and rewriteFile and unknownAndroid read it.
     */
    static Set<String> frameworkAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        List<Path> aars = list(target.resolve("aars"));
        Path unpacked = target.resolve("aar-unpacked");
        Path stamp = unpacked.resolve(".stamp");
        // The key is the sorted AAR file names joined by newlines, so adding, removing or renaming
        // an AAR redoes the unpack and the rewrite.
        String key = aars.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining("\n"));
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(key)) {
            // Library classes go straight onto target/classes. The rewrite must follow the unpack
            // because it edits the unpacked res files in place.
            for (Path aar : aars) unpackAar(aar, unpacked.resolve(stem(aar)), classes);
            loadFrameworkAttrs();
            for (Path aar : aars) rewriteRes(unpacked.resolve(stem(aar)));
            // Written last, so a run that fails partway finds no matching stamp and starts over.
            Files.writeString(stamp, key);
        }
        // Test AARs have no stamp and are unpacked on every run. Their res is neither rewritten
        // nor passed to aapt.
        for (Path aar : list(target.resolve("test-aars"))) unpackAar(aar, target.resolve("test-aar-unpacked").resolve(stem(aar)), testClasses);
        Path apk = target.resolve("resources.ap_");
        // The APK is rebuilt when it is missing, or when any file under src/main/res, or the
        // manifest, is newer than it.
        if (!Files.exists(apk) || newest(base.resolve("src/main/res")) > Files.getLastModifiedTime(apk).toMillis()
                || Files.getLastModifiedTime(base.resolve("src/main/AndroidManifest.xml")).toMillis() > Files.getLastModifiedTime(apk).toMillis()) {
            runAapt(aars, unpacked, apk);
            // R classes are regenerated only together with the APK, since they read the R.txt that
            // this aapt run writes.
            libraryRClasses(aars, unpacked, classes);
        }
        // Robolectric looks for this file on the test classpath at com/android/tools; it is
        // rewritten on every run.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n" + "android_custom_package=com.norletro.ai\n");
    }

    /**
     * Sorting keeps both the stamp key and the order of aapt's -S directories the same from run to
     * run.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Drops the last four characters, the .aar that list guarantees, so core-1.0.aar gives
     * core-1.0.
     */
    static String stem(Path aar) {
        String n = aar.getFileName().toString();
        return n.substring(0, n.length() - 4);
    }

    /**
     * The latest modification time in milliseconds over the directory and everything beneath it,
     * or 0 when it does not exist.
     */
    static long newest(Path dir) throws IOException {
        if (!Files.exists(dir)) return 0;
        try (Stream<Path> s = Files.walk(dir)) {
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    /**
     * Extracts the whole AAR under out, then classes.jar and every jar in libs onto classes, so a
     * later jar overwrites same-named entries from an earlier one.
     */
    static void unpackAar(Path aar, Path out, Path classes) throws IOException {
        unzip(Files.newInputStream(aar), out);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
        jars.addAll(listJars(out.resolve("libs")));
        for (Path jar : jars) unzip(Files.newInputStream(jar), classes);
    }

    static List<Path> listJars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList());
        }
    }

    static void unzip(InputStream in, Path out) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path p = out.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves out, such as ../x, is skipped.
                if (!p.startsWith(out)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    // Parent directories are created because a zip need not list them before the
                    // files inside them.
                    Files.createDirectories(p.getParent());
                    Files.copy(zip, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void loadFrameworkAttrs() throws Exception {
        // stderr is merged into stdout, so the one stream read below takes all output and neither
        // pipe can fill up and stall aapt.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Pattern attr = Pattern.compile("android:attr/([A-Za-z0-9_]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = attr.matcher(line);
                // Only "spec resource" lines declare resources, and the name after android:attr/
                // is stored without its prefix.
                if (line.contains("spec resource") && m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        p.waitFor();
    }

    // aapt 1 (API 29) rejects parts of newer library resources; this rewrites a copy so that it takes them.
    static void rewriteRes(Path aarDir) throws Exception {
        Path res = aarDir.resolve("res");
        if (!Files.isDirectory(res)) return;
        Pattern newApi = Pattern.compile(".*-v(\\d+)$");
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) {
            dirs = s.collect(Collectors.toList());
        }
        for (Path d : dirs) {
            Matcher m = newApi.matcher(d.getFileName().toString());
            // Directories whose -vN qualifier is above 29, such as values-v31, are deleted with
            // their contents, while values-v29 and lower stay.
            if (m.matches() && Integer.parseInt(m.group(1)) > 29) deleteTree(d);
        }
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // The first pass gathers every <macro> in the values directories by name. The second pass
        // removes them and replaces their uses as text, so a macro defined in one file can be used
        // in any other.
        Map<String, String> macros = new HashMap<>();
        for (Path f : xmls) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Document doc = parse(f);
            for (Element e : children(doc.getDocumentElement())) {
                if (e.getTagName().equals("macro")) macros.put(e.getAttribute("name"), e.getTextContent().trim());
            }
        }
        for (Path f : xmls) {
            Document doc = parse(f);
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) rewriteValues(doc);
            else rewriteFile(doc.getDocumentElement(), f.getParent().getFileName().toString().startsWith("layout"));
            String text = write(doc);
            // Plain text replacement over the serialised XML: "@macro/" plus the name becomes the
            // macro's trimmed body.
            for (Map.Entry<String, String> m : macros.entrySet()) text = text.replace("@macro/" + m.getKey(), m.getValue());
            Files.writeString(f, text);
        }
    }

    static void rewriteValues(Document doc) {
        Element root = doc.getDocumentElement();
        // children returns a separate list of the element children, so removing or replacing nodes
        // during the loop does not skip any.
        for (Element e : children(root)) {
            String tag = e.getTagName();
            if (tag.equals("macro")) {
                root.removeChild(e);
            } else if (tag.equals("id")) {
                Element item = doc.createElement("item");
                item.setAttribute("type", "id");
                item.setAttribute("name", e.getAttribute("name"));
                root.replaceChild(item, e);
            } else if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) {
                Element item = doc.createElement("item");
                item.setAttribute("type", "dimen");
                item.setAttribute("format", "fraction");
                item.setAttribute("name", e.getAttribute("name"));
                item.setTextContent(e.getTextContent());
                root.replaceChild(item, e);
            } else if (tag.equals("style")) {
                for (Element item : children(e)) {
                    if (unknownAndroid(item.getAttribute("name"))) e.removeChild(item);
                }
            } else if (tag.equals("declare-styleable")) {
                Set<String> seen = new HashSet<>();
                for (Element attr : children(e)) {
                    String name = attr.getAttribute("name");
                    // Drops attrs unknown to the framework, and keeps only the first entry when a
                    // name repeats within one styleable.
                    if (unknownAndroid(name) || !seen.add(name)) {
                        e.removeChild(attr);
                    } else if (name.startsWith("android:")) {
                        // Known android: attrs stay in the styleable only as bare references, with
                        // no format.
                        attr.removeAttribute("format");
                    }
                }
            }
        }
    }

    static void rewriteFile(Element e, boolean layout) {
        NamedNodeMap attrs = e.getAttributes();
        // Counts down because removing an attribute shifts the later indices of the live
        // NamedNodeMap.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !frameworkAttrs.contains(a.getLocalName())) {
                e.removeAttributeNode(a);
            } else if (layout && a.getValue().startsWith("@id/")) {
                a.setValue("@+id/" + a.getValue().substring(4));
            }
        }
        for (Element c : children(e)) rewriteFile(c, layout);
    }

    static boolean unknownAndroid(String name) {
        // Takes the full name, so android:foo checks foo. A name without the prefix is never
        // unknown.
        return name.startsWith("android:") && !frameworkAttrs.contains(name.substring(8));
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) out.add((Element) n);
        }
        return out;
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory f2 = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI and getLocalName in rewriteFile would
        // return null.
        f2.setNamespaceAware(true);
        return f2.newDocumentBuilder().parse(f.toFile());
    }

    static String write(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    static void deleteTree(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) {
            // The reverse order puts children before their parent, so each directory is empty when
            // it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /**
     * Packages the manifest and src/main/res, with each AAR's rewritten res as a further -S
     * directory. --auto-add-overlay lets those directories add new resources. The symbols land in
     * target/aapt as R.txt and R.java.
     */
    static void runAapt(List<Path> aars, Path unpacked, Path apk) throws Exception {
        Path rDir = Files.createDirectories(target.resolve("aapt"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK, "-F", apk.toString(),
                "--output-text-symbols", rDir.toString(), "-J", rDir.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path aar : aars) {
            Path res = unpacked.resolve(stem(aar)).resolve("res");
            if (Files.isDirectory(res)) {
                cmd.add("-S");
                cmd.add(res.toString());
            }
        }
        // inheritIO shows aapt's output in the Maven log, and a non-zero exit stops the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    // Each AAR's R class holds the symbols of its own R.txt, with the ids of the final table.
    static void libraryRClasses(List<Path> aars, Path unpacked, Path classes) throws Exception {
        Map<String, String> ids = new HashMap<>();
        // Lines read "<java type> <res type> <name> <value>", so "int string app_name 0x7f0f0001"
        // is keyed "string app_name". The limit of 4 keeps an int[] value such as "{ 0x7f040001,
        // 0x7f040002 }" whole.
        for (String line : Files.readAllLines(target.resolve("aapt/R.txt"))) {
            String[] parts = line.split(" ", 4);
            ids.put(parts[1] + " " + parts[2], parts[3]);
        }
        Path src = target.resolve("library-r");
        // Generated sources from the last run are removed, so a package that no longer has an
        // R.txt leaves no R.java behind.
        if (Files.exists(src)) deleteTree(src);
        List<File> files = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        // Ids for symbols the final table lacks count up from 0x7e000000, below the 0x7f range
        // aapt gives app resources.
        int[] placeholder = {0x7e000000};
        for (Path aar : aars) {
            Path dir = unpacked.resolve(stem(aar));
            Path rTxt = dir.resolve("R.txt");
            if (!Files.exists(rTxt) || Files.size(rTxt) == 0) continue;
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // Only the first package="..." in the AAR manifest is used. An AAR whose package
            // already has an R class is skipped, so no R.java is written twice.
            if (!pm.find() || !packages.add(pm.group(1))) continue;
            String pkg = pm.group(1);
            // TreeMap orders the nested classes by resource type name, so the output is the same
            // on every run.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(rTxt)) {
                String[] parts = line.split(" ", 4);
                if (parts.length < 4) continue;
                String value = ids.get(parts[1] + " " + parts[2]);
                // For a symbol missing from the final table, an array keeps its length with
                // zeroes, so "{ 0x7f01, 0x7f02 }" becomes "{ 0, 0 }". A styleable index keeps the
                // library's number, and any other id gets the next placeholder.
                if (value == null) {
                    value = parts[0].equals("int[]") ? parts[3].replaceAll("0x[0-9a-fA-F]+", "0")
                            : parts[1].equals("styleable") ? parts[3] : String.format("0x%08x", placeholder[0]++);
                }
                types.computeIfAbsent(parts[1], k -> new StringBuilder())
                        .append("    public static ").append(parts[0]).append(' ').append(parts[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            java.append("}\n");
            Path file = Files.createDirectories(src.resolve(pkg.replace('.', '/'))).resolve("R.java");
            Files.writeString(file, java);
            files.add(file.toFile());
        }
        // All the generated R.java files are compiled in one javac call straight into
        // target/classes with --release 17.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "--release", "17"), null,
                    fm.getJavaFileObjectsFromFiles(files)).call();
            if (!ok) throw new IllegalStateException("library R classes failed to compile");
        }
    }
}
