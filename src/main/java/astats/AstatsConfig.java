/*
 * The agent's settings. They are read once, when the class initialises, from astats.properties
 * beside the agent jar (or the file named by -Dastats.config), and a system property
 * -Dastats.<key> wins over the file for that key. sourceOf tells which of the two set a key, or
 * "default" when neither did; startupLine and detailLine put that into the startup report.
 */
package astats;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSource;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;

public final class AstatsConfig {

    /** Prefix of the system properties that override the file, e.g. -Dastats.mode=apply. */
    private static final String PROPERTY_PREFIX = "astats.";

    private static final File FILE = configFile();
    private static final Properties FROM_FILE = readFile(FILE);
    /** Set when the file exists but could not be read; shown in startupLine. */
    private static volatile String fileError;
    /** Boolean keys whose value was neither true nor false, so the default was used. */
    private static final Set<String> MALFORMED = new ConcurrentSkipListSet<String>();
    /** The boolean keys that the classes read, some only after the startup report. */
    private static final String[] BOOLEAN_KEYS = {"enabled", "log.append", "index.enabled",
        "diag.ringband", "diag.orbit", "diag.timing", "diag.motion", "stepmerge", "entitymerge",
        "merge.entity", "merge.economy", "merge.scripts", "merge.intel", "merge.clock",
        "merge.memory", "merge.other", "dtsub", "dtsub.smooth", "dtsub.verbose",
        "dtsmooth.wallclock", "dtsmooth.fixedstep"};

    private AstatsConfig() {
    }

    private static File configFile() {
        String named = System.getProperty(PROPERTY_PREFIX + "config");
        if (named != null && named.length() > 0) return new File(named);
        try {
            // Beside the agent jar, like the log; from a class directory, inside it.
            CodeSource src = AstatsConfig.class.getProtectionDomain().getCodeSource();
            if (src != null && src.getLocation() != null) {
                File jar = new File(src.getLocation().toURI());
                File dir = jar.isFile() ? jar.getParentFile() : jar;
                if (dir != null) return new File(dir, "astats.properties");
            }
        } catch (Throwable ignored) {
        }
        return new File("astats.properties");
    }

    private static Properties readFile(File f) {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Throwable t) {
                fileError = String.valueOf(t);
            }
        }
        return p;
    }

    /** "property", "file" or "default": where the key's value comes from. */
    public static String sourceOf(String key) {
        if (System.getProperty(PROPERTY_PREFIX + key) != null) return "property";
        if (FROM_FILE.getProperty(key) != null) return "file";
        return "default";
    }

    /** The key's value, trimmed, or def when no source sets it. */
    public static String get(String key, String def) {
        String v = System.getProperty(PROPERTY_PREFIX + key);
        if (v == null) v = FROM_FILE.getProperty(key);
        return v == null ? def : v.trim();
    }

    /** true or false, in any case; any other word is noted as malformed and gives def. */
    public static boolean getBoolean(String key, boolean def) {
        String v = get(key, null);
        if (v == null) return def;
        if ("true".equalsIgnoreCase(v)) return true;
        if ("false".equalsIgnoreCase(v)) return false;
        MALFORMED.add(key);
        return def;
    }

    public static String startupLine() {
        Map<String, String> set = setKeys();
        int fromFile = 0;
        for (String source : set.values()) {
            if ("file".equals(source)) fromFile++;
        }
        return "[astats][config] file=" + FILE.getAbsolutePath()
                + (FILE.isFile() ? "" : " (absent)")
                + (fileError == null ? "" : " (unreadable: " + fileError + ")")
                + " keys=" + set.size() + " (file=" + fromFile + " property=" + (set.size() - fromFile) + ")";
    }

    /**
     * Each key that a source sets, with its value and source; every malformed boolean key is
     * marked, read yet or not.
     */
    public static String detailLine() {
        StringBuilder sb = new StringBuilder("[astats][config]");
        Map<String, String> set = setKeys();
        if (set.isEmpty()) sb.append(" all defaults");
        for (Map.Entry<String, String> e : set.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(get(e.getKey(), ""))
                    .append('(').append(e.getValue()).append(')');
        }
        for (String key : BOOLEAN_KEYS) getBoolean(key, false);
        for (String key : MALFORMED) {
            sb.append("  MALFORMED:").append(key).append("(not true/false, default used)");
        }
        return sb.toString();
    }

    private static Map<String, String> setKeys() {
        Map<String, String> out = new TreeMap<String, String>();
        for (String k : FROM_FILE.stringPropertyNames()) out.put(k, "file");
        for (String p : System.getProperties().stringPropertyNames()) {
            if (p.startsWith(PROPERTY_PREFIX) && !p.equals(PROPERTY_PREFIX + "config")) {
                out.put(p.substring(PROPERTY_PREFIX.length()), "property");
            }
        }
        return out;
    }
}
