import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Resource step of the Maven build (run by exec-maven-plugin with the JDK's single-file launcher).
 *
 * Args: basedir buildDir aapt frameworkRes
 *  1. unzips target/aar-files/NN-name.aar (NN = resource priority, lower wins) into target/aar/name
 *     and rewrites aapt2-only resource syntax so Debian's aapt (v1) accepts it;
 *  2. builds build/framework-stub (post-API-29 framework attrs/colours, real ids) with aapt -x;
 *  3. runs aapt package on src/main/res + every AAR res folder -> target/aapt/resources.ap_ and R.txt;
 *  4. checks every committed R.java under src/main/java against R.txt (fails on any defined
 *     resource whose id differs);
 *  5. writes R.java for every other AAR package (symbols from that AAR's R.txt, ids from the table)
 *     into target/generated-sources/android-r;
 *  6. unpacks AAR classes.jar (and libs/*.jar) into target/classes, and the test AARs
 *     (target/aar-test-files) into target/test-classes.
 */
public class AndroidResources {
  static Path base, build;

  public static void main(String[] a) throws Exception {
    base = Paths.get(a[0]).toAbsolutePath();
    build = Paths.get(a[1]).toAbsolutePath();
    String aapt = a[2];
    String framework = a[3];
    long t0 = System.currentTimeMillis();

    List<Path> aars = list(build.resolve("aar-files"), ".aar");
    Path aarDir = build.resolve("aar");
    deleteTree(aarDir);
    List<Path> libDirs = new ArrayList<>();
    for (Path f : aars) {
      String name = f.getFileName().toString().replaceFirst("^\\d+-", "").replace(".aar", "");
      Path d = aarDir.resolve(name);
      unzip(f, d);
      libDirs.add(d);
    }
    Map<String, String> macros = new HashMap<>();
    for (Path d : libDirs) collectMacros(d.resolve("res"), macros);
    int changed = 0;
    for (Path d : libDirs) changed += fixResources(d.resolve("res"), macros);
    System.out.println("[android-res] " + aars.size() + " AARs unpacked, " + macros.size()
        + " macros expanded, " + changed + " resource files rewritten for aapt v1");

    Path out = build.resolve("aapt");
    Files.createDirectories(out.resolve("r-unused"));
    Path stub = out.resolve("framework-stub.apk");
    run(List.of(aapt, "package", "-f", "-x", "-M",
        base.resolve("build/framework-stub/AndroidManifest.xml").toString(),
        "-S", base.resolve("build/framework-stub/res").toString(), "-F", stub.toString()));

    // API 29's framework has no foregroundServiceType="specialUse" (API 34); aapt gets a copy without
    // it. Robolectric reads src/main/AndroidManifest.xml itself (test_config.properties).
    Path manifest = out.resolve("AndroidManifest.xml");
    Files.writeString(manifest, read(base.resolve("src/main/AndroidManifest.xml"))
        .replaceAll("\\s+android:foregroundServiceType=\"[^\"]*\"", ""));
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", manifest.toString(),
        "-S", base.resolve("src/main/res").toString()));
    for (Path d : libDirs) {
      if (Files.isDirectory(d.resolve("res"))) {
        cmd.add("-S");
        cmd.add(d.resolve("res").toString());
      }
    }
    cmd.addAll(List.of("-I", stub.toString(), "-I", framework,
        "-J", out.resolve("r-unused").toString(), "--output-text-symbols", out.toString(),
        "-F", out.resolve("resources.ap_").toString()));
    run(cmd);

    Map<String, String> table = readRTxt(out.resolve("R.txt"));
    checkCommittedR(table);
    Path gen = build.resolve("generated-sources/android-r");
    deleteTree(gen);
    int rCount = 0;
    for (Path d : libDirs) {
      String pkg = manifestPackage(d.resolve("AndroidManifest.xml"));
      Path committed = base.resolve("src/main/java").resolve(pkg.replace('.', '/')).resolve("R.java");
      if (Files.exists(committed) || !Files.exists(d.resolve("R.txt"))) continue;
      if (writeLibraryR(pkg, d.resolve("R.txt"), table, gen)) rCount++;
    }
    System.out.println("[android-res] generated " + rCount + " library R classes");

    int n = extractClasses(libDirs, build.resolve("classes"));
    List<Path> testDirs = new ArrayList<>();
    for (Path f : list(build.resolve("aar-test-files"), ".aar")) {
      Path d = build.resolve("aar-test").resolve(f.getFileName().toString().replace(".aar", ""));
      unzip(f, d);
      testDirs.add(d);
    }
    int nt = extractClasses(testDirs, build.resolve("test-classes"));
    System.out.println("[android-res] " + n + " AAR class files -> target/classes, " + nt + " test AAR class files -> target/test-classes");
    System.out.println("[android-res] done in " + (System.currentTimeMillis() - t0) + " ms");
  }

  // ---- aapt v1 compatibility rewrites -------------------------------------------------------

  static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");

  static void collectMacros(Path res, Map<String, String> macros) throws IOException {
    for (Path f : xmlFiles(res)) {
      if (!f.getParent().getFileName().toString().startsWith("values")) continue;
      Matcher m = MACRO.matcher(read(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
  }

  static int fixResources(Path res, Map<String, String> macros) throws IOException {
    int n = 0;
    for (Path f : xmlFiles(res)) {
      String dir = f.getParent().getFileName().toString();
      String t = read(f), o = t;
      if (dir.startsWith("values")) {
        t = MACRO.matcher(t).replaceAll("");                                   // aapt2-only <macro>
        t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>"); // <id/>
        // redefining a framework attr's format inside declare-styleable is an error in aapt v1
        t = t.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
        // aapt v1 only takes fractions in <item type="dimen">
        t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
      }
      if (dir.startsWith("layout")) {
        t = t.replace("=\"@id/", "=\"@+id/");                               // forward @id references
      }
      for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
          String v = macros.get(m.group(1));
          if (v == null) throw new IllegalStateException("unknown macro " + m.group() + " in " + f);
          m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        t = sb.toString();
      }
      if (!t.equals(o)) {
        Files.writeString(f, t, StandardCharsets.UTF_8);
        n++;
      }
    }
    return n;
  }

  // ---- R classes ------------------------------------------------------------------------------

  /** key "type name" -> value text as in R.txt ("0x7f..." or "{ ... }" or index). */
  static Map<String, String> readRTxt(Path p) throws IOException {
    Map<String, String> m = new LinkedHashMap<>();
    for (String l : Files.readAllLines(p)) {
      String[] s = l.split(" ", 4);
      if (s.length == 4) m.put(s[1] + " " + s[2], s[3]);
    }
    return m;
  }

  static void checkCommittedR(Map<String, String> table) throws IOException {
    Pattern cls = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n\\s*\\}", Pattern.DOTALL);
    Pattern fld = Pattern.compile("public static int (\\w+) = (-?\\d+);");
    List<String> bad = new ArrayList<>();
    int checked = 0;
    try (Stream<Path> s = Files.walk(base.resolve("src/main/java"))) {
      for (Path f : s.filter(x -> x.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
        Matcher c = cls.matcher(read(f));
        while (c.find()) {
          if (c.group(1).equals("styleable")) continue;
          Matcher m = fld.matcher(c.group(2));
          while (m.find()) {
            checked++;
            String want = String.format("0x%08x", Integer.parseInt(m.group(2)));
            String got = table.get(c.group(1) + " " + m.group(1));
            // A committed name that no resource defines is left out of the table; R keeps its id.
            if (got != null && !want.equals(got)) bad.add(f + ": " + c.group(1) + "." + m.group(1) + " committed " + want + " table " + got);
          }
        }
      }
    }
    if (!bad.isEmpty()) throw new IllegalStateException("committed R ids differ from the table:\n" + String.join("\n", bad));
    System.out.println("[android-res] " + checked + " committed R ids match the compiled table");
  }

  static boolean writeLibraryR(String pkg, Path libRTxt, Map<String, String> table, Path gen) throws IOException {
    Map<String, List<String>> byType = new TreeMap<>();
    for (String key : readRTxt(libRTxt).keySet()) {
      String v = table.get(key);
      if (v == null) continue;
      String[] tn = key.split(" ");
      String decl = v.startsWith("{")
          ? "public static int[] " + tn[1] + " = " + v + ";"
          : "public static int " + tn[1] + " = " + v + ";";
      byType.computeIfAbsent(tn[0], k -> new ArrayList<>()).add(decl);
    }
    if (byType.isEmpty()) return false;
    StringBuilder sb = new StringBuilder("/* Generated by build/AndroidResources.java from target/aapt/R.txt. */\n");
    sb.append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, List<String>> e : byType.entrySet()) {
      sb.append("  public static final class ").append(e.getKey()).append(" {\n");
      for (String d : new TreeSet<>(e.getValue())) sb.append("    ").append(d).append('\n');
      sb.append("  }\n");
    }
    sb.append("}\n");
    Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb.toString());
    return true;
  }

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
    if (!m.find()) throw new IllegalStateException("no package in " + manifest);
    return m.group(1);
  }

  // ---- helpers ----------------------------------------------------------------------------------

  /**
   * Maven resolves a project's dependencies before its first plugin runs, so classes unpacked during
   * the build can't be a dependency; they go into the output folder, which every compile and test
   * class path already holds.
   */
  static int extractClasses(List<Path> dirs, Path target) throws IOException {
    int n = 0;
    {
      for (Path d : dirs) {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(d.resolve("classes.jar"))) jars.add(d.resolve("classes.jar"));
        jars.addAll(list(d.resolve("libs"), ".jar"));
        for (Path j : jars) {
          try (ZipInputStream zi = new ZipInputStream(Files.newInputStream(j))) {
            for (ZipEntry e; (e = zi.getNextEntry()) != null; ) {
              if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
              Path t = target.resolve(e.getName()).normalize();
              if (!t.startsWith(target)) throw new IOException("bad entry " + e.getName());
              Files.createDirectories(t.getParent());
              Files.copy(zi, t, StandardCopyOption.REPLACE_EXISTING);
              n++;
            }
          }
        }
      }
    }
    return n;
  }

  static void run(List<String> cmd) throws IOException, InterruptedException {
    System.out.println("[android-res] " + String.join(" ", cmd));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // aapt warns once per lookup of ids beyond API 29's entry counts (the stub's lStar); keep the log short
    String filtered = outText.lines().filter(l -> !l.contains("is beyond type entryCount")
        && !l.contains("entry count inconsistent")).collect(Collectors.joining("\n"));
    if (!filtered.isBlank()) System.out.println(filtered);
    if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);
  }

  static List<Path> list(Path dir, String suffix) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
    }
  }

  static List<Path> xmlFiles(Path res) throws IOException {
    if (!Files.isDirectory(res)) return List.of();
    try (Stream<Path> s = Files.walk(res)) {
      return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
  }

  static String read(Path f) throws IOException {
    return Files.readString(f, StandardCharsets.UTF_8);
  }

  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream zi = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = zi.getNextEntry()) != null; ) {
        Path t = dest.resolve(e.getName()).normalize();
        if (!t.startsWith(dest)) throw new IOException("bad entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(t); continue; }
        Files.createDirectories(t.getParent());
        Files.copy(zi, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
