// Build step run by Maven (antrun, phase generate-sources) as a single-file Java program.
// 1. Unzips each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
//    target/test-classes), and stages its res/ for aapt1.
// 2. Stages the app's res/ (aapt1 has no navigation type: navigation/X.xml -> xml/X__nav.xml).
// 3. Builds android-supplement.apk: the framework resources of API 30-35 that framework-res.apk
//    (API 29) lacks, with android-all's ids.
// 4. Runs aapt: R.java of the app, resources.ap_; each AAR package gets an R whose inner classes
//    extend the app's; writes the keys Robolectric reads (com/android/tools/test_config.properties).
// Usage: java tools/AndroidPrep.java <basedir> <target dir> <app package> <framework-res.apk> <android-all.jar>
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
  static Path base, target, work;
  static String appPackage;

  /**
   * The steps must run in this order: pinTypeIds writes into the staged app res and reads the AAR
   * res dirs that unpackAars returns, runAapt needs the supplement APK and all staged dirs, and
   * writeTestConfig points at the resources.ap_ that runAapt writes. The argument count is not
   * checked, so fewer than five arguments end in ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) throws Exception {
    base = Paths.get(args[0]).toAbsolutePath();
    target = Paths.get(args[1]).toAbsolutePath();
    appPackage = args[2];
    Path frameworkRes = Paths.get(args[3]);
    Path androidAll = Paths.get(args[4]);
    // Everything under work is kept between runs, which is what lets unpackAars and
    // buildSupplement skip work they did before.
    work = target.resolve("aapt-work");
    Files.createDirectories(work);

    List<Aar> aars = unpackAars();
    Path supplement = buildSupplement(frameworkRes, androidAll);
    Path appRes = stageAppRes();
    pinTypeIds(appRes, aars);
    runAapt(frameworkRes, supplement, appRes, aars);
    writeTestConfig();
  }

  // ---------------------------------------------------------------- AARs

  static class Aar {
    /**
     * pkg is the manifest package or empty. res is the staged res folder, or null when the AAR had
     * no res/ entries or was test-only. rSize is the byte size of its R.txt entry and only orders
     * the -S arguments.
     */
    String name, pkg;
    Path res;
    long rSize;
  }

  static List<Aar> unpackAars() throws IOException {
    List<Path> main = listAars(target.resolve("aars/main"));
    List<Path> test = listAars(target.resolve("aars/test"));
    // The stamp holds one "file name:byte length" line per AAR, main first and then test, each
    // sorted. A change counts only if it alters a name or a length.
    String stamp = Stream.concat(main.stream(), test.stream())
        .map(p -> p.getFileName() + ":" + p.toFile().length()).collect(Collectors.joining("\n"));
    Path stampFile = work.resolve("aars.stamp");
    Path aarIndex = work.resolve("aars.index");
    boolean fresh = Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
        && Files.exists(target.resolve("classes/androidx"));
    List<Aar> result = new ArrayList<>();
    if (fresh) {
      for (String line : Files.readAllLines(aarIndex)) {
        // The -1 limit keeps the trailing empty field that an AAR without res writes, so f[3]
        // exists and becomes a null res.
        String[] f = line.split("\t", -1);
        Aar a = new Aar();
        a.name = f[0]; a.pkg = f[1]; a.rSize = Long.parseLong(f[2]);
        a.res = f[3].isEmpty() ? null : Paths.get(f[3]);
        result.add(a);
      }
      return result;
    }
    // Staged res is cleared before unpacking again, so folders of AARs that are no longer listed
    // do not linger.
    deleteTree(work.resolve("aar-res"));
    Map<String, String> macros = new HashMap<>();
    // Only main AARs go into result, so test AARs add classes to test-classes but get no staged
    // res and no R class. Macros therefore come only from main AARs.
    for (Path p : main) result.add(unpackAar(p, target.resolve("classes"), true, macros));
    for (Path p : test) unpackAar(p, target.resolve("test-classes"), false, macros);
    // <macro> (Material >= 1.9) is unknown to aapt1: expand each @macro/x reference in place.
    for (Aar a : result) if (a.res != null) expandMacros(a.res, macros);
    StringBuilder idx = new StringBuilder();
    for (Aar a : result)
      idx.append(a.name).append('\t').append(a.pkg).append('\t').append(a.rSize).append('\t')
          .append(a.res == null ? "" : a.res.toString()).append('\n');
    // The index is written before the stamp. A run that fails between the two leaves a stamp that
    // does not match, so the next run unpacks again.
    Files.writeString(aarIndex, idx.toString());
    Files.writeString(stampFile, stamp);
    return result;
  }

  static List<Path> listAars(Path dir) throws IOException {
    // A missing folder gives an empty list. Sorting keeps the stamp string stable between runs.
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
  }

  static Aar unpackAar(Path aarFile, Path classesDir, boolean main, Map<String, String> macros)
      throws IOException {
    Aar aar = new Aar();
    // Only a trailing ".aar" is cut, e.g. "lib.aar" gives "lib". The name also names the AAR's
    // staged res folder.
    aar.name = aarFile.getFileName().toString().replaceAll("\\.aar$", "");
    Path resDir = work.resolve("aar-res").resolve(aar.name);
    try (ZipFile zip = new ZipFile(aarFile.toFile())) {
      for (ZipEntry e : Collections.list(zip.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        // Classes from any jar go into one folder, and a later jar's file replaces an earlier one
        // at the same path.
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          unzipJar(zip.getInputStream(e), classesDir);
        } else if (n.equals("AndroidManifest.xml")) {
          String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
          // The first package="..." in the manifest text is taken. With no match, pkg stays null
          // and becomes "" below, and runAapt then writes no R for this AAR.
          Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
          if (pm.find()) aar.pkg = pm.group(1);
        } else if (n.equals("R.txt")) {
          aar.rSize = e.getSize();
        } else if (main && n.startsWith("res/")) {
          Path out = resDir.resolve(n.substring(4));
          Files.createDirectories(out.getParent());
          byte[] data = zip.getInputStream(e).readAllBytes();
          if (n.endsWith(".xml")) {
            String dirName = out.getParent().getFileName().toString();
            String text = new String(data, StandardCharsets.UTF_8);
            text = fixResXml(dirName, text, macros);
            data = text.getBytes(StandardCharsets.UTF_8);
          }
          Files.write(out, data);
          // res is set only once a res/ file is written, so an AAR without resources is left out
          // of pinTypeIds and the -S list.
          aar.res = resDir;
        }
      }
    }
    if (aar.pkg == null) aar.pkg = "";
    return aar;
  }

  static void unzipJar(InputStream in, Path dir) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    ZipEntry e;
    while ((e = zin.getNextEntry()) != null) {
      String n = e.getName();
      // Directories, module-info, multi-release copies, signature files and the jar manifest are
      // skipped. Every other entry overwrites a same-named file from an earlier jar.
      if (e.isDirectory() || n.equals("module-info.class") || n.startsWith("META-INF/versions/")
          || n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith(".DSA")
          || n.equals("META-INF/MANIFEST.MF")) continue;
      Path out = dir.resolve(n);
      Files.createDirectories(out.getParent());
      Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * DOTALL lets a macro body span lines, and the lazy .*? stops at the first </macro>, so each
   * macro matches on its own.
   */
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

  static String fixResXml(String dirName, String text, Map<String, String> macros) {
    if (dirName.startsWith("values")) {
      Matcher m = MACRO.matcher(text);
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
      text = MACRO.matcher(text).replaceAll("");
      text = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      text = text.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>(-?[0-9.]+%p?)</dimen>",
          "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
      // aapt1: android: attrs inside declare-styleable may not carry a format
      text = text.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
          .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
    } else {
      // Only references right after a quote, as in attribute values, are rewritten.
      text = text.replace("\"@id/", "\"@+id/");
    }
    return text;
  }

  static void expandMacros(Path resDir, Map<String, String> macros) throws IOException {
    // With no macros collected at all, references stay as written instead of becoming @null.
    if (macros.isEmpty()) return;
    List<Path> files;
    try (Stream<Path> s = Files.walk(resDir)) {
      files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path f : files) {
      String text = Files.readString(f);
      if (!text.contains("@macro/")) continue;
      for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
        Matcher m = ref.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
          String v = macros.getOrDefault(m.group(1), "@null");
          // quoteReplacement inserts a $ or \ in a body literally instead of reading it as a group
          // reference.
          m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        text = sb.toString();
      }
      Files.writeString(f, text);
    }
  }

  // ------------------------------------------------- framework supplement

  static Path buildSupplement(Path frameworkRes, Path androidAll) throws Exception {
    // An existing APK is reused no matter what the inputs are. Deleting aapt-work forces a
    // rebuild.
    Path apk = work.resolve("android-supplement.apk");
    if (Files.exists(apk)) return apk;
    Set<String> known = new HashSet<>();
    // Each framework resource appears in the dump as a "spec resource 0x... android:type/name"
    // line. known collects keys such as "attr/textColor".
    Process dump = new ProcessBuilder("aapt", "dump", "resources", frameworkRes.toString())
        .redirectErrorStream(true).start();
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z-]+)/([^:\\s]+)");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(dump.getInputStream()))) {
      String line;
      while ((line = r.readLine()) != null) {
        Matcher m = spec.matcher(line);
        if (m.find()) known.add(m.group(1) + "/" + m.group(2));
      }
    }
    // The output is fully read before waitFor, so aapt cannot block on a full pipe. The exit code
    // is not checked here.
    dump.waitFor();
    Path supRes = work.resolve("supplement-res");
    deleteTree(supRes);
    Files.createDirectories(supRes.resolve("values"));
    StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    StringBuilder publics = new StringBuilder();
    // A null parent makes android.R load only from android-all, and forName with false runs no
    // static initialisers.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
      for (String type : List.of("attr", "color", "dimen", "string", "id", "bool", "integer",
          "drawable", "array", "fraction", "plurals", "layout", "anim", "interpolator", "transition")) {
        Class<?> c;
        try {
          c = Class.forName("android.R$" + type, false, cl);
        } catch (ClassNotFoundException e) {
          continue;
        }
        for (Field f : c.getDeclaredFields()) {
          // Only static int fields are taken, which leaves out the int[] arrays that R classes
          // also hold.
          if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
          String name = f.getName();
          if (known.contains(type + "/" + name)) continue;
          int id = f.getInt(null);
          // The mask takes the type byte and the shift takes the package byte. For example,
          // 0x0101fff0 is kept (package 0x01, type 0x01), while 0x01ff0000 is dropped (type 0xff).
          if ((id & 0x00ff0000) >= 0x00b70000 || (id >>> 24) != 0x01) continue; // staged ids
          // Types without a placeholder, such as plurals, layout or anim, are skipped, so no
          // <public> entry is written without a definition.
          String entry = valueEntry(type, name);
          if (entry == null) continue;
          values.append("  ").append(entry).append('\n');
          // Each placeholder gets a <public> entry with android-all's exact id, so aapt gives it
          // that id. These entries follow all values at 878.
          publics.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
        }
      }
    }
    values.append(publics).append("</resources>\n");
    Files.writeString(supRes.resolve("values/values.xml"), values.toString());
    Path manifest = work.resolve("supplement/AndroidManifest.xml");
    Files.createDirectories(manifest.getParent());
    Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    // -x is aapt's option for non-application ids; it is needed because every pinned id here
    // carries package byte 0x01 rather than the app's 0x7f.
    run("aapt", "package", "-f", "-x", "-M", manifest.toString(), "-S", supRes.toString(),
        "-F", apk.toString());
    return apk;
  }

  /**
   * These are placeholder values: colours are opaque black, dimens 0dp, strings their own name.
   * They let references resolve and do not copy the platform's values.
   */
  static String valueEntry(String type, String name) {
    switch (type) {
      case "attr": return "<attr name=\"" + name + "\"/>";
      case "color": return "<color name=\"" + name + "\">#ff000000</color>";
      case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
      case "string": return "<string name=\"" + name + "\">" + name + "</string>";
      case "style": return "<style name=\"" + name + "\"/>";
      case "id": return "<item type=\"id\" name=\"" + name + "\"/>";
      case "bool": return "<bool name=\"" + name + "\">false</bool>";
      case "integer": return "<integer name=\"" + name + "\">0</integer>";
      case "drawable": return "<drawable name=\"" + name + "\">#00000000</drawable>";
      case "array": return "<array name=\"" + name + "\"/>";
      case "fraction": return "<fraction name=\"" + name + "\">0%</fraction>";
      default: return null;
    }
  }

  // ------------------------------------------------------------ app res

  static Path stageAppRes() throws IOException {
    // Even without src/main/res the output gets a values folder and the navigation file, so
    // hasPublicAttr, which walks values/, finds a folder to walk.
    Path src = base.resolve("src/main/res");
    Path out = work.resolve("app-res");
    deleteTree(out);
    Files.createDirectories(out.resolve("values"));
    StringBuilder nav = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    if (Files.isDirectory(src)) {
      List<Path> files;
      try (Stream<Path> s = Files.walk(src)) {
        files = s.filter(Files::isRegularFile).collect(Collectors.toList());
      }
      for (Path f : files) {
        Path rel = src.relativize(f);
        String dir = rel.getParent().toString();
        String file = rel.getFileName().toString();
        Path dest;
        // For example, navigation/main.xml becomes xml/main__nav.xml, plus a values item
        // navigation/main pointing at @xml/main__nav, so R.navigation.main still exists.
        // navigation-v21 maps to xml-v21 through replaceFirst.
        if (dir.startsWith("navigation")) {
          String name = file.replaceAll("\\.xml$", "");
          dest = out.resolve(dir.replaceFirst("navigation", "xml")).resolve(name + "__nav.xml");
          nav.append("  <item type=\"navigation\" name=\"").append(name).append("\">@xml/")
              .append(name).append("__nav</item>\n");
        } else {
          dest = out.resolve(rel);
        }
        Files.createDirectories(dest.getParent());
        // Values files are copied unchanged. Other XML gets @id/ turned into @+id/ as in
        // fixResXml, and non-XML files are copied byte for byte.
        if (file.endsWith(".xml") && !dir.startsWith("values")) {
          Files.writeString(dest, Files.readString(f).replace("\"@id/", "\"@+id/"));
        } else {
          Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    nav.append("</resources>\n");
    Files.writeString(out.resolve("values/zz_navigation_items.xml"), nav.toString());
    return out;
  }

  // aapt1 insists that attr is the first type, unless every other type has a public id. The app
  // pins two attrs at type 0x03 (AttrIds), so each other type gets a fixed type id after it.
  static final Pattern VALUE = Pattern.compile(
      "<(string-array|integer-array|string|color|dimen|bool|integer|fraction|style|plurals|array|drawable|item)\\b([^>]*)>");
  static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
  static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");

  /**
   * This runs only when the app's values declare a public attr. For each type, the first name seen
   * is kept, with app res read before AAR res. The TreeMap then numbers the types alphabetically:
   * for anim, color and drawable, that gives 0x7f040000, 0x7f050000 and 0x7f060000.
   */
  static void pinTypeIds(Path appRes, List<Aar> aars) throws IOException {
    if (!hasPublicAttr(appRes)) return;
    Map<String, String> typeToName = new TreeMap<>();
    List<Path> dirs = new ArrayList<>(List.of(appRes));
    for (Aar a : aars) if (a.res != null) dirs.add(a.res);
    for (Path dir : dirs) {
      List<Path> files;
      try (Stream<Path> s = Files.walk(dir)) {
        files = s.filter(Files::isRegularFile).collect(Collectors.toList());
      }
      for (Path f : files) {
        // The type is the folder name before its first dash, e.g. "drawable-hdpi" gives
        // "drawable". The name regex turns "btn.9.png" into "btn".
        String type = f.getParent().getFileName().toString().split("-")[0];
        String name = f.getFileName().toString().replaceAll("(\\.9)?\\.[^.]+$", "");
        if (!type.equals("values")) {
          typeToName.putIfAbsent(type, name);
          continue;
        }
        // This file is skipped so that the output being written is never a source of names.
        if (f.getFileName().toString().equals("zz_public_types.xml")) continue;
        Matcher m = VALUE.matcher(Files.readString(f));
        while (m.find()) {
          Matcher n = NAME.matcher(m.group(2));
          // Tags without a name are skipped, as are names with ":" such as android:foo, which
          // belong to another package.
          if (!n.find() || n.group(1).contains(":")) continue;
          String t = m.group(1);
          // <item type="dimen"> counts as dimen, and an <item> without a type is skipped.
          // string-array and integer-array both fold into array.
          if (t.equals("item")) {
            Matcher tm = TYPE.matcher(m.group(2));
            if (!tm.find()) continue;
            t = tm.group(1);
          }
          if (t.endsWith("-array")) t = "array";
          typeToName.putIfAbsent(t, n.group(1));
        }
      }
    }
    typeToName.remove("attr");
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    // Numbering starts at 0x04, right after attr's type 0x03.
    int typeId = 0x04;
    for (Map.Entry<String, String> e : typeToName.entrySet())
      sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n",
          e.getKey(), e.getValue(), typeId++));
    sb.append("</resources>\n");
    Files.writeString(appRes.resolve("values/zz_public_types.xml"), sb.toString());
  }

  /**
   * This is a plain text search, so `<public name="x" type="attr"`, with the attributes in the
   * other order, is not found.
   */
  static boolean hasPublicAttr(Path appRes) throws IOException {
    try (Stream<Path> s = Files.walk(appRes.resolve("values"))) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList()))
        if (Files.readString(f).contains("<public type=\"attr\"")) return true;
    }
    return false;
  }

  // ---------------------------------------------------------------- aapt

  static void runAapt(Path frameworkRes, Path supplement, Path appRes, List<Aar> aars)
      throws Exception {
    Path gen = target.resolve("generated-sources/aapt");
    deleteTree(gen);
    Files.createDirectories(gen);
    // -m writes R.java under -J in --custom-package. --auto-add-overlay lets later -S folders add
    // new resources, not only override existing ones.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-I", frameworkRes.toString(), "-I", supplement.toString(), "-J", gen.toString(),
        "--custom-package", appPackage, "-F", target.resolve("resources.ap_").toString(),
        "-S", appRes.toString()));
    // aapt gives the first -S folder that has a resource precedence. App res comes first, then
    // AARs by descending R.txt size, so a larger R.txt wins a name clash.
    List<Aar> withRes = aars.stream().filter(a -> a.res != null)
        .sorted(Comparator.comparingLong((Aar a) -> -a.rSize)).collect(Collectors.toList());
    for (Aar a : withRes) {
      cmd.add("-S");
      cmd.add(a.res.toString());
    }
    Path raw = base.resolve("src/main/assets");
    if (Files.isDirectory(raw)) {
      cmd.add("-A");
      cmd.add(raw.toString());
    }
    run(cmd.toArray(new String[0]));

    Path rFile = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
    // final is removed so that the per-package R classes below can extend the app's inner classes.
    String r = Files.readString(rFile).replace("public static final class ", "public static class ");
    Files.writeString(rFile, r);
    List<String> inner = new ArrayList<>();
    Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
    while (m.find()) inner.add(m.group(1));
    Set<String> pkgs = new TreeSet<>();
    // The TreeSet writes each distinct package once, in sorted order. Empty packages and the app's
    // own package, whose R already exists, are skipped.
    for (Aar a : aars) if (!a.pkg.isEmpty() && !a.pkg.equals(appPackage)) pkgs.add(a.pkg);
    for (String pkg : pkgs) {
      // For example, package com.example.lib gets R.string extends <app>.R.string, so library code
      // reading com.example.lib.R.string.x reaches the app's field through inheritance.
      StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
      for (String c : inner)
        sb.append("  public static final class ").append(c).append(" extends ").append(appPackage)
            .append(".R.").append(c).append(" {}\n");
      sb.append("}\n");
      Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, sb.toString());
    }
  }

  /**
   * Robolectric reads these three keys from the test classpath. The paths are absolute because
   * base and target were made absolute in main.
   */
  static void writeTestConfig() throws IOException {
    Path dir = target.resolve("test-classes/com/android/tools");
    Files.createDirectories(dir);
    Files.writeString(dir.resolve("test_config.properties"),
        "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=" + appPackage + "\n");
  }

  // ------------------------------------------------------------- helpers

  static void run(String... cmd) throws Exception {
    // stderr is merged into stdout and all of it is read before waitFor, so the child cannot
    // stall. Output is printed only on failure, and the message names the first two words, e.g.
    // "aapt package failed: 1".
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println(out);
      throw new IllegalStateException(cmd[0] + " " + cmd[1] + " failed: " + rc);
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // In reverse order, "a/b" sorts before "a", so each directory is already empty when it is
      // deleted. A missing path does nothing.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
