import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build helper: unpacks the AARs (classes onto the class path, res/ into a work folder), rewrites
 * their res so that Debian's aapt 10 links them, makes R for the app and each library package, and
 * links the resource apk that Robolectric reads.
 * Arguments: android work dir, classes dir, test classes dir, app res dir, manifest, framework-res.apk.
 */
public class AarResources {
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(-|$)");
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>");
    static final Pattern ATTR = Pattern.compile("(?s)<attr [^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)");

    public static void main(String[] args) throws Exception {
        Path work = Paths.get(args[0]), classes = Paths.get(args[1]), testClasses = Paths.get(args[2]);
        Path res = work.resolve("res"), gen = work.resolve("gen");
        deleteTree(res);
        deleteTree(gen);
        Set<String> packages = new LinkedHashSet<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : list(work.resolve("aars"))) {
            String name = aar.getFileName().toString().replace(".aar", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        unjar(zip.getInputStream(entry), classes);
                    } else if (path.startsWith("res/")) {
                        Path out = res.resolve(name).resolve(path.substring(4));
                        Files.createDirectories(out.getParent());
                        Files.copy(zip.getInputStream(entry), out, StandardCopyOption.REPLACE_EXISTING);
                    } else if (path.equals("AndroidManifest.xml") && zip.getEntry("R.txt") != null && zip.getEntry("R.txt").getSize() > 0) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(entry)));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            if (Files.isDirectory(res.resolve(name))) resDirs.add(res.resolve(name));
        }
        for (Path aar : list(work.resolve("test-aars"))) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry jar = zip.getEntry("classes.jar");
                if (jar != null) unjar(zip.getInputStream(jar), testClasses);
            }
        }
        for (Path dir : resDirs) fixResources(dir);

        Files.createDirectories(gen);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", gen.toString(), "-M", args[4], "-S", args[3]));
        for (Path dir : resDirs) { aapt.add("-S"); aapt.add(dir.toString()); }
        aapt.addAll(List.of("-I", args[5], "--extra-packages", String.join(":", packages),
                "-F", work.resolve("app.ap_").toString()));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // androidx.core reads R.styleable.X_android_lStar, which was dropped for aapt 10
        List<String> sources = new ArrayList<>();
        try (Stream<Path> files = Files.walk(gen)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                String text = read(Files.newInputStream(file));
                text = text.replaceAll("(?m)^(\\s*public static final int (\\w+)_lStar = (\\d+);)$",
                        "$1\n        public static final int $2_android_lStar = $3;");
                Files.writeString(file, text);
                sources.add(file.toString());
            }
        }
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn", "-encoding", "UTF-8"));
        javac.addAll(sources);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac failed on R");
    }

    static void fixResources(Path dir) throws IOException {
        Map<String, String> macros = new HashMap<>();
        for (Path folder : list(dir)) {
            Matcher v = VERSION.matcher(folder.getFileName().toString());
            if (v.find() && Integer.parseInt(v.group(1)) > 29) deleteTree(folder);
        }
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) { walk.filter(f -> f.toString().endsWith(".xml")).forEach(files::add); }
        for (Path file : files) {
            Matcher m = MACRO.matcher(read(Files.newInputStream(file)));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path file : files) {
            String text = read(Files.newInputStream(file)), before = text;
            boolean values = file.getParent().getFileName().toString().startsWith("values");
            text = MACRO.matcher(text).replaceAll("");
            for (int i = 0; i < 5 && text.contains("@macro/"); i++)
                for (Map.Entry<String, String> e : macros.entrySet())
                    text = text.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                            .replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
            if (values) {
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                text = text.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                text = text.replaceAll("(<attr [^>]*name=\"android:[^\"]+\"[^>]*?)\\s+format=\"[^\"]*\"", "$1");
                text = text.replaceAll("(<attr )format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "$1$2");
                text = dropRepeatedAttrs(text);
            } else {
                text = text.replace("\"@id/", "\"@+id/");
            }
            if (!text.equals(before)) Files.writeString(file, text);
        }
    }

    static String dropRepeatedAttrs(String text) {
        Matcher block = STYLEABLE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (block.find()) {
            Set<String> seen = new HashSet<>();
            Matcher attr = ATTR.matcher(block.group());
            StringBuilder fixed = new StringBuilder();
            while (attr.find()) attr.appendReplacement(fixed, seen.add(attr.group(1)) ? Matcher.quoteReplacement(attr.group()) : "");
            attr.appendTail(fixed);
            block.appendReplacement(out, Matcher.quoteReplacement(fixed.toString()));
        }
        block.appendTail(out);
        return out.toString();
    }

    static void unjar(InputStream in, Path target) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path out = target.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().toList(); }
    }

    static String read(InputStream in) throws IOException {
        try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk.sorted(java.util.Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
