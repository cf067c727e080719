// Build step run by exec-maven-plugin before the compilers: puts the AARs' classes on the
// classpath, builds the R classes with Debian's aapt, and writes Robolectric's test config.
// Usage: java tools/Prep.java BUILD_DIR FRAMEWORK_RES_APK EXTRA_PACKAGES
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class Prep {
    static final String APP_PACKAGE = "com.bravonex.app";
    static Path build;

    public static void main(String[] args) throws Exception {
        build = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        // Colon-separated package names. aapt writes an R class for each of these itself, so step
        // 3 marks them done and builds no R for them from an AAR's R.txt.
        String extraPackages = args[2];
        Path classes = Files.createDirectories(build.resolve("classes"));
        Path testClasses = Files.createDirectories(build.resolve("test-classes"));
        List<String> mainAars = readList(build.resolve("aars-main.txt"));
        List<String> testAars = readList(build.resolve("aars-test.txt"));
        // A test AAR that is also a main AAR is extracted only once, into classes, so test-classes
        // receives only the test-only jars.
        testAars.removeAll(mainAars);

        // 1. AAR classes, once for each set of AARs.
        String aarKey = String.join("\n", mainAars) + "\n--\n" + String.join("\n", testAars);
        Path aarStamp = build.resolve("prep-aars.stamp");
        // The stamp holds the exact text of both AAR lists from the last extraction, so any change
        // in either list, even in order, re-extracts everything; for example, adding one test AAR
        // changes the text after "--" and the main AARs are unpacked again too.
        boolean aarsDone = Files.exists(aarStamp) && Files.readString(aarStamp).equals(aarKey);
        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> libRTxt = new LinkedHashMap<>();
        // Runs even when the AARs are already extracted, because resDirs and libRTxt are rebuilt
        // from the aar directories on every run.
        for (String aar : mainAars) {
            Path dir = build.resolve("aar").resolve(Paths.get(aar).getFileName().toString().replace(".aar", ""));
            if (!aarsDone) {
                // Cleared first so that files from a former extraction of this AAR do not remain
                // in the res directory handed to aapt.
                deleteTree(dir);
                extractAar(Paths.get(aar), dir, classes);
            }
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            // A library gets its own R only when its AAR carried both R.txt and a manifest
            // package. The map is keyed by package, so a later AAR with the same package replaces
            // the path but keeps the first one's position in the LinkedHashMap.
            if (Files.exists(dir.resolve("R.txt")) && Files.exists(dir.resolve("package"))) {
                libRTxt.put(Files.readString(dir.resolve("package")).trim(), dir.resolve("R.txt"));
            }
        }
        if (!aarsDone) {
            // Test AARs pass null for resDir, so only their jars are unpacked, into test-classes;
            // no resources, R.txt or package file are taken from them.
            for (String aar : testAars) extractAar(Paths.get(aar), null, testClasses);
            // Written only after every extraction has finished, so an exception midway leaves the
            // old stamp or none, and the next run extracts again.
            Files.writeString(aarStamp, aarKey);
        }

        // 2. Resources: one aapt run over the app's res and every AAR's res.
        Path manifest = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
        Path gen = build.resolve("generated-r");
        // Rebuilt on every run, so only R sources written by this run's aapt call and
        // writeLibraryR get compiled in step 4.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbols = Files.createDirectories(build.resolve("r-symbols"));
        // -J with -m writes R.java under package directories in generated-r. -F produces
        // resources.ap_, which step 5 hands to Robolectric, and --output-text-symbols writes the
        // merged R.txt that steps 3 and 4 read.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", frameworkRes, "-J", gen.toString(),
                "-F", build.resolve("resources.ap_").toString(), "--output-text-symbols", symbols.toString(),
                "--extra-packages", extraPackages));
        if (Files.isDirectory(Paths.get("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(Paths.get("src/main/assets").toAbsolutePath().toString());
        }
        // The app's res is listed before every AAR's res; --auto-add-overlay lets the later
        // directories add resources that the app's res does not define.
        cmd.add("-S");
        cmd.add(Paths.get("src/main/res").toAbsolutePath().toString());
        for (Path r : resDirs) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts aapt's own messages in the build log. Any non-zero exit stops the build
        // here, before R sources are written or compiled.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // 3. Each library's R, from its R.txt with the merged ids.
        Map<String, String> merged = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // R.txt lines read like "int string app_name 0x7f0e0001" or "int[] styleable Foo {
            // 0x7f040001, 0x7f040002 }". The limit of 4 keeps an array value with its spaces whole
            // in f[3], and the key is kind/name, e.g. string/app_name.
            String[] f = line.split(" ", 4);
            if (f.length == 4) merged.put(f[1] + "/" + f[2], line);
        }
        // Packages whose R aapt already wrote (the extra packages and the app) start as done, so
        // done.add returns false for them and writeLibraryR is skipped.
        Set<String> done = new HashSet<>(Arrays.asList(extraPackages.split(":")));
        done.add(APP_PACKAGE);
        for (Map.Entry<String, Path> e : libRTxt.entrySet()) {
            if (done.add(e.getKey())) writeLibraryR(e.getKey(), e.getValue(), merged, gen);
        }

        // 4. Compile the R classes once, unless the merged symbols are the same as last time.
        String rKey = hash(Files.readAllBytes(symbols.resolve("R.txt"))) + String.join(",", new TreeSet<>(done));
        Path rStamp = build.resolve("prep-r.stamp");
        // Recompiles when the SHA-256 of the merged symbols or the set of packages changed, or
        // when the app's R.class is missing, e.g. after classes was emptied. The TreeSet sorts the
        // packages, so their order does not change the key.
        if (!Files.exists(rStamp) || !Files.readString(rStamp).equals(rKey)
                || !Files.exists(classes.resolve("com/bravonex/app/R.class"))) {
            List<File> sources;
            try (Stream<Path> s = Files.walk(gen)) {
                // Picks up the R.java files aapt wrote for the app and the extra packages together
                // with those from writeLibraryR.
                sources = s.filter(x -> x.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
            }
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
                // -d puts the R classes into classes next to the AAR classes; -implicit:none
                // writes class files only for these sources and not for other sources that get
                // read while compiling them.
                boolean ok = javac.getTask(null, fm, null, List.of("-nowarn", "--release", "17", "-d", classes.toString(),
                        "-implicit:none"), null, fm.getJavaFileObjectsFromFiles(sources)).call();
                if (!ok) throw new IllegalStateException("R classes did not compile");
            }
            // Written only after a successful compile, so a failed compile is attempted again on
            // the next run.
            Files.writeString(rStamp, rKey);
        }

        // 5. Robolectric's test config.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        // Robolectric reads com/android/tools/test_config.properties from the test classpath. It
        // points at the app manifest, the resources.ap_ from step 2 and the app's R package.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + build.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<String> readList(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        // Entries are split on the platform path separator (':' on Unix), trimmed, and blanks are
        // dropped. A missing file gives an empty list, so nothing is extracted for it.
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    /** Unzips an AAR's jars into classes; with resDir, also its res (rewritten for aapt1), R.txt and package. */
    static void extractAar(Path aar, Path resDir, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/ unpack into the same classes directory,
                // where a later class file of the same name replaces an earlier one.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unzipJar(in, classes);
                    }
                } else if (resDir != null && name.startsWith("res/")) {
                    Path out = resDir.resolve(name);
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML resources go through fixResource; images and other binaries are
                    // copied byte for byte.
                    if (name.endsWith(".xml")) data = fixResource(name, new String(data, StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8);
                    Files.write(out, data);
                } else if (resDir != null && name.equals("R.txt")) {
                    Files.createDirectories(resDir);
                    Files.write(resDir.resolve("R.txt"), zip.getInputStream(e).readAllBytes());
                } else if (resDir != null && name.equals("AndroidManifest.xml")) {
                    String text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    // The first package attribute in the manifest names the library's R package. A
                    // manifest without one leaves no package file, so step 1 adds no R.txt entry
                    // for that AAR.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                    if (m.find()) {
                        Files.createDirectories(resDir);
                        Files.writeString(resDir.resolve("package"), m.group(1));
                    }
                }
            }
        }
    }

    static void unzipJar(InputStream in, Path classes) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Skips directories, the jar manifest, signature files, module-info and any class
            // whose path has a .java source under stubs/, so the stub is compiled in its place;
            // for example, pl/droidsonroids/gif/GifInfoHandle.class is skipped because
            // stubs/pl/droidsonroids/gif/GifInfoHandle.java exists.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                    || n.endsWith("module-info.class") || Files.exists(Paths.get("stubs", n.replace(".class", ".java")))) continue;
            // After normalizing, an entry name containing ../ that would land outside classes
            // fails the startsWith check and is skipped.
            Path out = classes.resolve(n).normalize();
            if (!out.startsWith(classes)) continue;
            Files.createDirectories(out.getParent());
            // Files.copy reads only the current entry from the ZipInputStream. REPLACE_EXISTING
            // lets a later jar's class overwrite an earlier one.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The three aapt2-isms that the old aapt rejects. */
    static String fixResource(String name, String text) {
        if (name.startsWith("res/values")) {
            // In values files, both <id name="x"/> and the empty <id name="x"></id> become <item
            // type="id" name="x"/>.
            text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            Matcher m = Pattern.compile("<declare-styleable[\\s\\S]*?</declare-styleable>").matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // Inside each declare-styleable, the format attribute is dropped from an android:
                // attr, whether it comes after the name or before it; for example, <attr
                // name="android:text" format="string"/> becomes <attr name="android:text"/>.
                String block = m.group().replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                // quoteReplacement keeps any $ or \ in the block from being read as group
                // references by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(block));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        // Every other XML file, such as layouts and drawables, gets each "@id/ reference turned
        // into "@+id/, so aapt creates the id instead of requiring it to be declared elsewhere.
        // Values files return above and never reach this line.
        return text.replace("\"@id/", "\"@+id/");
    }

    /**
     * Each symbol of the library takes its type and value from the merged table by kind/name, so
     * the library R holds the final ids from step 2, and symbols absent from the merged R.txt are
     * dropped. For example, "int id title 0x7f080001" in the library and "int id title 0x7f0a0033"
     * in the merged table give public static final int title = 0x7f0a0033; in class id. The
     * TreeMap orders the nested classes by name.
     */
    static void writeLibraryR(String pkg, Path rTxt, Map<String, String> merged, Path gen) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String m = merged.get(f[1] + "/" + f[2]);
            if (m == null) continue;
            String[] mf = m.split(" ", 4);
            types.computeIfAbsent(f[1], k -> new StringBuilder()).append("        public static final ")
                    .append(mf[0]).append(' ').append(f[2]).append(" = ")
                    .append(mf[0].equals("int[]") ? "{ " + mf[3].replaceAll("^\\{\\s*|\\s*\\}$", "") + " }" : mf[3])
                    .append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
        }
        src.append("}\n");
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }

    static String hash(byte[] data) throws Exception {
        // Gives lowercase hex of the SHA-256 digest, 64 characters. %02x keeps leading zeros, so
        // the byte 0x0a becomes "0a".
        byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order of the walked paths puts every child before its parent directory, so
            // each directory is already empty when it is deleted. A directory that does not exist
            // is left as is.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
