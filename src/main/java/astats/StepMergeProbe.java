/*
 * Step merge: when the game runs its campaign loop several times in one frame (fast forward), the
 * merged categories (MergeSwitches) advance once, on the first iteration, with dt scaled by the
 * loop count, and skip the other iterations. This class keeps the loop count of the current frame,
 * decides per category call whether it runs, counts what happened for MotionTrace's window line,
 * and hands the substep count to the dtsub paths.
 *
 * Hooks, each called from code that ActiveStatsTransformer injects:
 *   onLoopCount     CampaignState.advance, on the result of CampaignEngine.getIterationsThisFrame
 *   onAdvanceEntry  head of CampaignEngine.advance
 *   stepDt          head of the CampaignEngine.advance* category methods and of Economy.advance
 *   beginSubsteps   the substep loop that wraps SmoothMovementModule.advance and
 *                   SmoothFacingModule.advance
 * A take... member reports the window since the last take and starts a new one; a current...
 * member reads without resetting. All state belongs to the game's main thread.
 */
package astats;

import java.util.HashSet;
import java.util.Locale;

public final class StepMergeProbe {

    private static final boolean STEPMERGE = AstatsConfig.getBoolean("stepmerge", false);
    private static final boolean DTSUB = AstatsConfig.getBoolean("dtsub", false);
    private static final boolean DTSUB_SMOOTH = AstatsConfig.getBoolean("dtsub.smooth", false);

    /** Loop iterations merged into the current frame's step, and the iteration now running. */
    private static int loops = 1;
    private static int slot;

    // take... windows
    private static int takeLoopMax = 1;
    private static long advEntries, renderedFrames;
    private static double gameSec;
    private static long speedWallT0;
    private static boolean speedFed;
    private static long substepCalls, substepSteps;
    private static long scriptRun, scriptSkip;
    private static long goSlowRearmDropped; // nothing in the stand-in game feeds this
    private static int fsN;
    private static float fsMin = Float.MAX_VALUE, fsMax, fsSum;
    private static long lastRenderNs;
    private static int wallN;
    private static double wallSum, wallMax;

    // current... window, cleared by resetStepWindow
    private static long entRaw, entRepeat, entFirst, econCalls, econSkipped, econAdvanced;
    private static final HashSet<Integer> DT_QUANTA = new HashSet<Integer>();
    private static long totalFrames, totalMerged;

    private StepMergeProbe() {
    }

    // ---------------- hooks ----------------

    /** The frame's iteration count passes through unchanged; it becomes the merge loop count. */
    public static int onLoopCount(int n, float frameDt) {
        loops = n < 1 ? 1 : n;
        slot = 0;
        if (loops > takeLoopMax) takeLoopMax = loops;
        totalFrames++;
        if (loops > 1) totalMerged++;
        if (STEPMERGE && loops > 1) MotionTrace.noteMerged();
        if (frameDt > 0f && !Float.isNaN(frameDt) && !Float.isInfinite(frameDt)) {
            fsN++;
            fsSum += frameDt;
            if (frameDt < fsMin) fsMin = frameDt;
            if (frameDt > fsMax) fsMax = frameDt;
            DT_QUANTA.add(Math.round(frameDt * 10000f));
        }
        return n;
    }

    public static void onAdvanceEntry(float dt) {
        slot++;
        advEntries++;
        speedFed = true;
        if (dt > 0f && !Float.isInfinite(dt)) gameSec += dt;
    }

    /**
     * dt for one category call: unchanged when the category is not merged or nothing is merged,
     * dt times the loop count on the first iteration of a merged frame, and -1 (skip the call) on
     * the other iterations.
     */
    public static float stepDt(float dt, int category) {
        boolean merged = MergeSwitches.on(category) && loops > 1;
        boolean repeat = merged && slot > 1;
        if (category == MergeSwitches.ENTITY) {
            entRaw++;
            if (repeat) entRepeat++;
            else if (merged) entFirst++;
        } else if (category == MergeSwitches.ECONOMY) {
            econCalls++;
            if (repeat) econSkipped++;
            else econAdvanced++;
        } else if (category == MergeSwitches.SCRIPTS) {
            if (repeat) scriptSkip++;
            else scriptRun++;
        }
        if (repeat) return -1f;
        return merged ? dt * MergeSwitches.dtMult(category) : dt;
    }

    /**
     * Number of substeps for one smooth movement/facing advance, counted for the report: the loop
     * count when dtsub.smooth and entity merge are on, else 1.
     */
    public static int beginSubsteps() {
        int n = DTSUB_SMOOTH && entityMergeEnabled() ? loopCount() : 1;
        substepCalls++;
        substepSteps += n;
        return n;
    }

    /** Called by MotionTrace once per newly sampled frame. */
    public static void noteRenderedFrame() {
        renderedFrames++;
        long now = System.nanoTime();
        if (lastRenderNs != 0L) {
            double ms = (now - lastRenderNs) / 1e6;
            wallN++;
            wallSum += ms;
            if (ms > wallMax) wallMax = ms;
        }
        lastRenderNs = now;
    }

    // ---------------- readings ----------------

    /** Game-loop iterations merged into the current step; 1 when nothing is merged. */
    public static int loopCount() {
        return STEPMERGE && loops > 1 ? loops : 1;
    }

    /** Substeps for the dtsub paths: the merged loop count while dtsub is on, else 1. */
    public static int substepCount() {
        return DTSUB ? loopCount() : 1;
    }

    public static boolean entityMergeEnabled() {
        return STEPMERGE && MergeSwitches.on(MergeSwitches.ENTITY);
    }

    /** Entity merge is switched on but its patch did not apply, so entities advance per loop. */
    public static boolean entityMergeDegraded() {
        String s = PatchStatus.entityMerge;
        return entityMergeEnabled() && (s == null || !s.startsWith("OK"));
    }

    public static long currentFrameN() { return slot; }
    public static long currentEntRaw() { return entRaw; }
    public static long currentEntRepeat() { return entRepeat; }
    public static long currentEntFirst() { return entFirst; }
    public static long currentEconCalls() { return econCalls; }
    public static long currentEconSkipped() { return econSkipped; }
    public static long currentEconAdvanced() { return econAdvanced; }

    /**
     * Game seconds per wall second since the last take; -1 under half a second of wall time or
     * when onAdvanceEntry never ran.
     */
    public static float takeSpeedRatio() {
        if (!speedFed) return -1f;
        long now = System.nanoTime();
        if (speedWallT0 == 0L) {
            speedWallT0 = now;
            gameSec = 0;
            return -1f;
        }
        double wall = (now - speedWallT0) / 1e9;
        if (wall < 0.5) return -1f;
        float r = (float) (gameSec / wall);
        speedWallT0 = now;
        gameSec = 0;
        return r;
    }

    public static int takeLoopCount() {
        int n = takeLoopMax;
        takeLoopMax = loops;
        return n;
    }

    public static String takeSubstepReport() {
        String s = "substep=" + substepSteps + "/" + substepCalls;
        substepCalls = substepSteps = 0;
        return s;
    }

    public static String takeAdvanceEntryRatio() {
        String s = "advEntry=" + advEntries + "/" + renderedFrames
                + (renderedFrames > 0 ? "=" + fmt((double) advEntries / renderedFrames) : "");
        advEntries = renderedFrames = 0;
        return s;
    }

    public static String takeFixedStepReport() {
        String s = fsN == 0 ? "fstep n=0"
                : "fstep n=" + fsN + " dt=" + fmt(fsMin * 1000f) + ".." + fmt(fsMax * 1000f)
                + "ms avg=" + fmt(fsSum / fsN * 1000f) + "ms";
        fsN = 0;
        fsMin = Float.MAX_VALUE;
        fsMax = fsSum = 0f;
        return s;
    }

    /** Frames seen and frames that merged more than one iteration, since start. */
    public static String fixedStepReport() {
        return "merged=" + totalMerged + "/" + totalFrames;
    }

    /** Distinct frame dt values (0.1 ms buckets) in the current window. */
    public static String quantSmoothReport() {
        return "dtQuanta=" + DT_QUANTA.size();
    }

    public static void resetStepWindow() {
        entRaw = entRepeat = entFirst = econCalls = econSkipped = econAdvanced = 0;
        DT_QUANTA.clear();
    }

    public static long takeGoSlowRearmDropped() {
        long n = goSlowRearmDropped;
        goSlowRearmDropped = 0;
        return n;
    }

    public static String takeScriptGuardLine() {
        String s = "scripts run=" + scriptRun + " skip=" + scriptSkip;
        scriptRun = scriptSkip = 0;
        return s;
    }

    public static String takeWallReport() {
        String s = wallN == 0 ? "wall n=0"
                : "wall n=" + wallN + " avg=" + fmt(wallSum / wallN) + "ms max=" + fmt(wallMax) + "ms";
        wallN = 0;
        wallSum = wallMax = 0;
        return s;
    }

    // ---------------- startup report ----------------

    public static String startupLine() {
        StringBuilder sb = new StringBuilder("[astats][stepmerge] stepmerge=").append(STEPMERGE)
                .append(" dtsub=").append(DTSUB).append(" dtsub.smooth=").append(DTSUB_SMOOTH)
                .append(" merged=[");
        String sep = "";
        for (int i = 1; i < MergeSwitches.COUNT; i++) {
            if (MergeSwitches.on(i)) {
                sb.append(sep).append(MergeSwitches.name(i));
                sep = ",";
            }
        }
        return sb.append("]\n").append(MergeSwitches.startupLine()).toString();
    }

    /** Says when the switches contradict each other; "" when they agree. */
    public static String advanceResolveReport() {
        if (STEPMERGE && !MergeSwitches.anyOn()) {
            return "[astats][advance-resolve] stepmerge=true but every merge.* is off:"
                    + " loops are counted, no category is merged";
        }
        if (!STEPMERGE && MergeSwitches.anyOn()) {
            return "[astats][advance-resolve] merge.* set but stepmerge=false: every category"
                    + " advances once per loop";
        }
        return "";
    }

    /** Says how the economy advances under merge; "" when it is not merged. */
    public static String economyBypassReport() {
        if (!STEPMERGE || !MergeSwitches.on(MergeSwitches.ECONOMY)) return "";
        return "[astats][economy-bypass] Economy.advance runs on the first loop of a merged frame"
                + " with dt x loopCount and is bypassed on the others"
                + (ActiveStats.mode() == ActiveStats.MODE_APPLY ? "" : " (needs mode=apply)");
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
