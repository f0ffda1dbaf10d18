/*
 * Holds per-category on/off switches, read once from AstatsConfig when the class initialises, and
 * answers whether a category is on and what time multiplier it uses. Each category constant
 * indexes NAMES, LINEAR, WARN and ON, so these arrays must keep COUNT entries in the same order.
 * The global entitymerge key turns every category except ENTER on regardless of the individual
 * merge.<name> keys. switchesLine and startupLine render the resulting state, including where that
 * override changed a written value.
 */
package astats;

public final class MergeSwitches {
    public static final int ENTER    = 0;
    public static final int ENTITY   = 1;
    public static final int ECONOMY  = 2;
    public static final int SCRIPTS  = 3;
    public static final int INTEL    = 4;
    public static final int CLOCK    = 5;
    public static final int MEMORY   = 6;
    public static final int OTHER    = 7;
    public static final int COUNT    = 8;

    /**
     * Also forms the config keys, e.g. "merge.economy" for ECONOMY.
     */
    static final String[] NAMES = {
        "enter","entity","economy","scripts",
        "intel","clock","memory","other"
    };

    static final boolean[] LINEAR = new boolean[] {
        true, true, true, true, true, true, true, true
    };

    /**
     * Warning text that startupLine shows for an enabled category; null means none.
     */
    static final String[] WARN = new String[] {
        null,
        "entity_engagement_check_1_per_N_frames",
        "economy_stepper_statemachine",
        null, null,
        "clock_int_truncation_1to3_ticks",
        null, null
    };

    /**
     * Filled by the static block below; ALL is declared first, so it is already set when that
     * block runs.
     */
    private static final boolean[] ON = new boolean[COUNT];
    private static final boolean ALL =
        AstatsConfig.getBoolean("entitymerge", false);

    private MergeSwitches() {}

    private static boolean prop(String k) {
        return AstatsConfig.getBoolean("merge." + k, false);
    }

    static {
        // Starts at 1, so ENTER is never read from the config and stays false even with
        // entitymerge.
        for (int i = 1; i < COUNT; i++) ON[i] = ALL || prop(NAMES[i]);
        ON[ENTER] = false;
    }

    /**
     * Out-of-range indices answer false instead of throwing.
     */
    public static boolean on(int i) { return i >= 0 && i < COUNT && ON[i]; }
    public static boolean linear(int i) { return i >= 0 && i < COUNT && LINEAR[i]; }
    /**
     * An enabled linear category scales its time by StepMergeProbe.loopCount(); anything else,
     * including an unknown id, gets 1.
     */
    public static float dtMult(int category) {
        if (on(category) && linear(category)) {
            return StepMergeProbe.loopCount();
        }
        return 1f;
    }

    /**
     * Ignores ENTER, which is always off.
     */
    public static boolean anyOn() {
        for (int i = 1; i < COUNT; i++) if (ON[i]) return true;
        return false;
    }

    public static String switchesLine() {
        StringBuilder sb = new StringBuilder("[astats][switches] ");
        sb.append("stepmerge=").append(flag("stepmerge"));
        sb.append(" dtsub=").append(flag("dtsub"));
        sb.append(" dtsub.smooth=").append(flag("dtsub.smooth"));
        sb.append(" motiontrace=").append(flag("diag.motion"));
        sb.append(" cetiming=").append(flag("diag.timing"));
        sb.append("\n                   entitymerge=").append(ALL);
        if (ALL) sb.append("  <<< OVERRIDES all merge.* switches");
        sb.append(" |");
        for (int i = 1; i < COUNT; i++)
            sb.append(' ').append(NAMES[i]).append('=').append(ON[i]);
        // Only keys the user set are compared; with entitymerge=true, writing merge.economy=false
        // shows OVERRIDE:economy(wrote=false,effective=true,entitymerge wins).
        for (int i = 1; i < COUNT; i++) {
            String raw = rawSetting("merge." + NAMES[i]);
            if (raw == null) continue;
            boolean nominal = "true".equalsIgnoreCase(raw);
            if (nominal != ON[i])
                sb.append("  OVERRIDE:").append(NAMES[i])
                  .append("(wrote=").append(raw)
                  .append(",effective=").append(ON[i])
                  .append(",entitymerge wins)");
        }
        return sb.toString();
    }

    private static boolean flag(String key) {
        return AstatsConfig.getBoolean(key, false);
    }

    /**
     * Returns null when AstatsConfig reports the key's source as "default", so unset keys are not
     * compared.
     */
    private static String rawSetting(String key) {
        if ("default".equals(AstatsConfig.sourceOf(key))) return null;
        return AstatsConfig.get(key, null);
    }

    public static String startupLine() {
        StringBuilder sb = new StringBuilder("[astats][merge] ");
        sb.append(ALL ? "ALL(entitymerge=true)" : "per-category");
        for (int i = 1; i < COUNT; i++) {
            sb.append(' ').append(NAMES[i]).append('=')
              .append(ON[i] ? "ON" : "off");
        }
        for (int i = 1; i < COUNT; i++)
            if (ON[i] && WARN[i] != null)
                sb.append("  WARN:").append(NAMES[i]).append('=').append(WARN[i]);
        return sb.toString();
    }

    /**
     * Out of range gives "?" plus the number, e.g. 9 gives "?9".
     */
    public static String name(int i) {
        return (i >= 0 && i < COUNT) ? NAMES[i] : ("?"+i);
    }
}
