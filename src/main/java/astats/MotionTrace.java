/*
 * Measures how smoothly the player fleet moves on the campaign map by reading engine objects
 * through reflection handles that are resolved lazily and cached in static fields. A tick hook
 * enters sampleFleetTick, which drops fast-forward, too-close and same-frame calls, gathers speed,
 * acceleration, destination, glow, zoom and movement-module readings, and then passes one position
 * to record. record turns successive positions into per-sample displacements and direction
 * statistics. Every WINDOW samples it calls flush, which writes one summary line and resets the
 * window. Other hooks feed timing side statistics into the same unsynchronized static state, so
 * every entry point is expected to run on one thread.
 */
package astats;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * 玩家舰队帧间位移量化诊断器（仅读取，不改原版）。
 * ENABLED 默认关闭；开启后每 WINDOW 个样本汇总一条写入日志。
 *
 * thread-safety：单线程假设，状态由游戏主线程驱动。
 */
public final class MotionTrace {

    /** 诊断开关（配置项 diag.motion）。 */
    public static final boolean ENABLED = AstatsConfig.getBoolean("diag.motion", false);

    /** 每多少个样本汇总一次。 */
    private static final int WINDOW = 120;

    /** 各类采样缓冲的容量。 */
    private static final int SAMPLE_CAP = 128;

    /** 视为零位移的阈值。 */
    private static final float EPS = 0.001f;

    /** 中位位移低于此值判为闲置。 */
    private static final float IDLE_MEAN = 1e-4f;

    /** 单帧位移超过窗口均值的倍数即打印原始样本。 */
    private static final float RAW_FACTOR = 8.0f;

    /** 每个窗口最多打印的原始样本条数。 */
    private static final int MAX_RAW_PER_WINDOW = 3;

    /** 慢帧（墙钟间隔 > 40ms）统计。 */
    private static long lastFrameMs = 0L;
    /**
     * Counts every sample that record accepts after the first one, across all windows. Slow-frame
     * gaps are measured in this index rather than in engine frames, so skipped calls do not widen
     * a gap.
     */
    private static long sFrameIdx = 0L;
    /**
     * Index of the most recent slow sample. The value -1 means no slow sample has been seen yet in
     * this window, so the first slow sample starts the chain without adding a gap.
     */
    private static long slowFrameIdx = -1L;
    private static int slowCount = 0;
    private static int slowGapN = 0;
    /**
     * Holds at most 64 gaps between consecutive slow samples per window; any further gaps are
     * dropped silently, although slowCount keeps counting them.
     */
    private static final int[] slowGaps = new int[64];

    /**
     * lastX, lastY and hasLast hold the previous position passed to record. hasLast is only
     * cleared by __testReset, so displacements continue across window boundaries.
     */
    private static float lastY;
    private static float lastX;
    private static boolean hasLast;
    /**
     * Starts at Long.MIN_VALUE so that the first engine frame number read never compares equal and
     * is always sampled.
     */
    private static long lastFrame = Long.MIN_VALUE; // 上次 sample 的 frame 编号，判同帧 skip

    /** 每帧位移量（像素）。 */
    private static final float[] deltas = new float[WINDOW];

    /** 相邻位移差的绝对值统计（急动）。 */
    private static float prevDelta = -1f;
    /**
     * accelSum, accelMax and accelN describe the change in displacement between consecutive
     * samples. For example, steps of 2.0 and then 2.5 px add a jerk of 0.5.
     */
    private static double accelSum = 0;
    private static float accelMax = 0;
    /** accelN > 0 = 至少记录了一对连续 delta（≥2 个样本）。 */
    private static int accelN = 0;

    /** 每帧舰队速度（负值表示未取到）。 */
    private static final float[] vels = new float[WINDOW];

    /** 墙钟速度与方向分解统计。 */
    private static long lastRecNs = 0L;
    /**
     * Wall-clock speeds in px per second, one for each sample whose wall interval lies in (0, 0.5)
     * s. vWallSum keeps adding even after the buffer is full, but flush only uses the buffer
     * values up to vWallN.
     */
    private static final float[] vWallBuf = new float[WINDOW];
    private static int vWallN = 0;
    private static double vWallSum = 0;
    /**
     * Unit vector of the last step longer than 1e-4 px. The pair (0,0) means no direction is known
     * yet, and both the back/turn tests and the parallel/perpendicular split are skipped while it
     * holds.
     */
    private static float prevDirX = 0f;
    private static float prevDirY = 0f;
    /**
     * Sums and squared sums of the velocity component along the previous direction and across it.
     * They are used to compute means and coefficients of variation once dirN reaches 16.
     */
    private static double paraSum = 0;
    private static double perpSum = 0;
    private static double paraSqSum = 0;
    private static double perpSqSum = 0;
    private static int dirN = 0;
    /**
     * backN, backSum and backMax count steps that point more than 120 degrees away from the
     * previous direction. backSum and backMax store the signed projection, which is negative, so
     * backMax holds the most negative value.
     */
    private static int backN = 0;
    private static double backSum = 0;
    private static float backMax = 0f;
    private static int turnN = 0;
    /**
     * Ratio of the net straight-line distance across the window to the total path length. It is
     * written only by flush, and -1 means the ratio is unknown.
     */
    private static float pathEff = -1f;
    /**
     * Position at the start of the window. After each flush it is reset to the last sample, so
     * each window's net distance starts where the previous window ended.
     */
    private static float winFirstX;
    private static float winFirstY;
    private static boolean winFirstSet;

    /** 缩放与可见宽度统计。 */
    private static float zoomMin = Float.MAX_VALUE;
    /**
     * The extremes start at opposite infinities so that the first valid reading sets both min and
     * max; flush falls back to the average if either extreme was never updated.
     */
    private static float zoomMax = -Float.MAX_VALUE;
    private static double zoomSum = 0;
    private static double zoomSqSum = 0;
    private static int zoomN = 0;
    private static float visWMin = Float.MAX_VALUE;
    private static float visWMax = -Float.MAX_VALUE;
    private static int visWN = 0;

    /** 采样间墙钟 dt 分布。 */
    private static long prevSampleNsForDt = 0L;
    /**
     * Wall-clock gaps between sampleInternal calls that passed the minimum-interval check,
     * including calls later dropped as same-frame. Only gaps under 0.5 s are buffered, at most
     * SAMPLE_CAP of them.
     */
    private static final float[] dtsamp = new float[SAMPLE_CAP];
    private static int dtsampN = 0;
    /**
     * Largest sample gap in the window and the wall time at which it occurred. Unlike dtsamp,
     * these also take gaps of 0.5 s or more.
     */
    private static long slowestFrameMs = 0L;
    private static float slowestFrameDt = 0f;

    /** 模拟耗时占帧时间比例。 */
    private static long simBeginNs = 0L;
    /**
     * Nanoseconds spent between simBegin and simEnd since the last new frame. simFrameMark
     * consumes this value and clears it.
     */
    private static long simAccumNs = 0L;
    private static long simLastFrameNs = 0L;
    /**
     * Per-frame ratio of simulation time to frame time. flush reports its median and its 99th
     * percentile.
     */
    private static final float[] simShareBuf = new float[SAMPLE_CAP];
    private static int simShareN = 0;

    /**
     * Number of samples in the current window and the index of the next slot in deltas and vels.
     * It always stays below WINDOW because record flushes and zeroes it as soon as it reaches
     * WINDOW.
     */
    private static int sampleN;
    private static float sumSeen;            // 真正读到的 delta（0 也算）
    private static int rawCount;                 // 当前窗口已打印的原始样本数
    private static int frameStep1;               // 当前窗口 frameStep=1 次数
    private static int frameStep2;               // 每 2 帧
    private static int frameStepGt2;             // 每 ≥3 帧
    private static int skipInWindow;           // 当前窗口跳过的 sample 次数

    /** 上次 record 的帧号，用于计算 frameStep。 */
    private static long lastRecordFrame = -1L;

    /**
     * Window counter that is never reset by the window cycle. It is used to number the summary
     * lines, and logBegin prints it plus one.
     */
    private static long winIndex;
    /**
     * sSamples and sSkippedSameFrame are lifetime counters. The skip counter covers all three skip
     * reasons in sampleInternal, not only repeated frames.
     */
    private static long sSamples;
    private static long sSkippedSameFrame;

    /** 两次 sample 的最小间隔（纳秒）。 */
    private static long STEP_MERGE_MIN_INTERVAL_NS = 300_000L;
    /**
     * STEP_MERGE_MIN_INTERVAL_NS, set to 300000 ns (0.3 ms), and lastSampleNs together throttle
     * sampleInternal. A call that arrives sooner than that after the last accepted call is counted
     * as a skip and ignored.
     */
    private static long lastSampleNs = 0L;

    /** 窗口开始的墙钟时间。 */
    private static long winStartMs;
    /** 窗口开始时的 frame 值。 */
    private static long winStartFrame = -1L;
    /**
     * Incremented by noteMerged from outside and reset with the window. windowMerged exposes it.
     */
    private static int mergedInWindow;         // 当前窗口 noteMerged() 累计

    /** 单个子步 dt 的上限。 */
    private static final float CLAMP_DT = 1f / 30f;

    /**
     * Cached static float getter of the settings class, found once by findFloatGetter. It is
     * volatile so the cached handle is published to any thread that reads it.
     */
    private static volatile Method SETTINGS_GET_FLOAT;
    /**
     * Once set, readGameSpeedupMult always returns -1 without retrying. Any failure sets it,
     * including a failed invoke.
     */
    private static volatile boolean SETTINGS_LOOKUP_FAILED;

    /**
     * Scans the public methods for a static method taking one String and returning float. A method
     * with one specific name is returned at once; otherwise the first match in getMethods order is
     * kept as the fallback, and null is returned if nothing matches.
     */
    private static Method findFloatGetter(Class<?> cls) {
        Method fallback = null;
        for (Method m : cls.getMethods()) {
            Class<?>[] pt = m.getParameterTypes();
            if (!Modifier.isStatic(m.getModifiers()) || pt.length != 1 ||
                pt[0] != String.class || m.getReturnType() != float.class) continue;
            // Each candidate is made accessible before the name test, so whichever method ends up
            // returned can be invoked.
            m.setAccessible(true);
            if ("\u00f600000".equals(m.getName())) return m;
            if (fallback == null) fallback = m; }
        return fallback; }

    /** 读游戏设置 campaignSpeedupMult；取不到返回 -1。 */
    private static float readGameSpeedupMult() {
        // A single failure turns this lookup off for the rest of the run, which keeps flush from
        // retrying a Class.forName on every window.
        if (SETTINGS_LOOKUP_FAILED) return -1f;
        try {
            Method m = SETTINGS_GET_FLOAT;
            // The class is loaded without initialization (initialize=false), using this class's
            // loader.
            if (m == null) {
                Class<?> cls = Class.forName("com.fs.starfarer.settings.StarfarerSettings", false,
                        MotionTrace.class.getClassLoader());
                m = findFloatGetter(cls);
                // When no matching getter exists the lookup is marked failed, so the scan is not
                // repeated.
                if (m == null) { SETTINGS_LOOKUP_FAILED = true; return -1f; }
                SETTINGS_GET_FLOAT = m; }
            // The key is passed as the single String argument. A result that is not a Number,
            // including null, is reported as -1.
            Object r = m.invoke(null, "campaignSpeedupMult");
            return (r instanceof Number) ? ((Number) r).floatValue() : -1f; }
        catch (Throwable t) { SETTINGS_LOOKUP_FAILED = true; return -1f; } }

    /** dt 被 clamp 掉的时间统计。 */
    private static double lostClampSec = 0;
    /**
     * totalWantSec and lostClampSec give lostPct in dtDistribution. For example, 0.02 s lost out
     * of 2 s wanted prints 1.00%.
     */
    private static double totalWantSec = 0;
    /**
     * lostClampFrames counts calls where at least one substep went over CLAMP_DT. lostMaxOneFrame
     * is the largest loss from a single call.
     */
    private static int lostClampFrames = 0;
    private static float lostMaxOneFrame = 0f;

    /** dt 分布采样。 */
    private static final float[] dtSamples = new float[SAMPLE_CAP];
    /**
     * Count of valid dt values in the current window, capped at SAMPLE_CAP for the buffer.
     * dtDistribution needs at least 8 of them and dtClass needs at least 30.
     */
    private static int dtN;
    /**
     * Number of calls whose per-substep dt went over CLAMP_DT in this window.
     */
    private static int overClampCount;
    /**
     * sumTarget is the raw dt total and sumClamped is the total after clamping. Their ratio minus
     * one, times 100, is the reported time loss, which is zero or negative.
     */
    private static double sumTarget;
    private static double sumClamped;

    /** hook 首次被调用标记（一次性日志）。 */
    private static volatile boolean TICK_SEEN;

    /** resolve() 未就绪的一次性日志标记。 */
    private static volatile boolean RESOLVE_FAIL_LOGGED;

    /**
     * Makes sure only the first exception thrown out of sampleFleetTick is logged; later ones are
     * swallowed silently.
     */
    private static volatile boolean TICK_FAIL_LOGGED;

    /** REFLECT_TRIED=已成功解析；REFLECT_DEAD=永久放弃。 */
    private static volatile boolean REFLECT_TRIED;
    /**
     * REFLECT_TRIED is written last, after every handle has been assigned. Because it is volatile,
     * a thread that reads it as true also sees those handles. REFLECT_DEAD, once set, stops every
     * future resolve attempt.
     */
    private static volatile boolean REFLECT_DEAD;

    /**
     * Cached reflection handles. The instance, location, fleet, location/velocity getters, frame
     * field and vector fields are required. The other groups may be null, and every caller checks
     * for null before using them.
     */
    private static Method ENG_GET_INSTANCE;        // CampaignEngine.getInstance()
    private static Method ENG_GET_CURRENT_LOCATION; // CampaignEngine.getCurrentLocation()
    private static Method ENG_GET_PLAYER_FLEET;    // CampaignEngine.getPlayerFleet():CampaignFleet
    private static Method FLEET_GET_LOCATION;      // CampaignFleet.getLocation():Vector2f
    private static Method FLEET_GET_VELOCITY;      // CampaignFleet.getVelocity():Vector2f
    private static Method FLEET_GET_MOVE_MODULE;  // CampaignFleet.getMovementModule():SmoothMovementModule
    private static Method MOD_GET_VELOCITY;        // SmoothMovementModule.getVelocity():Vector2f
    private static Method MOD_GET_ACCEL_VEC;       // SmoothMovementModule.getAccelVector():Vector2f
    private static Method MOD_GET_ACCELERATION;    // SmoothMovementModule.getAcceleration():float
    private static Method MOD_GET_HARD_LIMIT;      // SmoothMovementModule.getHardSpeedLimit():float
    private static Method MOD_GET_MAX_SPEED;       // SmoothMovementModule.getMaxSpeed():float
    private static Method MOD_GET_LOCATION;        // SmoothMovementModule.getLocation():Vector2f
    private static Method FLEET_GET_MOVE_DEST;     // CampaignFleet.getMoveDestination():Vector2f
    private static Method FLEET_GET_FACING;          // CampaignFleet.getFacing():float
    private static Method FLEET_GET_STATS;           // CampaignFleet.getStats()
    private static Method FLEET_GET_BATTLE;          // CampaignFleet.getBattle()（非 null 则在战斗中）
    private static Method STATS_GET_ACCEL_MULT;      // stats.getAccelerationMult()
    private static Method MSTAT_GET_MODIFIED;        // getModifiedValue():float
    private static Method FLEET_GET_FLEET_VIEW;      // CampaignFleet.getFleetView():CampaignFleetView
    private static Method VIEW_GET_VIEWS;            // CampaignFleetView.getViews()（按 Collection 遍历）
    private static Field VIEW_ENGINE_GLOW;           // CampaignFleetMemberView.engineGlow（声明字段）
    private static Method GLOW_GET_ACCEL_FADER;      // CampaignShipEngineGlow.getAccelFader():Fader
    private static Method FADER_GET_BRIGHTNESS;      // Fader.getBrightness():float
    /**
     * Read with getLong(null), so the field is static. Its value is the frame number used for
     * same-frame filtering and for the fps estimate in flush.
     */
    private static Field CAMPAIGN_FRAME;          // CampaignState.frame:long（静态字段）
    /**
     * All vector reads go through these two public fields, so every position, velocity and
     * acceleration object is read as x/y floats.
     */
    private static Field FIELD_X;                 // org.lwjgl.util.vector.Vector2f.x
    private static Field FIELD_Y;                 // Vector2f.y
    private static Method ENG_GET_UIDATA;         // CampaignEngine.getUIData():CampaignUIPersistentData
    private static Method UIDATA_GET_CAMPAIGN_ZOOM; // CampaignUIPersistentData.getCampaignZoom():float
    private static Method ENG_GET_VIEWPORT;       // CampaignEngine.getViewport()
    private static Method VP_GET_VISIBLE_WIDTH;   // CombatViewport.getVisibleWidth():float
    /**
     * When this is null the fast-forward filter in sampleInternal is skipped entirely.
     */
    private static Method ENG_IS_FF_ITER;          // CampaignEngine.isFastForwardIteration():boolean

    /** movement module 速度统计。 */
    private static double modVelSum;
    /**
     * modVelSum, modVelMax and modVelN summarize movement-module speed for each sample where that
     * speed could be read.
     */
    private static float modVelMax;
    private static int modVelN;
    /**
     * Counts samples where module speed exceeded maxSpeed by more than 2%. modOvershootMax is the
     * largest excess in px per second.
     */
    private static int modOvershootFrames;
    private static float modOvershootMax;

    /**
     * Collects a raw engine dt and simulates the effect of clamping each substep to CLAMP_DT. The
     * dt is split evenly over StepMergeProbe.loopCount substeps.
     */
    public static void noteDtSample(float dt) {
        // Zero, negative, NaN and infinite dt values are ignored entirely, so they affect neither
        // the percentiles nor the loss totals.
        if (dt <= 0f || Float.isNaN(dt) || Float.isInfinite(dt)) return;
        // Only the percentile buffer is capped. The sums below keep adding after SAMPLE_CAP
        // values.
        if (dtN < dtSamples.length) dtSamples[dtN++] = dt;
        sumTarget += dt;
        // Defaults to one substep when the probe throws or reports fewer than one, which also
        // avoids dividing by zero.
        int loopN = 1;
        try { loopN = StepMergeProbe.loopCount(); } catch (Throwable ignore) {}
        if (loopN < 1) loopN = 1;
        // clamp 作用于每个子步
        float sub = dt / loopN;
        float clamped = sub > CLAMP_DT ? CLAMP_DT : sub;
        // Multiplying by loopN rebuilds the total for the whole call from the clamped size of one
        // substep.
        sumClamped += clamped * loopN;
        if (sub > CLAMP_DT) overClampCount++;
        totalWantSec += dt;
        if (sub > CLAMP_DT) {
            // The loss is counted per call rather than per substep, so lostMaxOneFrame compares
            // whole calls with each other.
            float lost = (sub - CLAMP_DT) * loopN;
            lostClampSec += lost;
            lostClampFrames++;
            if (lost > lostMaxOneFrame) lostMaxOneFrame = lost;
        }
    }

    /**
     * Test hook. It returns the window's over-clamp count.
     */
    public static int __testOverClamp() {
        return overClampCount; }

    /**
     * Test hook using the same formula as dtDistribution. For example, sumTarget 0.1 and
     * sumClamped 0.0667 give about -33.3.
     */
    public static double __testTimeLossPct() {
        return sumTarget > 0 ? (sumClamped / sumTarget - 1.0) * 100.0 : 0.0; }

    /**
     * Test hook exposing dtClass for the current window.
     */
    public static String __testDtClass() {
        return dtClass(); }

    /**
     * Counts one merge event in the current window. The counter is cleared when record rolls the
     * window over.
     */
    public static void noteMerged() {
        mergedInWindow++; }

    public static int windowMerged() {
        return mergedInWindow; }

    public static int windowSkip() {
        return skipInWindow; }

    public static int windowRaw() {
        return rawCount; }

    /**
     * Only static members exist, so no instances are made.
     */
    private MotionTrace() {}

    /**
     * Marks the start of a simulation span. A second simBegin before simEnd keeps the earlier
     * start time.
     */
    public static void simBegin() {
        if (!ENABLED) return;
        // Zero means no span is open. If nanoTime ever returned exactly 0, that span would not be
        // marked as open.
        if (simBeginNs == 0L) simBeginNs = System.nanoTime();
    }

    /**
     * Closes the open span and adds its length to simAccumNs. Without a matching simBegin it does
     * nothing.
     */
    public static void simEnd() {
        if (!ENABLED) return;
        long now = System.nanoTime();
        if (simBeginNs != 0L) {
            simAccumNs += now - simBeginNs;
            simBeginNs = 0L;
        }
    }

    /** 每个新帧记录上一帧内模拟耗时占帧间隔的比例。 */
    private static void simFrameMark() {
        // Called once per newly sampled engine frame. It turns the simulation time gathered since
        // the previous call into a share of the wall interval.
        long now = System.nanoTime();
        // The first call after a window reset only sets the reference time.
        if (simLastFrameNs != 0L) {
            float frameSec = (now - simLastFrameNs) / 1e9f;
            float simSec = simAccumNs / 1e9f;
            // Frames shorter than 0.1 ms or 0.5 s and longer are skipped. Example: 4 ms of
            // simulation in a 16 ms frame stores 0.25.
            if (frameSec > 1e-4f && frameSec < 0.5f && simSec >= 0f && simShareN < simShareBuf.length)
                simShareBuf[simShareN++] = simSec / frameSec;
        }
        // Resets the reference time together with the accumulator and any open span, so simulation
        // time never spills into the next frame.
        simLastFrameNs = now;
        simAccumNs = 0L;
        simBeginNs = 0L;
    }

    /**
     * tick hook 入口。失败时只写一次日志。
     */
    public static void sampleFleetTick() {
        // Does nothing while diagnostics are off.
        if (!ENABLED) return;
        try {
            // Logs the first arrival once as proof that the hook runs. The flag is volatile so the
            // log is written only once.
            if (!TICK_SEEN) {
                TICK_SEEN = true;
                ActiveStats.log("[motion] tick hook reached (hook is installed and called)");
            }
            // resolve returns false both while the engine has no instance yet and after a fatal
            // reflection failure. Only the first such return is logged.
            if (!resolve()) {
                if (!RESOLVE_FAIL_LOGGED) {
                    RESOLVE_FAIL_LOGGED = true;
                    ActiveStats.log("[motion] tick hook reached but resolve() not ready (CampaignEngine not initialized yet; will retry)");
                }
                return;
            }
            // Returns silently while there is no engine instance or no current location, for
            // example outside an active campaign.
            Object engine = ENG_GET_INSTANCE.invoke(null);
            if (engine == null) return;
            Object loc = ENG_GET_CURRENT_LOCATION.invoke(engine);
            if (loc == null) return;
            // The location found here is passed on, so sampleInternal can drop the sample if the
            // engine's current location changes in between.
            sampleInternal(loc);
        } catch (Throwable t) {
            // Catches everything, so a failure inside diagnostics never reaches the caller; only
            // the first failure is logged.
            if (!TICK_FAIL_LOGGED) {
                TICK_FAIL_LOGGED = true;
                try { ActiveStats.log("[motion] tick hook failed: " + t); } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * Works in a fixed order: fast-forward filter, minimum-interval filter, dt sampling,
     * same-frame filter, then reading the fleet. Each optional block has its own catch, so a
     * missing handle only drops that statistic. noteModule and noteDual are called before record
     * because they read state that record then updates.
     */
    private static void sampleInternal(Object loc) {
        try {
            // Called again because sampleInternal may be entered without sampleFleetTick having
            // resolved first. Once the handles are resolved, the call is a volatile read and
            // nothing more.
            if (!resolve()) return;
            // The frame is read before any filtering so that the same-frame test later uses the
            // value from this exact call.
            long frame = CAMPAIGN_FRAME.getLong(null);

            // 快进迭代中的调用不采样
            if (ENG_IS_FF_ITER != null) {
                // Fast-forward iterations count as skips. Any error while checking is ignored and
                // sampling goes on.
                try {
                    Object engine = ENG_GET_INSTANCE.invoke(null);
                    if (engine != null && (boolean) ENG_IS_FF_ITER.invoke(engine)) {
                        sSkippedSameFrame++; skipInWindow++; return; } }
                catch (Throwable ignore) {} }

            // 两次采样间隔过短则跳过
            long nowNs = System.nanoTime();
            // Calls less than 0.3 ms after the last accepted call are skipped before lastSampleNs
            // is updated, so a burst of calls keeps measuring from the first accepted one.
            if (lastSampleNs != 0 && nowNs - lastSampleNs < STEP_MERGE_MIN_INTERVAL_NS) { sSkippedSameFrame++; skipInWindow++; return; }
            // The time is set here, ahead of the same-frame test, so a same-frame call still
            // resets the minimum-interval clock.
            lastSampleNs = nowNs;

            // 采样间墙钟 dt 分布
            if (prevSampleNsForDt != 0) {
                // Converts the nanosecond gap to seconds. For example, 16,700,000 ns becomes
                // 0.0167 s.
                float dtS = (nowNs - prevSampleNsForDt) / 1e9f;
                // Values of 0.5 s or more stay out of the percentile buffer; buffering stops at
                // SAMPLE_CAP.
                if (dtS > 0 && dtS < 0.5f && dtsampN < dtsamp.length) dtsamp[dtsampN++] = dtS;
                // The slowest gap takes no upper bound, so a long pause still appears in slowAt
                // and as slowestFrameDt.
                if (dtS > slowestFrameDt) { slowestFrameDt = dtS; slowestFrameMs = System.currentTimeMillis(); }
            }
            // Set for each call that gets past the interval filter, whether or not the frame later
            // turns out to be a repeat.
            prevSampleNsForDt = nowNs;

            // 同一帧只采一次
            if (frame == lastFrame) { sSkippedSameFrame++; skipInWindow++; return; }
            // Only now has a new frame been accepted. The frame boundary is marked and the probe
            // is told a frame was rendered.
            lastFrame = frame;
            // simFrameMark must run once per accepted frame; running it on repeat calls would cut
            // the simulation-share intervals short.
            simFrameMark();
            StepMergeProbe.noteRenderedFrame();

            // The engine instance is read again here. Together with the location check that
            // follows, a sample is discarded if the player moved to another location after
            // sampleFleetTick read it.
            Object eng = ENG_GET_INSTANCE.invoke(null);
            if (eng == null) return;
            // 当前位置已变化则丢弃本次
            if (loc != null && loc != ENG_GET_CURRENT_LOCATION.invoke(eng)) return;

            // A missing fleet or position ends the sample without recording anything, so no
            // displacement is computed against stale data.
            Object fleet = ENG_GET_PLAYER_FLEET.invoke(eng);
            if (fleet == null) return;

            Object fleetLoc = FLEET_GET_LOCATION.invoke(fleet);
            if (fleetLoc == null) return;
            // 优先用 movement module 的位置
            Object smoothTarget = fleetLoc;
            // The movement module's location replaces the fleet location as the recorded point
            // whenever it can be read. On any failure the fleet location is used.
            if (FLEET_GET_MOVE_MODULE != null && MOD_GET_LOCATION != null) {
                try {
                    Object mod = FLEET_GET_MOVE_MODULE.invoke(fleet);
                    if (mod != null) {
                        Object mloc = MOD_GET_LOCATION.invoke(mod);
                        if (mloc != null) smoothTarget = mloc; }
                } catch (Throwable ignore) {} }

            // Speed stays -1 when the velocity cannot be read, which tells record and flush to
            // leave it out of the velocity statistics.
            float sp = -1f;
            try {
                Object vel = FLEET_GET_VELOCITY.invoke(fleet);
                if (vel != null) {
                    float vx = FIELD_X.getFloat(vel);
                    float vy = FIELD_Y.getFloat(vel);
                    // The magnitude of the velocity vector. For example, (3, 4) gives 5.
                    sp = (float) Math.sqrt(vx * vx + vy * vy);
                }
            } catch (Throwable ignore) { sp = -1f; }

            // 到目的地距离、朝向与速度方向夹角、战斗计数
            if (FLEET_GET_MOVE_DEST != null && FLEET_GET_FACING != null
                    && FLEET_GET_MOVE_MODULE != null && MOD_GET_LOCATION != null) {
                // This block needs the module, the destination and the facing. If any call throws,
                // the rest of the block is skipped for this sample only.
                try {
                    Object mod = FLEET_GET_MOVE_MODULE.invoke(fleet);
                    Object dest = FLEET_GET_MOVE_DEST.invoke(fleet);
                    if (mod != null && dest != null) {
                        Object ml = MOD_GET_LOCATION.invoke(mod);
                        if (ml != null) {
                            // The distance to the destination is measured from the module
                            // location, not from the fleet location.
                            float mx = FIELD_X.getFloat(ml), my = FIELD_Y.getFloat(ml);
                            float ddx = FIELD_X.getFloat(dest) - mx, ddy = FIELD_Y.getFloat(dest) - my;
                            float distDest = (float) Math.sqrt(ddx * ddx + ddy * ddy);
                            // tAccN counts the samples where the distance was measured and is the
                            // divisor for tF2avg in flush.
                            tAccN++;
                            tDestSum += distDest;
                            // A value of -1 means no minimum yet, so the first distance always
                            // sets it.
                            if (tDestMin < 0 || distDest < tDestMin) tDestMin = distDest;
                            if (distDest > tDestMax) tDestMax = distDest;
                            if (distDest < 10f) tDestLt10++;
                            // Facing is read as a Number, so any boxed numeric return type works.
                            float face = ((Number) FLEET_GET_FACING.invoke(fleet)).floatValue();
                            Object vel = FLEET_GET_VELOCITY.invoke(fleet);
                            float vx = FIELD_X.getFloat(vel), vy = FIELD_Y.getFloat(vel);
                            float speedSq = vx * vx + vy * vy;
                            // The angle check only runs at speeds above 0.001 px per second
                            // (squared speed above 1e-6), where the velocity direction is
                            // meaningful.
                            if (speedSq > 1e-6f) {
                                // Unsigned difference between facing and velocity direction, from
                                // 0 to 180 degrees; tAngMax keeps the largest.
                                float dc = angDiff(face, angOf(vx, vy));
                                if (dc > tAngMax) tAngMax = dc;
                            }
                            // A sample counts as in battle when getBattle returns a non-null
                            // object.
                            if (FLEET_GET_BATTLE != null && FLEET_GET_BATTLE.invoke(fleet) != null) tBattleN++; }
                    } } catch (Throwable ignore) {}
            }
            // accelVector 模长峰值与 accelerationMult
            if (MOD_GET_ACCEL_VEC != null && FLEET_GET_MOVE_MODULE != null && FLEET_GET_STATS != null
                    && STATS_GET_ACCEL_MULT != null && MSTAT_GET_MODIFIED != null) {
                // Records the peak size of the module's acceleration vector and the most recent
                // modified acceleration multiplier.
                try {
                    Object mod = FLEET_GET_MOVE_MODULE.invoke(fleet);
                    if (mod != null) {
                        Object av = MOD_GET_ACCEL_VEC.invoke(mod);
                        if (av != null) {
                            float ax = FIELD_X.getFloat(av), ay = FIELD_Y.getFloat(av);
                            float accMag = (float) Math.sqrt(ax * ax + ay * ay);
                            // tAccelVecMax starts at -1, so any readable vector, even a zero one,
                            // replaces it.
                            if (accMag > tAccelVecMax) tAccelVecMax = accMag; }
                        Object stats = FLEET_GET_STATS.invoke(fleet);
                        if (stats != null) {
                            Object mult = STATS_GET_ACCEL_MULT.invoke(stats);
                            // Only the latest multiplier is kept, overwriting earlier ones in the
                            // window.
                            if (mult != null) tAccelMultLast = ((Number) MSTAT_GET_MODIFIED.invoke(mult)).floatValue(); }
                    } } catch (Throwable ignore) {}
            }
            // 推断本帧是加速还是减速
            if (MOD_GET_ACCEL_VEC != null && FLEET_GET_MOVE_MODULE != null && FLEET_GET_FACING != null
                    && FLEET_GET_MOVE_DEST != null && MOD_GET_LOCATION != null && FLEET_GET_STATS != null
                    && STATS_GET_ACCEL_MULT != null && MSTAT_GET_MODIFIED != null && FLEET_GET_VELOCITY != null) {
                // Classifies each sample as accelerating or decelerating from velocity,
                // acceleration vector, facing, distance to destination and battle state. tPredAcc
                // and tPredDec count the two outcomes.
                try {
                    Object mod = FLEET_GET_MOVE_MODULE.invoke(fleet);
                    Object av = mod == null ? null : MOD_GET_ACCEL_VEC.invoke(mod);
                    if (av != null) {
                        float ax = FIELD_X.getFloat(av), ay = FIELD_Y.getFloat(av);
                        float accMag = (float) Math.sqrt(ax * ax + ay * ay);
                        float face = ((Number) FLEET_GET_FACING.invoke(fleet)).floatValue();
                        // Stays 0 when the stats chain returns null. In that case any nonzero
                        // acceleration size passes the test below.
                        float accelMult = 0f;
                        Object stats = FLEET_GET_STATS.invoke(fleet);
                        if (stats != null) {
                            Object mult = STATS_GET_ACCEL_MULT.invoke(stats);
                            if (mult != null) accelMult = ((Number) MSTAT_GET_MODIFIED.invoke(mult)).floatValue(); }
                        boolean accelerating = false;
                        float heading = face;
                        Object vel = FLEET_GET_VELOCITY.invoke(fleet);
                        float vx = FIELD_X.getFloat(vel), vy = FIELD_Y.getFloat(vel);
                        // Moving faster than 5 px per second (squared speed above 25) counts as
                        // accelerating, with the heading taken from the velocity.
                        if (vx * vx + vy * vy > 25f) { accelerating = true; heading = angOf(vx, vy); }
                        // An acceleration vector larger than 12 times the multiplier overrides the
                        // heading with the vector's direction. For example, with multiplier 1.5 a
                        // vector of size 20 passes because 20 > 18.
                        if (accMag > 12f * accelMult) {
                            accelerating = true;
                            heading = angOf(ax, ay);
                            tAccelOverride++;
                            float dc = angDiff(face, heading);
                            if (dc > tAccAngMax) tAccAngMax = dc; }
                        // Being within 10 px of the destination forces the result to decelerating,
                        // whatever the speed or acceleration was.
                        Object dest = FLEET_GET_MOVE_DEST.invoke(fleet);
                        if (dest != null) {
                            Object ml = MOD_GET_LOCATION.invoke(mod);
                            if (ml != null) {
                                float ddx = FIELD_X.getFloat(dest) - FIELD_X.getFloat(ml);
                                float ddy = FIELD_Y.getFloat(dest) - FIELD_Y.getFloat(ml);
                                // The distance is measured from the module location, as in the
                                // destination block above.
                                if ((float) Math.sqrt(ddx * ddx + ddy * ddy) < 10f) accelerating = false; } }
                        // Battle state is read again here, separately from tBattleN.
                        boolean inBattle = FLEET_GET_BATTLE != null && FLEET_GET_BATTLE.invoke(fleet) != null;
                        // Counts as accelerating only when the heading is within 120 degrees of
                        // facing, the sample is accelerating, and the fleet is not in battle;
                        // every other case is counted as decelerating.
                        if (!(angDiff(face, heading) > 120f) && accelerating && !inBattle) tPredAcc++;
                        else tPredDec++;
                    } } catch (Throwable ignore) {}
            }
            // 引擎光晕亮度
            if (FLEET_GET_FLEET_VIEW != null && VIEW_GET_VIEWS != null && VIEW_ENGINE_GLOW != null
                    && GLOW_GET_ACCEL_FADER != null && FADER_GET_BRIGHTNESS != null) {
                // Walks each member view of the fleet view, reads its engineGlow field directly
                // and asks its acceleration fader for brightness.
                try {
                    Object view = FLEET_GET_FLEET_VIEW.invoke(fleet);
                    if (view != null) {
                        Object views = VIEW_GET_VIEWS.invoke(view);
                        // Only a Collection result is walked; any other return type means the glow
                        // statistic is skipped.
                        if (views instanceof Collection) {
                            for (Object memberView : (Collection<?>) views) {
                                if (memberView == null) continue;
                                // Null member views, glows or faders are skipped individually, so
                                // one missing entry does not stop the loop.
                                Object glow = VIEW_ENGINE_GLOW.get(memberView);
                                if (glow == null) continue;
                                Object fader = GLOW_GET_ACCEL_FADER.invoke(glow);
                                if (fader == null) continue;
                                float bright = ((Number) FADER_GET_BRIGHTNESS.invoke(fader)).floatValue();
                                // tGlowTotal counts every fader that was read and tGlowOn counts
                                // those with brightness above 0. Both are summed over all members
                                // and all samples in the window.
                                tGlowTotal++;
                                if (bright > 0f) tGlowOn++;
                                if (bright > tGlowMax) tGlowMax = bright; } }
                    } } catch (Throwable ignore) {}
            }
            // Keeps the most recent acceleration vector, velocity and facing so flush can print
            // them as a snapshot of the last sample.
            if (MOD_GET_ACCEL_VEC != null && FLEET_GET_MOVE_MODULE != null) {
                try {
                    Object mod = FLEET_GET_MOVE_MODULE.invoke(fleet);
                    Object av = mod == null ? null : MOD_GET_ACCEL_VEC.invoke(mod);
                    if (av != null) {
                        // A null acceleration vector leaves the previous snapshot values in place.
                        tLastAccX = FIELD_X.getFloat(av); tLastAccY = FIELD_Y.getFloat(av); }
                    Object vel = FLEET_GET_VELOCITY.invoke(fleet);
                    if (vel != null) { tLastVelX = FIELD_X.getFloat(vel); tLastVelY = FIELD_Y.getFloat(vel); }
                    if (FLEET_GET_FACING != null) tLastFace = ((Number) FLEET_GET_FACING.invoke(fleet)).floatValue();
                } catch (Throwable ignore) {} }
            // Each value starts at a sentinel meaning it was not read: -1 for speeds and
            // accelerations, -2 for the hard limit. noteModule treats a negative hard limit as
            // inactive.
            float vmod = -1f, amod = -1f, amag = -1f, hlim = -2f, vlim = -1f;
            if (FLEET_GET_MOVE_MODULE != null) {
                try {
                    Object mod = FLEET_GET_MOVE_MODULE.invoke(fleet);
                    if (mod != null) {
                        if (MOD_GET_VELOCITY != null) {
                            Object mv = MOD_GET_VELOCITY.invoke(mod);
                            if (mv != null) {
                                float vx = FIELD_X.getFloat(mv), vy = FIELD_Y.getFloat(mv);
                                vmod = (float) Math.sqrt(vx * vx + vy * vy);
                            } }
                        if (MOD_GET_ACCELERATION != null)
                            amod = ((Number) MOD_GET_ACCELERATION.invoke(mod)).floatValue();
                        if (MOD_GET_ACCEL_VEC != null) {
                            Object av = MOD_GET_ACCEL_VEC.invoke(mod);
                            if (av != null) {
                                float ax = FIELD_X.getFloat(av), ay = FIELD_Y.getFloat(av);
                                amag = (float) Math.sqrt(ax * ax + ay * ay); } }
                        // Any non-negative hard limit read here, including 0, counts as an active
                        // limit in noteModule.
                        if (MOD_GET_HARD_LIMIT != null)
                            hlim = ((Number) MOD_GET_HARD_LIMIT.invoke(mod)).floatValue();
                        if (MOD_GET_MAX_SPEED != null)
                            vlim = ((Number) MOD_GET_MAX_SPEED.invoke(mod)).floatValue();
                    } } catch (Throwable ignore) {}
            }
            // Called on every accepted sample. noteModule returns early when vmod is still -1.
            noteModule(vmod, vlim, amag, amod, hlim);

            // zoom + viewport width，缺失 = -1（不丢 sample）
            float ufZoom = -1f, ufVisW = -1f;
            // A missing zoom or width stays -1 and the sample is still recorded; record only skips
            // that statistic.
            try {
                if (ENG_GET_UIDATA != null && UIDATA_GET_CAMPAIGN_ZOOM != null) {
                    Object uid = ENG_GET_UIDATA.invoke(eng);
                    // The Object result is cast to float through unboxing, so a non-Float return
                    // would throw into the empty catch and leave -1.
                    if (uid != null) ufZoom = (float) UIDATA_GET_CAMPAIGN_ZOOM.invoke(uid); }
            } catch (Throwable ignore) {}
            try {
                if (ENG_GET_VIEWPORT != null && VP_GET_VISIBLE_WIDTH != null) {
                    Object vp = ENG_GET_VIEWPORT.invoke(eng);
                    // The same reading pattern as zoom, but for the viewport's visible width.
                    if (vp != null) ufVisW = (float) VP_GET_VISIBLE_WIDTH.invoke(vp); }
            } catch (Throwable ignore) {}

            // The raw fleet position is read separately from smoothTarget, so noteDual can compare
            // it with the module position.
            float fleetX = FIELD_X.getFloat(fleetLoc);
            float fleetY = FIELD_Y.getFloat(fleetLoc);
            // 对比 module 位置与 fleet 位置的步长
            if (FLEET_GET_MOVE_MODULE != null) {
                // noteDual must run before record. It reads lastX and lastY, which still hold the
                // previous recorded point at this moment.
                try {
                    Object mod = FLEET_GET_MOVE_MODULE.invoke(fleet);
                    if (mod != null && MOD_GET_LOCATION != null) {
                        Object ml = MOD_GET_LOCATION.invoke(mod);
                        if (ml != null) noteDual(FIELD_X.getFloat(ml), FIELD_Y.getFloat(ml), fleetX, fleetY, sp); } }
                catch (Throwable ignore) {} }
            // The recorded point is the module location when available, otherwise the fleet
            // location. The returned displacement is not used here.
            record(FIELD_X.getFloat(smoothTarget), FIELD_Y.getFloat(smoothTarget), sp, frame, ufZoom, ufVisW);
        } catch (Throwable ignore) {
            // 诊断路径静默吞错
        }
    }
    /**
     * Converts a vector into degrees in the range 0 to 360. For example, (0, -1) gives atan2 =
     * -90, which becomes 270.
     */
    private static float angOf(float dx, float dy) {
        float a = (float) Math.toDegrees(Math.atan2(dy, dx));
        return a < 0 ? a + 360f : a; }
    /**
     * Smallest unsigned angle between two headings, from 0 to 180 degrees.
     */
    private static float angDiff(float a, float b) {
        // Java's % keeps the sign of the dividend, so negative results are shifted up first. For
        // example, a=10, b=350 gives -340, then 20.
        float d = (a - b) % 360f;
        if (d < 0) d += 360f;
        // Differences above 180 wrap around. For example, 340 becomes 20, so 350 and 10 are 20
        // degrees apart.
        return d > 180f ? 360f - d : d; }

    /** 一次性解析反射句柄；CampaignEngine 未就绪时返回 false 留待重试，解析失败 → REFLECT_DEAD。 */
    private static boolean resolve() {
        // Reads the volatile flags once without locking; most calls return here after the first
        // successful resolve.
        if (REFLECT_DEAD) return false;
        if (REFLECT_TRIED) return true;
        // Double-checked under the class lock so the handles are resolved by only one thread.
        synchronized (MotionTrace.class) {
            if (REFLECT_DEAD) return false;
            if (REFLECT_TRIED) return true;
            // First checks that the engine has a live instance. Any failure here returns false
            // without setting REFLECT_DEAD, so the caller retries on a later tick.
            try {
                Class<?> eng = Class.forName("com.fs.starfarer.campaign.CampaignEngine", false,
                        MotionTrace.class.getClassLoader());
                Object inst = eng.getMethod("getInstance").invoke(null);
                // A null instance means the engine is not ready yet. This is treated as a retry
                // case, not a failure.
                if (inst == null) return false;
            } catch (Throwable ignore) { return false; }
            // From here on, a failure of any required handle sets REFLECT_DEAD and turns
            // diagnostics off permanently.
            try {
                ClassLoader cl = MotionTrace.class.getClassLoader();
                Class<?> eng = Class.forName("com.fs.starfarer.campaign.CampaignEngine", false, cl);
                // The required handles are made accessible before use.
                ENG_GET_INSTANCE = eng.getMethod("getInstance");
                ENG_GET_CURRENT_LOCATION = eng.getMethod("getCurrentLocation");
                ENG_GET_INSTANCE.setAccessible(true);
                ENG_GET_CURRENT_LOCATION.setAccessible(true);
                Class<?> fleet = Class.forName("com.fs.starfarer.campaign.fleet.CampaignFleet", false, cl);
                // 取返回 CampaignFleet 的非 bridge/synthetic 版本
                ENG_GET_PLAYER_FLEET = null;
                // Filters getPlayerFleet overloads down to the one returning the fleet class or a
                // subtype, skipping bridge and synthetic copies that may have a wider return type.
                for (Method m : eng.getMethods()) {
                    if (!m.getName().equals("getPlayerFleet")) continue;
                    if (m.getParameterCount() != 0) continue;
                    if (!fleet.isAssignableFrom(m.getReturnType())) continue;
                    if (m.isBridge() || m.isSynthetic()) continue;
                    ENG_GET_PLAYER_FLEET = m;
                    break;
                }
                // Missing this method is fatal and is reported through the catch below.
                if (ENG_GET_PLAYER_FLEET == null)
                    throw new NoSuchMethodException("CampaignEngine.getPlayerFleet() 没有返回 CampaignFleet 的非 bridge 版本");
                ENG_GET_PLAYER_FLEET.setAccessible(true);
                FLEET_GET_LOCATION = fleet.getMethod("getLocation");
                FLEET_GET_LOCATION.setAccessible(true);
                FLEET_GET_VELOCITY = fleet.getMethod("getVelocity");
                FLEET_GET_VELOCITY.setAccessible(true);
                // module 反射失败不影响 resolve 返回 true
                try {
                    // The movement-module group is optional: if it fails, FLEET_GET_MOVE_MODULE
                    // may stay null and every module block in sampleInternal is skipped.
                    Class<?> smoothMod = Class.forName("com.fs.starfarer.campaign.fleet.SmoothMovementModule", false, cl);
                    Method moduleGetter = null;
                    // Takes the first zero-argument getMovementModule whose return type is the
                    // module class or a subtype.
                    for (Method m : fleet.getMethods()) {
                        if (!m.getName().equals("getMovementModule")) continue;
                        if (m.getParameterCount() != 0) continue;
                        if (!smoothMod.isAssignableFrom(m.getReturnType())) continue;
                        moduleGetter = m; break;
                    }
                    // The module getters are assigned only when the module accessor was found.
                    if (moduleGetter != null) {
                        FLEET_GET_MOVE_MODULE = moduleGetter;
                        FLEET_GET_MOVE_MODULE.setAccessible(true);
                        MOD_GET_VELOCITY = smoothMod.getMethod("getVelocity");
                        MOD_GET_ACCEL_VEC = smoothMod.getMethod("getAccelVector");
                        MOD_GET_ACCELERATION = smoothMod.getMethod("getAcceleration");
                        MOD_GET_HARD_LIMIT = smoothMod.getMethod("getHardSpeedLimit");
                        MOD_GET_MAX_SPEED = smoothMod.getMethod("getMaxSpeed");
                        MOD_GET_LOCATION = smoothMod.getMethod("getLocation");
                        // dest / facing / stats 一组，任一失败整组置空
                        try {
                            // Destination, facing, stats, battle and the multiplier chain form one
                            // group. If any of them is missing, all six are cleared so no caller
                            // sees a half-filled group.
                            FLEET_GET_MOVE_DEST = fleet.getMethod("getMoveDestination");
                            FLEET_GET_FACING = fleet.getMethod("getFacing");
                            FLEET_GET_STATS = fleet.getMethod("getStats");
                            FLEET_GET_BATTLE = fleet.getMethod("getBattle");
                            // The stats and multiplier classes are taken from the declared return
                            // types, so neither class name has to be known.
                            STATS_GET_ACCEL_MULT = FLEET_GET_STATS.getReturnType().getMethod("getAccelerationMult");
                            MSTAT_GET_MODIFIED = STATS_GET_ACCEL_MULT.getReturnType().getMethod("getModifiedValue");
                        } catch (Throwable ignore) {
                            // Clearing all of them keeps the blocks in sampleInternal consistent,
                            // since each one checks a different subset of these handles.
                            FLEET_GET_MOVE_DEST = null;
                            FLEET_GET_FACING = null;
                            FLEET_GET_STATS = null;
                            FLEET_GET_BATTLE = null;
                            STATS_GET_ACCEL_MULT = null;
                            MSTAT_GET_MODIFIED = null;
                        }
                        // Every module getter was set by getMethod above, which throws instead of
                        // returning null, so this loop only sees non-null handles.
                        Method[] moduleGetters = {
                            MOD_GET_VELOCITY, MOD_GET_ACCEL_VEC, MOD_GET_ACCELERATION,
                            MOD_GET_HARD_LIMIT, MOD_GET_MAX_SPEED, MOD_GET_LOCATION };
                        for (Method m : moduleGetters) m.setAccessible(true);
                    }
                } catch (Throwable ignore) {}
                // 引擎光晕链：fleet.getFleetView → getViews → engineGlow → getAccelFader → getBrightness
                try {
                    // The glow chain is all-or-nothing as well: a failure at any link clears all
                    // five handles.
                    FLEET_GET_FLEET_VIEW = fleet.getMethod("getFleetView");
                    VIEW_GET_VIEWS = Class.forName("com.fs.starfarer.campaign.fleet.CampaignFleetView", false, cl)
                            .getMethod("getViews");
                    // engineGlow is a declared field, so getDeclaredField plus setAccessible is
                    // needed even when the field is not public.
                    VIEW_ENGINE_GLOW = Class.forName("com.fs.starfarer.campaign.fleet.CampaignFleetMemberView", false, cl)
                            .getDeclaredField("engineGlow");
                    VIEW_ENGINE_GLOW.setAccessible(true);
                    GLOW_GET_ACCEL_FADER = Class.forName("com.fs.starfarer.campaign.fleet.CampaignShipEngineGlow", false, cl)
                            .getMethod("getAccelFader");
                    FADER_GET_BRIGHTNESS = Class.forName("com.fs.graphics.util.Fader", false, cl)
                            .getMethod("getBrightness");
                } catch (Throwable ignore) {
                    // Clearing the five handles makes the glow block in sampleInternal skip
                    // itself.
                    FLEET_GET_FLEET_VIEW = null;
                    VIEW_GET_VIEWS = null;
                    VIEW_ENGINE_GLOW = null;
                    GLOW_GET_ACCEL_FADER = null;
                    FADER_GET_BRIGHTNESS = null; }
                // The frame field and vector classes are required. A failure here makes resolve
                // permanently dead, even though the optional groups above already succeeded.
                CAMPAIGN_FRAME = Class.forName("com.fs.starfarer.campaign.CampaignState", false, cl).getField("frame");
                CAMPAIGN_FRAME.setAccessible(true);
                // Loaded through this class's loader, so these fields read the same vector class
                // the engine returns.
                Class<?> vec2 = Class.forName("org.lwjgl.util.vector.Vector2f", false, cl);
                FIELD_X = vec2.getField("x");
                FIELD_Y = vec2.getField("y");
                // Optional UI zoom handle. It picks the first non-bridge, zero-argument getUIData
                // whose return type matches.
                try {
                    Class<?> uiDataClass = Class.forName("com.fs.starfarer.campaign.CampaignUIPersistentData", false, cl);
                    ENG_GET_UIDATA = null;
                    // The handle is cleared before the search, so a failed search leaves it null.
                    for (Method m : eng.getMethods()) {
                        if (!m.getName().equals("getUIData")) continue;
                        if (m.getParameterCount() != 0) continue;
                        if (m.isBridge() || m.isSynthetic()) continue;
                        if (!uiDataClass.isAssignableFrom(m.getReturnType())) continue;
                        ENG_GET_UIDATA = m; break; }
                    // The zoom getter is only looked up after getUIData was found; otherwise both
                    // stay unusable.
                    if (ENG_GET_UIDATA != null) { ENG_GET_UIDATA.setAccessible(true);
                        UIDATA_GET_CAMPAIGN_ZOOM = uiDataClass.getMethod("getCampaignZoom");
                        UIDATA_GET_CAMPAIGN_ZOOM.setAccessible(true); }
                } catch (Throwable ignore) {}
                // Optional viewport width. The cast in sampleInternal expects a boxed float
                // result.
                try {
                    Class<?> viewportClass = Class.forName("com.fs.starfarer.combat.CombatViewport", false, cl);
                    ENG_GET_VIEWPORT = eng.getMethod("getViewport");
                    ENG_GET_VIEWPORT.setAccessible(true);
                    VP_GET_VISIBLE_WIDTH = viewportClass.getMethod("getVisibleWidth");
                    VP_GET_VISIBLE_WIDTH.setAccessible(true);
                } catch (Throwable ignore) {}
                // Optional fast-forward check. Without it every frame is sampled, including
                // fast-forward iterations.
                try {
                    ENG_IS_FF_ITER = eng.getMethod("isFastForwardIteration");
                    ENG_IS_FF_ITER.setAccessible(true);
                } catch (Throwable ignore) { ENG_IS_FF_ITER = null; }
                // Set only after every handle has been written, so a reader that sees the volatile
                // true also sees all of them.
                REFLECT_TRIED = true;
                return true;
            } catch (Throwable t) {
                // A fatal failure is logged once. If the log itself throws, the message goes to
                // standard error instead.
                REFLECT_DEAD = true;
                try { ActiveStats.log("[motion] 反射句柄解析失败，诊断关闭: " + t); } catch (Throwable ignore) {
                    System.err.println("[astats][motion] 反射句柄解析失败: " + t);
                }
                return false;
            }
        }
    }

    /**
     * modLimitMax uses -2 to mean no hard limit was seen in this window, matching the sentinel
     * passed from sampleInternal.
     */
    private static float modLimitMax = -2f;
    /**
     * Holds the first positive max speed seen in the window; later values are ignored until the
     * window resets.
     */
    private static float modMaxSpeedSeen;
    /**
     * Counts samples where a hard limit of 0 or more was reported.
     */
    private static int modLimitActiveFrames;

    /** 本窗口的目的地距离 / 朝向 / 加速 / 光晕统计。 */
    private static int tAccN;
    /**
     * Samples within 10 px of the move destination, out of tAccN.
     */
    private static int tDestLt10;
    /**
     * Samples taken while the fleet reported a battle.
     */
    private static int tBattleN;
    /**
     * The -1 starting values mark distance and angle extremes as not yet seen; flush prints them
     * as -1.000 if nothing was recorded.
     */
    private static float tDestMin = -1f;
    private static float tDestMax = -1f;
    private static float tDestSum;
    private static float tAngMax = -1f;
    /**
     * Peak acceleration-vector size and the last acceleration multiplier; both start at -1 to mean
     * not read.
     */
    private static float tAccelVecMax = -1f;
    private static float tAccelMultLast = -1f;
    /**
     * Largest angle between facing and acceleration direction, checked only on samples where the
     * acceleration vector passed the multiplier test.
     */
    private static float tAccAngMax = -1f;
    /**
     * Number of samples where the acceleration vector passed the 12 × multiplier test.
     */
    private static int tAccelOverride;
    /**
     * tPredDec and tPredAcc split the classified samples; flush prints them as tPredDec/tPredAcc.
     */
    private static int tPredDec;
    private static int tPredAcc;
    /**
     * Glow counters are long because they add up one count per ship per sample across a whole
     * window.
     */
    private static long tGlowOn;
    private static long tGlowTotal;
    private static float tGlowMax = -1f;
    /**
     * Snapshot of the last sample's facing, acceleration and velocity; -1 facing means it was
     * never read.
     */
    private static float tLastFace = -1f;
    private static float tLastAccX;
    private static float tLastAccY;
    private static float tLastVelX;
    private static float tLastVelY;

    /** fleet 步长 / module 步长的比值统计。 */
    private static double gateRatioSum;
    /**
     * Number of steps that produced a fleet-to-module ratio; it divides the gate sums in flush.
     */
    private static int gateN;

    /**
     * Adds one movement-module speed reading to the window statistics. Readings with negative
     * speed mean not available and are ignored entirely, including the hard-limit part.
     */
    public static void noteModule(float vmod, float maxSpeed, float accelMag, float accel, float hardLimit) {
        if (!ENABLED) return;
        if (vmod < 0f) return;
        modVelSum += vmod;
        modVelN++;
        if (vmod > modVelMax) modVelMax = vmod;
        // Only the first positive max speed in the window is kept, so a change within the window
        // is not shown.
        if (maxSpeed > 0f && modMaxSpeedSeen == 0f) modMaxSpeedSeen = maxSpeed;
        // The 2% margin ignores tiny numeric overshoot. For example, max 100 with speed 101.5 is
        // not counted, while 103 counts with an excess of 3.
        if (maxSpeed > 0f && vmod > maxSpeed * 1.02f) {
            modOvershootFrames++;
            float over = vmod - maxSpeed;
            if (over > modOvershootMax) modOvershootMax = over;
        }
        // The sentinel -2 from sampleInternal and any other negative value keep the limit counters
        // untouched.
        if (hardLimit >= 0f) {
            modLimitActiveFrames++;
            if (hardLimit > modLimitMax) modLimitMax = hardLimit;
        }
    }

    /**
     * The ratio extremes start at MAX_VALUE and 0 so the first ratio sets the minimum; ratios are
     * never negative.
     */
    private static float gateRatioMin = Float.MAX_VALUE;
    private static float gateRatioMax;
    private static double gateFleetSum;
    private static double gateModuleSum;
    /**
     * NaN means there is no previous module position, so the first call after a reset only stores
     * the position.
     */
    private static float prevModX = Float.NaN;
    private static float prevModY = Float.NaN;

    /**
     * Compares this step of the movement-module position with the step of the fleet position
     * measured from the last recorded point. It must be called before record, which overwrites
     * lastX and lastY.
     */
    public static void noteDual(float modX, float modY, float fleetX, float fleetY, float speed) {
        if (!ENABLED) return;
        // The previous module position is saved and replaced before the early returns, so each
        // call moves the reference forward even when no ratio is produced.
        float pmx = prevModX, pmy = prevModY;
        prevModX = modX;
        prevModY = modY;
        if (Float.isNaN(pmx) || Float.isNaN(pmy)) return;
        float mdx = modX - pmx, mdy = modY - pmy;
        // Without a recorded point there is nothing to measure the fleet step against.
        if (!hasLast) return;
        // lastX and lastY hold the point last passed to record, which in sampleInternal is the
        // module location whenever it can be read.
        float fdx = fleetX - lastX, fdy = fleetY - lastY;
        float modStep = (float) Math.sqrt(mdx * mdx + mdy * mdy);
        float fleetStep = (float) Math.sqrt(fdx * fdx + fdy * fdy);
        // Module steps under 1e-4 px are skipped so a stationary module does not produce a huge or
        // infinite ratio.
        if (modStep < 1e-4f) return;
        // Example: a module step of 2 px and a fleet step of 1.8 px give 0.9.
        float ratio = fleetStep / modStep;
        gateRatioSum += ratio;
        gateN++;
        gateFleetSum += fleetStep;
        gateModuleSum += modStep;
        if (ratio < gateRatioMin) gateRatioMin = ratio;
        if (ratio > gateRatioMax) gateRatioMax = ratio;
    }

    /** 墙钟 dt 及相邻比值统计。 */
    private static final float[] wdtBuf = new float[SAMPLE_CAP];
    /**
     * wdtN, wdtSum and wdtSqSum describe wall dt values reported through noteWallDt; flush turns
     * them into a coefficient of variation with cvOf.
     */
    private static int wdtN;
    private static double wdtSum;
    private static double wdtSqSum;
    /**
     * Ratios of each reported wall dt to the wall interval of the last record call.
     */
    private static final float[] wratioBuf = new float[SAMPLE_CAP];
    private static int wratioN;
    private static double wratioSum;
    private static double wratioSqSum;
    /**
     * Game seconds reported by noteEngineDt since engineWallT0; takeEngineSpeedRatio divides them
     * by wall time.
     */
    private static double engineGameSec;
    /**
     * Zero means the measuring interval has not started; the first takeEngineSpeedRatio call
     * starts it.
     */
    private static long engineWallT0;
    /**
     * Wall interval of the latest record call with a valid dt. It is the denominator for wall
     * ratios and is cleared at each window reset.
     */
    private static float lastRecordDtWall;
    /**
     * The last wall dt reported, used by record to compute a speed adjusted by the reported dt. It
     * is volatile and is not cleared at window reset.
     */
    private static volatile float prevWdt;

    /**
     * Adds game time for the engine speed ratio. Zero, negative, NaN and infinite values are
     * ignored.
     */
    public static void noteEngineDt(float dt) {
        if (!ENABLED) return;
        if (dt > 0f && !Float.isNaN(dt) && !Float.isInfinite(dt)) engineGameSec += dt;
    }

    /** 游戏时间 / 墙钟时间；区间不足 0.5 秒返回 -1。 */
    public static float takeEngineSpeedRatio() {
        // While diagnostics are off the ratio is always reported as unknown.
        if (!ENABLED) return -1f;
        long now = System.nanoTime();
        // The first call only starts the interval and clears game time gathered before it.
        if (engineWallT0 == 0L) {
            engineWallT0 = now;
            engineGameSec = 0;
            return -1f;
        }
        double wallSec = (now - engineWallT0) / 1e9;
        // Under 0.5 s of wall time returns -1 but keeps the interval open, so game time keeps
        // adding until enough wall time has passed.
        if (wallSec < 0.5) return -1f;
        // Example: 1.2 game seconds over 0.6 wall seconds give 2.0. The interval restarts from now
        // after that.
        float ratio = (float) (engineGameSec / wallSec);
        engineWallT0 = now;
        engineGameSec = 0;
        return ratio;
    }

    /**
     * Adds one wall dt to the window statistics; zero or negative values are ignored.
     */
    public static void noteWallDt(float wallDt) {
        if (!ENABLED || wallDt <= 0f) return;
        // The sums stop with the buffers at SAMPLE_CAP, since cvOf divides them by the buffered
        // count.
        if (wdtN < wdtBuf.length) {
            wdtSum += wallDt;
            wdtSqSum += (double) wallDt * wallDt;
            wdtBuf[wdtN++] = wallDt;
        }
        // Stored for record's adjusted speed even before any ratio can be formed.
        prevWdt = wallDt;
        // No ratio is formed until record has set a wall interval in this window, which also keeps
        // a division by zero from happening.
        if (lastRecordDtWall > 0f) {
            // Example: a reported 0.020 s against a record interval of 0.016 s gives 1.25.
            float ratio = wallDt / lastRecordDtWall;
            if (wratioN < wratioBuf.length) {
                wratioSum += ratio;
                wratioSqSum += (double) ratio * ratio;
                wratioBuf[wratioN++] = ratio;
            }
        }
    }

    /** 以 noteWallDt 给出的 dt 折算的速度。 */
    private static final float[] vAdjBuf = new float[SAMPLE_CAP];
    /**
     * Speeds computed as displacement divided by the last wall dt reported through noteWallDt
     * instead of the interval between record calls.
     */
    private static int vAdjN;
    private static double vAdjSum;
    private static double vAdjSqSum;

    /** 由和与平方和算变异系数（%）；样本不足或均值非正返回 -1。 */
    private static float cvOf(double sum, double sqSum, int count) {
        // Needs at least two values. A non-positive mean has no meaningful relative spread, so -1
        // is returned.
        if (count < 2) return -1f;
        double mean = sum / count;
        if (mean <= 0) return -1f;
        // Population variance as E[x²] − mean². For example, values 2 and 4 give sum 6 and squared
        // sum 20, so mean 3, variance 1, result 33.3%.
        double var = sqSum / count - mean * mean;
        // Rounding can make the difference slightly negative, so it is clamped to 0 before the
        // square root.
        if (var < 0) var = 0;
        return (float) (Math.sqrt(var) / mean * 100.0);
    }

    /**
     * Ratios from noteDtRatio, at most SAMPLE_CAP per window. dtRatioSum only adds buffered
     * values, so its mean matches the buffer.
     */
    private static final float[] dtRatioBuf = new float[SAMPLE_CAP];
    private static int dtRatioN;
    private static double dtRatioSum;
    /**
     * Counts every accepted ratio, including ones that overflowed the buffer.
     */
    private static int dtRatioOk;

    /**
     * Stores a/b after rejecting a ≤ 0, b ≤ 1e-6 and any non-finite or non-positive result.
     */
    public static void noteDtRatio(float a, float b) {
        if (!ENABLED) return;
        if (a <= 0f || b <= 1e-6f) return;
        float ratio = a / b;
        if (Float.isNaN(ratio) || Float.isInfinite(ratio) || ratio <= 0f) return;
        // Stops buffering once full, and the sum with it, since dtRatioCv divides it by the
        // buffered count.
        if (dtRatioN < dtRatioBuf.length) { dtRatioBuf[dtRatioN++] = ratio; dtRatioSum += ratio; }
        dtRatioOk++;
    }

    /**
     * Two-pass population coefficient of variation of the buffered ratios, in percent. It needs at
     * least 8 values and a mean above 1e-9, otherwise -1.
     */
    private static double dtRatioCv() {
        if (dtRatioN < 8) return -1;
        double mean = dtRatioSum / dtRatioN;
        if (mean <= 1e-9) return -1;
        double var = 0;
        // Squared deviations are computed from the stored values rather than running sums, which
        // keeps precision for ratios close to each other.
        for (int k = 0; k < dtRatioN; k++) {
            double e = dtRatioBuf[k] - mean;
            var += e * e;
        }
        return Math.sqrt(var / dtRatioN) / mean * 100.0;
    }

    /**
     * Records a bare position with no speed and no frame number; speed -1 and frame -1 leave the
     * velocity and frame-step statistics out.
     */
    public static float sample(float x, float y) {
        return record(x, y, -1f, -1L); }

    /**
     * Same as the full record with zoom and width unknown (-1).
     */
    static float record(float x, float y, float vel, long frame) {
        return record(x, y, vel, frame, -1f, -1f); }

    /**
     * 记录一个位置样本，返回与上一样本的位移；第一个样本只存位置，返回 -1。
     * 满 WINDOW 个样本时汇总并重置窗口。
     */
    static float record(float x, float y, float vel, long frame, float zoom, float visW) {
        // winStartMs is 0 only before the first record after class load or after __testReset, so
        // the begin line is logged once per such start. The window reset below sets it to the
        // current time.
        if (winStartMs == 0L) {
            winStartMs = System.currentTimeMillis();
            logBegin();
        }
        // The first sample with a real frame number fixes the window's starting frame for the fps
        // estimate in flush.
        if (winStartFrame < 0L && frame >= 0L) winStartFrame = frame;
        // The first sample only sets the reference point and the window start; it adds no
        // displacement and returns -1.
        if (!hasLast) {
            lastX = x;
            lastY = y;
            hasLast = true;
            lastRecordFrame = frame;
            winFirstX = x;
            winFirstY = y;
            winFirstSet = true;
            return -1f;
        }
        // Any gap over 40 ms between record calls counts as slow. The gap to the previous slow
        // sample is stored in sample-index units.
        if (winStartMs > 0L) {
            long nowMs = System.currentTimeMillis();
            if (lastFrameMs > 0L && nowMs - lastFrameMs > 40L) {
                // Example: slow samples at index 10 and 25 store a gap of 15.
                if (slowFrameIdx >= 0L) {
                    long gap = sFrameIdx - slowFrameIdx;
                    if (slowGapN < slowGaps.length) slowGaps[slowGapN++] = (int) gap;
                }
                slowFrameIdx = sFrameIdx;
                slowCount++;
            }
            // Updated on every accepted sample, so each check measures only the last interval.
            lastFrameMs = nowMs;
        }
        sFrameIdx++;
        // The previous point is saved before lastX and lastY move forward, because logRaw prints
        // both ends of the step.
        float dx = x - lastX, dy = y - lastY;
        float prevX = lastX, prevY = lastY;
        lastX = x;
        lastY = y;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // 与上一步方向比较：反向 / 转向
        if ((prevDirX != 0f || prevDirY != 0f) && d > EPS) {
            float along = dx * prevDirX + dy * prevDirY;
            // along is the projection onto the previous unit direction, so along/d is the cosine
            // of the turn angle.
            float cos = along / d;
            // A cosine below -0.5 means a turn of more than 120 degrees, counted as going back.
            // along is negative here, so backMax keeps the most negative projection.
            if (cos < -0.5f) {
                backN++;
                backSum += along;
                if (along < backMax) backMax = along;
            }
            // Cosines between -0.5 and 0.5 (turns of 60 to 120 degrees) count as sideways turns.
            if (Math.abs(cos) < 0.5f) turnN++;
        }
        // Negative zoom or width means not read and is left out.
        if (zoom >= 0f) {
            if (zoom < zoomMin) zoomMin = zoom;
            if (zoom > zoomMax) zoomMax = zoom;
            zoomSum += zoom;
            zoomSqSum += (double) zoom * zoom;
            zoomN++;
        }
        if (visW >= 0f) {
            if (visW < visWMin) visWMin = visW;
            if (visW > visWMax) visWMax = visW;
            visWN++;
        }
        // step is -1 when either frame number is unknown; otherwise 1, 2, or 3 for any other
        // difference, including 0 or a negative one.
        int step = -1;
        if (frame >= 0L && lastRecordFrame >= 0L) {
            long fd = frame - lastRecordFrame;
            if (fd == 1L) { frameStep1++; step = 1; }
            else if (fd == 2L) { frameStep2++; step = 2; }
            else { frameStepGt2++; step = 3; }
        }
        // Updated even when this frame is -1, so a later sample after an unknown frame is not
        // compared against an old frame.
        lastRecordFrame = frame;
        // Outlier lines need at least 8 samples so the mean is stable, and at most
        // MAX_RAW_PER_WINDOW are printed per window.
        if (sampleN >= 8 && rawCount < MAX_RAW_PER_WINDOW) {
            float mean = sumSeen / sampleN;
            // Example: a window mean of 2.0 px and a step of 17 px prints a raw line, since 17 > 8
            // × 2.0.
            if (mean > EPS && d > mean * RAW_FACTOR) {
                rawCount++;
                logRaw(x, y, prevX, prevY, d, vel, frame, step, mean);
            }
        }
        // prevDelta is -1 until a first displacement exists in this window, so jerk starts with
        // the second displacement.
        if (prevDelta >= 0f) {
            float jerk = Math.abs(d - prevDelta);
            accelSum += jerk;
            if (jerk > accelMax) accelMax = jerk;
            accelN++;
        }
        prevDelta = d;
        // lastRecNs is 0 for the first sample after a window reset, so wall-clock speed and
        // direction restart cleanly in each window.
        if (lastRecNs > 0L) {
            float dtW = (System.nanoTime() - lastRecNs) / 1e9f;
            // Wall intervals outside (0, 0.5) s are ignored, so a long pause does not produce a
            // near-zero speed.
            if (dtW > 0f && dtW < 0.5f) {
                lastRecordDtWall = dtW;
                // Example: 2 px over 0.016 s gives 125 px per second.
                float vW = d / dtW;
                // Uses the reported wall dt instead of the measured interval, so the two speed
                // spreads can be compared in flush.
                if (prevWdt > 0f) {
                    float vAdj = d / prevWdt;
                    vAdjSum += vAdj;
                    vAdjSqSum += (double) vAdj * vAdj;
                    if (vAdjN < vAdjBuf.length) vAdjBuf[vAdjN++] = vAdj;
                }
                vWallSum += vW;
                if (vWallN < vWallBuf.length) vWallBuf[vWallN++] = vW;
                // 沿上一步方向 / 垂直方向的速度分量
                if (prevDirX != 0f || prevDirY != 0f) {
                    // The cross product gives the sideways part of the step. Example: previous
                    // direction (1,0) with step (3,4) over 0.1 s gives 30 along and 40 across, in
                    // px per second.
                    float para = (dx * prevDirX + dy * prevDirY) / dtW;
                    float perp = Math.abs(dx * prevDirY - dy * prevDirX) / dtW;
                    paraSum += para;
                    perpSum += perp;
                    paraSqSum += (double) para * para;
                    perpSqSum += (double) perp * perp;
                    dirN++;
                }
                // The direction is updated only for steps over 1e-4 px, so a pause keeps the last
                // real heading.
                if (d > 1e-4f) {
                    prevDirX = dx / d;
                    prevDirY = dy / d;
                }
            }
        }
        // Set after the checks above, so the next interval is measured from the end of this call.
        lastRecNs = System.nanoTime();
        // sampleN is always below WINDOW here, so the write is in bounds.
        deltas[sampleN] = d;
        vels[sampleN] = vel;
        sampleN++;
        sumSeen += d;
        sSamples++;
        // When the window is full, flush runs first and then every window statistic resets. The
        // position, lastRecordFrame, the direction-free counters and the lifetime totals carry over.
        if (sampleN >= WINDOW) {
            flush();
            sampleN = 0;
            sumSeen = 0f;
            rawCount = 0;
            frameStepGt2 = 0;
            frameStep2 = 0;
            frameStep1 = 0;
            skipInWindow = 0;
            mergedInWindow = 0;
            // The dt and clamp statistics fed by noteDtSample are cleared here as well, so they
            // also cover only one window.
            dtN = 0;
            overClampCount = 0;
            sumTarget = 0;
            sumClamped = 0;
            winStartMs = System.currentTimeMillis();
            winStartFrame = -1L;
            prevDelta = -1f;
            accelSum = 0;
            accelMax = 0f;
            accelN = 0;
            gateRatioSum = 0;
            gateN = 0;
            gateRatioMin = Float.MAX_VALUE;
            gateRatioMax = 0f;
            gateFleetSum = 0;
            gateModuleSum = 0;
            // Module positions restart as NaN, so the first noteDual in the new window only sets
            // the reference point.
            prevModX = Float.NaN;
            prevModY = Float.NaN;
            modVelSum = 0;
            modVelMax = 0f;
            modVelN = 0;
            modOvershootFrames = 0;
            modOvershootMax = 0f;
            modLimitMax = -2f;
            modMaxSpeedSeen = 0f;
            modLimitActiveFrames = 0;
            tAccN = 0;
            tDestLt10 = 0;
            tBattleN = 0;
            tDestMin = -1f;
            tDestMax = -1f;
            tDestSum = 0f;
            tAngMax = -1f;
            tAccelVecMax = -1f;
            tAccelMultLast = -1f;
            tAccAngMax = -1f;
            tAccelOverride = 0;
            tPredDec = 0;
            tPredAcc = 0;
            tGlowOn = 0L;
            tGlowTotal = 0L;
            tGlowMax = -1f;
            tLastFace = -1f;
            tLastAccX = 0f;
            tLastAccY = 0f;
            tLastVelX = 0f;
            tLastVelY = 0f;
            vAdjN = 0;
            vAdjSum = 0;
            vAdjSqSum = 0;
            wdtN = 0;
            wdtSum = 0;
            wdtSqSum = 0;
            wratioN = 0;
            wratioSum = 0;
            wratioSqSum = 0;
            // Cleared so the first noteWallDt of the new window forms no ratio until record has
            // measured an interval.
            lastRecordDtWall = 0f;
            dtRatioN = 0;
            dtRatioSum = 0;
            dtRatioOk = 0;
            vWallN = 0;
            vWallSum = 0;
            // With lastRecNs at 0, the first sample of the new window gets no wall-clock speed or
            // direction update.
            lastRecNs = 0L;
            prevDirX = 0f;
            prevDirY = 0f;
            paraSum = 0;
            perpSum = 0;
            paraSqSum = 0;
            perpSqSum = 0;
            dirN = 0;
            backN = 0;
            backSum = 0;
            backMax = 0f;
            turnN = 0;
            // The new window's net distance is measured from the last point of the old one.
            winFirstX = lastX;
            winFirstY = lastY;
            winFirstSet = hasLast;
            zoomMin = Float.MAX_VALUE;
            zoomMax = -Float.MAX_VALUE;
            zoomSum = 0;
            zoomSqSum = 0;
            zoomN = 0;
            visWMin = Float.MAX_VALUE;
            visWMax = -Float.MAX_VALUE;
            visWN = 0;
            dtsampN = 0;
            // Cleared so the first sampleInternal call of the new window does not measure a gap
            // across the flush.
            prevSampleNsForDt = 0L;
            slowestFrameMs = 0L;
            slowestFrameDt = 0f;
            simShareN = 0;
            simBeginNs = 0L;
            simAccumNs = 0L;
            // Clearing these makes the next simFrameMark only set its reference time.
            simLastFrameNs = 0L;
            slowCount = 0;
            slowGapN = 0;
            slowFrameIdx = -1L;
            lostClampSec = 0;
            totalWantSec = 0;
            lostClampFrames = 0;
            lostMaxOneFrame = 0f;
        }
        return d;
    }

    /**
     * Writes one outlier line. dt_eff is step length divided by speed. For example, 10 px at 300
     * px per second gives 0.033.
     */
    private static void logRaw(float x, float y, float prevX, float prevY, float d, float vel, long frame, int step,
            float mean) {
        try {
            StringBuilder sb = new StringBuilder("[motion-raw] frame=").append(frame).append(" d=").append(fmt(d))
                    .append(" d_over_seenmean=").append(fmt(d / mean)).append(" x=").append(fmt(x)).append(" y=")
                    .append(fmt(y)).append(" lastX=").append(fmt(prevX)).append(" lastY=").append(fmt(prevY));
            // The frame step and speed are printed only when they are known (step ≥ 0, speed ≥ 0).
            if (step >= 0) sb.append(" frameStep=").append(step);
            if (vel >= 0f) {
                sb.append(" vel=").append(fmt(vel));
                // Speeds of 0.01 or below are skipped so the division cannot blow up.
                if (vel > 0.01f) sb.append(" dt_eff=").append(fmt(d / vel));
            }
            ActiveStats.log(sb.toString());
        } catch (Throwable ignore) {}
    }

    /** 汇总当前窗口并写一条日志。 */
    private static void flush() {
        // Builds the whole summary line in one StringBuilder and logs it once. Every outside
        // report sits in its own try, so one failing probe only marks its own field with ?.
        try {
            // An empty window writes nothing and does not advance winIndex.
            if (sampleN <= 0) return;
            winIndex++;
            long elapsedMs = System.currentTimeMillis() - winStartMs;
            long frameDelta = -1L;
            try {
                // Frame counts come from the engine frame field. If it cannot be read or has gone
                // backwards, the sample count is used instead.
                long frameNow = CAMPAIGN_FRAME.getLong(null);
                if (winStartFrame >= 0L && frameNow >= winStartFrame) frameDelta = frameNow - winStartFrame;
            } catch (Throwable ignore) {}
            if (frameDelta < 0L) frameDelta = sampleN;
            // Example: 120 frames over 2000 ms give 60.0 fps; zero elapsed time prints ?.
            float fps = elapsedMs > 0L ? (float) (frameDelta * 1000.0 / elapsedMs) : -1f;
            float sum = 0f;
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            int zero = 0;
            float velSum = 0f;
            float velMin = Float.MAX_VALUE;
            float velMax = -Float.MAX_VALUE;
            int velN = 0;
            float dtEffSum = 0f;
            float dtEffMax = -Float.MAX_VALUE;
            int dtEffN = 0;
            for (int k = 0; k < sampleN; k++) {
                float d = deltas[k];
                sum += d;
                if (d < min) min = d;
                if (d > max) max = d;
                // Steps under EPS count as zero-motion samples for the zero percentage and for
                // BAD_ZERO.
                if (d < EPS) zero++;
                float v = vels[k];
                if (v >= 0f) {
                    velSum += v;
                    velN++;
                    if (v < velMin) velMin = v;
                    if (v > velMax) velMax = v;
                    // Effective dt is averaged only for samples with a usable speed above 0.01.
                    if (v > 0.01f) {
                        float dtEff = d / v;
                        dtEffSum += dtEff;
                        dtEffN++;
                        if (dtEff > dtEffMax) dtEffMax = dtEff;
                    }
                }
            }
            float mean = sum / sampleN;
            float var = 0f;
            for (int k = 0; k < sampleN; k++) {
                float e = deltas[k] - mean;
                var += e * e;
            }
            // Population standard deviation of the window's displacements.
            float sd = (float) Math.sqrt(var / sampleN);
            float cv = mean > 0f ? sd / mean * 100f : 0f;
            float zeroPct = (float) zero / sampleN * 100f;
            // The median is the base for the verdict, so a few large outliers do not hide a mostly
            // idle window.
            float med = median(deltas, sampleN);
            // 窗口首尾直线距离 / 路径总长
            if (winFirstSet) {
                float ndx = lastX - winFirstX;
                float ndy = lastY - winFirstY;
                float net = (float) Math.sqrt(ndx * ndx + ndy * ndy);
                // Example: 100 px net over a 125 px path gives 0.8; a path under EPS gives -1.
                pathEff = sum > EPS ? net / sum : -1f;
            } else {
                pathEff = -1f;
            }
            // A median under EPS gives infinity if there is any motion at all, and 1 if there is
            // none.
            float maxMin = med > EPS ? max / med : max > EPS ? Float.POSITIVE_INFINITY : 1f;
            float cvMed = med > 0f ? sd / med * 100f : cv;
            String verdict;
            // Verdicts are checked in order: median under 1e-4 is IDLE, more than 5% zero steps is
            // BAD_ZERO, max above 3 × median is BAD_JITTER, and spread above 50% of the median is
            // BAD_CV. For example, median 2 with max 7 gives BAD_JITTER.
            if (med < IDLE_MEAN) verdict = "IDLE";
            else if (zeroPct > 5f) verdict = "BAD_ZERO";
            else if (maxMin > 3f) verdict = "BAD_JITTER";
            else if (cvMed > 50f) verdict = "BAD_CV";
            else verdict = "OK";
            StringBuilder sb = new StringBuilder("[motion] win=").append(winIndex).append(" cfg=").append(cfgTag())
                    .append(" frames=").append(sampleN).append(" fps=")
                    .append(fps < 0f ? "?" : String.format(Locale.ROOT, "%.1f", fps)).append(" mean=")
                    .append(fmt(mean)).append(" med=").append(fmt(med)).append(" sd=").append(fmt(sd)).append(" cv=")
                    .append(fmt(cv)).append("%").append(" min=").append(fmt(min)).append(" max=").append(fmt(max))
                    .append(" maxmin=").append(Float.isInfinite(maxMin) ? "inf" : fmt(maxMin)).append(" zero=")
                    .append(zero).append(" (").append(fmt(zeroPct)).append("%)");
            if (velN > 0) {
                sb.append(" vel=").append(fmt(velSum / velN)).append(" velmin=").append(fmt(velMin))
                        .append(" velmax=").append(fmt(velMax));
            }
            if (dtEffN > 0) {
                sb.append(" dteff=").append(fmt(dtEffSum / dtEffN)).append(" dteffmax=").append(fmt(dtEffMax));
            }
            sb.append(" fs1=").append(frameStep1).append(" fs2=").append(frameStep2).append(" fsgt2=")
                    .append(frameStepGt2).append(" frameN=").append(StepMergeProbe.loopCount());
            sb.append(" raw=").append(rawCount).append(" skip=").append(skipInWindow).append(" merged=")
                    .append(mergedInWindow).append(" fpsdelta=").append(frameDelta).append('/').append(elapsedMs)
                    .append("ms");
            try {
                // Both speed ratios consume their intervals here, so each summary reports one
                // interval per window.
                float effSpeed = takeEngineSpeedRatio();
                float effLegacy = StepMergeProbe.takeSpeedRatio();
                sb.append(" effSpeed=").append(effSpeed < 0f ? "-" : fmt(effSpeed))
                        .append(" effLegacy=").append(effLegacy < 0f ? "-" : fmt(effLegacy))
                        .append(" gsMult=").append(fmt(readGameSpeedupMult())).append(" loopN=")
                        .append(StepMergeProbe.takeLoopCount()).append(" slotN=")
                        .append(StepMergeProbe.currentFrameN()).append(" ")
                        .append(StepMergeProbe.takeSubstepReport()).append(" ")
                        .append(StepMergeProbe.takeAdvanceEntryRatio());
            } catch (Throwable t) {
                sb.append(" effSpeed=?");
            }
            try {
                // Entity and switch fields are grouped in one try; if any call throws, all three
                // entity fields print ?.
                sb.append(" entityRaw=").append(StepMergeProbe.currentEntRaw()).append(" entityRepeat=")
                        .append(StepMergeProbe.currentEntRepeat()).append(" entityFirst=")
                        .append(StepMergeProbe.currentEntFirst()).append(" degraded=")
                        .append(StepMergeProbe.entityMergeDegraded());
                sb.append(" n=").append(fmt(MergeSwitches.dtMult(MergeSwitches.ENTITY))).append(" on=").append(MergeSwitches.on(MergeSwitches.ENTITY))
                        .append(" linear=").append(MergeSwitches.linear(MergeSwitches.ENTITY));
            } catch (Throwable t) {
                sb.append(" entityRaw=? entityRepeat=? entityFirst=?");
            }
            try {
                long econCalls = StepMergeProbe.currentEconCalls();
                long econSkipped = StepMergeProbe.currentEconSkipped();
                long econAdvanced = StepMergeProbe.currentEconAdvanced();
                sb.append(" econCalls=").append(econCalls).append(" econSkip=").append(econSkipped)
                        .append(" econAdv=").append(econAdvanced);
                // The skip percentage is printed only when at least one call was made, so no
                // division by zero happens.
                if (econCalls > 0L) {
                    sb.append(" econSkipPct=")
                            .append(String.format(Locale.ROOT, "%.2f", econSkipped * 100.0 / econCalls)).append('%');
                }
            } catch (Throwable t) {
                sb.append(" econCalls=?");
            }
            sb.append(" slow=").append(slowCount);
            // Gap stats are taken from a sorted copy. gapDev is |median − mean| / mean; for
            // example, gaps 10, 10, 40 give mean 20, median 10, so 0.50.
            if (slowGapN > 0) {
                int[] gaps = new int[slowGapN];
                System.arraycopy(slowGaps, 0, gaps, 0, slowGapN);
                Arrays.sort(gaps);
                sb.append(" gapMin=").append(gaps[0]).append(" gapMed=").append(gaps[gaps.length / 2])
                        .append(" gapMax=").append(gaps[gaps.length - 1]);
                long gapSum = 0L;
                for (int g : gaps) gapSum += g;
                double gapMean = (double) gapSum / gaps.length;
                double dev = Math.abs(gaps[gaps.length / 2] - gapMean);
                double denom = gapMean > 0 ? gapMean : 1.0;
                sb.append(" gapDev=").append(String.format(Locale.ROOT, "%.2f", dev / denom));
            }
            // The timing and gate details below are printed only when the window has at least one
            // jerk value.
            if (accelN > 0) {
                // This median is computed from deltas, the same array used for med above.
                float jerkMed = median(deltas, sampleN);
                double jerkAvg = accelSum / accelN;
                sb.append(" jerkAvg=").append(fmt((float) jerkAvg));
                sb.append(" jerkMax=").append(fmt(accelMax));
                if (jerkMed > EPS) {
                    sb.append(" jerkPct=")
                            .append(String.format(Locale.ROOT, "%.1f", jerkAvg / jerkMed * 100.0)).append('%');
                }
                sb.append(" jerkN=").append(accelN);
                float cvWdt = cvOf(wdtSum, wdtSqSum, wdtN);
                float cvRatio = cvOf(wratioSum, wratioSqSum, wratioN);
                float cvAdj = cvOf(vAdjSum, vAdjSqSum, vAdjN);
                sb.append(" vCvAdj=").append(cvAdj < 0f ? "?" : fmt(cvAdj)).append("% vAdjN=").append(vAdjN)
                        .append(" cvWdt=").append(cvWdt < 0f ? "?" : fmt(cvWdt)).append("% cvRatio=")
                        .append(cvRatio < 0f ? "?" : fmt(cvRatio)).append("% wdtN=").append(wdtN)
                        .append(" ratioN=").append(wratioN);
                sb.append(" ").append(StepMergeProbe.takeFixedStepReport()).append(" ")
                        .append(StepMergeProbe.fixedStepReport()).append(" ")
                        .append(StepMergeProbe.quantSmoothReport());
                // Called only on this branch, so the probe's step window is reset only when jerk
                // data exists.
                StepMergeProbe.resetStepWindow();
                if (gateN > 0) {
                    sb.append(" gate=").append(String.format(Locale.ROOT, "%.3f", gateRatioSum / gateN))
                            .append(" gateMin=").append(fmt(gateRatioMin)).append(" gateMax=")
                            .append(fmt(gateRatioMax)).append(" gateFleet=")
                            .append(fmt((float) (gateFleetSum / gateN))).append(" gateModule=")
                            .append(fmt((float) (gateModuleSum / gateN))).append(" gateN=").append(gateN);
                } else {
                    sb.append(" gate=?");
                }
                if (modVelN > 0) {
                    sb.append(" modVel=").append(fmt((float) (modVelSum / modVelN))).append(" modVelMax=")
                            .append(fmt(modVelMax)).append(" modMaxSpeed=").append(fmt(modMaxSpeedSeen))
                            .append(" overshoot=").append(modOvershootFrames).append('/').append(modVelN)
                            .append(" overshootMax=").append(fmt(modOvershootMax)).append(" hardLimitN=")
                            .append(modLimitActiveFrames).append(" hardLimitMax=").append(fmt(modLimitMax));
                } else {
                    sb.append(" modVel=?");
                }
                sb.append(" goSlowDrop=").append(StepMergeProbe.takeGoSlowRearmDropped());
                sb.append(" ").append(StepMergeProbe.takeScriptGuardLine());
                if (tAccN > 0) {
                    sb.append(" tF2=").append(fmt(tDestMin)).append("..").append(fmt(tDestMax)).append(" tF2avg=")
                            .append(fmt(tDestSum / tAccN)).append(" tF2lt10=").append(tDestLt10).append('/')
                            .append(tAccN).append(" tAngMax=").append(fmt(tAngMax)).append(" tAccAngMax=")
                            .append(fmt(tAccAngMax)).append(" tF4acc=").append(tAccelOverride).append(" tPredDec=")
                            .append(tPredDec).append('/').append(tPredAcc).append(" tGlow=").append(tGlowOn)
                            .append('/').append(tGlowTotal).append(" tGlowMax=").append(fmt(tGlowMax))
                            .append(" tFace=").append(fmt(tLastFace)).append(" tAcc=").append(fmt(tLastAccX))
                            .append(',').append(fmt(tLastAccY)).append(" tVel=").append(fmt(tLastVelX))
                            .append(',').append(fmt(tLastVelY)).append(" tAvel=").append(fmt(tAccelVecMax))
                            .append(" tAmult=").append(fmt(tAccelMultLast)).append(" tBattle=").append(tBattleN);
                } else {
                    sb.append(" tF2=?");
                }
                sb.append(" ").append(ContrailHelper.takeContrailReport());
                // Counters are added only when that feature is on.
                if (StatIndex.ENABLED) sb.append(" ").append(StatIndex.takeCountersLine());
                double ratioCv = dtRatioCv();
                sb.append(" dtRatioCv=")
                        .append(ratioCv < 0 ? "?" : String.format(Locale.ROOT, "%.1f", ratioCv)).append('%');
                sb.append(" wc=").append(AstatsConfig.getBoolean("dtsmooth.wallclock", true) ? "on" : "off")
                        .append(" ").append(StepMergeProbe.takeWallReport());
            }
            // The wall-speed spread needs at least 16 speeds, so a window with few valid intervals
            // prints nothing for it.
            if (vWallN >= 16) {
                double vMean = vWallSum / vWallN;
                double vVar = 0;
                for (int k = 0; k < vWallN; k++) {
                    double e = vWallBuf[k] - vMean;
                    vVar += e * e;
                }
                double vSd = Math.sqrt(vVar / vWallN);
                double vCv = vMean > 1e-6 ? vSd / vMean * 100.0 : 0.0;
                sb.append(" vMean=").append(String.format(Locale.ROOT, "%.3f", vMean));
                sb.append(" vCv=").append(String.format(Locale.ROOT, "%.2f", vCv)).append('%');
                sb.append(" vN=").append(vWallN);
            }
            // Standard deviations use E[x²] − mean², clamped at 0 to absorb rounding.
            if (dirN >= 16) {
                double paraMean = paraSum / dirN;
                double perpMean = perpSum / dirN;
                double paraSd = Math.sqrt(Math.max(0.0, paraSqSum / dirN - paraMean * paraMean));
                double perpSd = Math.sqrt(Math.max(0.0, perpSqSum / dirN - perpMean * perpMean));
                sb.append(" vPara=").append(String.format(Locale.ROOT, "%.1f", paraMean));
                sb.append(" vParaCv=")
                        .append(String.format(Locale.ROOT, "%.1f", paraMean > 1e-6 ? paraSd / paraMean * 100.0 : 0.0))
                        .append('%');
                sb.append(" vPerp=").append(String.format(Locale.ROOT, "%.1f", perpMean));
                sb.append(" vPerpCv=")
                        .append(String.format(Locale.ROOT, "%.1f", perpMean > 1e-6 ? perpSd / perpMean * 100.0 : 0.0))
                        .append('%');
            }
            sb.append(dtDistribution());
            // backMax is printed only when negative; otherwise it prints 0.000.
            sb.append(" back=").append(backN).append(" backPct=")
                    .append(fmt(sampleN > 0 ? (float) backN / sampleN * 100f : 0f)).append('%').append(" backSum=")
                    .append(fmt((float) backSum)).append(" backMax=").append(fmt(backMax < 0f ? backMax : 0f))
                    .append(" turn=").append(turnN).append(" pathEff=").append(pathEff < 0f ? "?" : fmt(pathEff));
            if (zoomN > 0) {
                float zAvg = (float) (zoomSum / zoomN);
                // Falls back to the average when an extreme was never set.
                float zMin = zoomMin == Float.MAX_VALUE ? zAvg : zoomMin;
                float zMax = zoomMax == -Float.MAX_VALUE ? zAvg : zoomMax;
                // Example: zoom range 1.0 to 1.2 with average 1.1 gives about 18.2%.
                float zRange = zAvg > 0f ? (zMax - zMin) / zAvg * 100f : 0f;
                sb.append(" zoom=").append(fmt(zAvg)).append(" zoomMin=").append(fmt(zMin)).append(" zoomMax=")
                        .append(fmt(zMax)).append(" zoomRange=").append(fmt(zRange)).append('%');
            } else {
                sb.append(" zoom=?");
            }
            if (visWN > 0) {
                // The visible width printed is the midpoint of min and max, not a mean of all
                // readings.
                sb.append(" visW=").append(fmt((visWMin + visWMax) * 0.5f)).append(" visWMin=").append(fmt(visWMin))
                        .append(" visWMax=").append(fmt(visWMax));
            } else {
                sb.append(" visW=?");
            }
            if (dtsampN > 0) {
                float[] sorted = new float[dtsampN];
                System.arraycopy(dtsamp, 0, sorted, 0, dtsampN);
                Arrays.sort(sorted);
                float p50 = sorted[dtsampN / 2];
                // The index is capped at n − 1. With 128 gaps, (int)(128 × 0.99) = 126.
                float p99 = sorted[Math.min(dtsampN - 1, (int) (dtsampN * 0.99f))];
                float maxDt = sorted[dtsampN - 1];
                // 落在整毫秒上的采样比例
                int onGrid = 0;
                for (int k = 0; k < dtsampN; k++) {
                    // Counts gaps within 0.05 ms of a whole millisecond. For example, 0.0160 s is
                    // on the grid and 0.01667 s is not.
                    float ms = sorted[k] * 1000f;
                    if (Math.abs(ms - Math.round(ms)) < 0.05f) onGrid++;
                }
                float gridPct = (float) onGrid / dtsampN * 100f;
                sb.append(" simShare=")
                        .append(simShareN > 0 ? fmt(median(simShareBuf, simShareN) * 100f) + "%" : "?")
                        .append(" simShareP99=")
                        .append(simShareN > 0 ? fmt(pctOf(simShareBuf, simShareN, 0.99f) * 100f) + "%" : "?")
                        .append(" simShareN=").append(simShareN);
                sb.append(" dtsamp=").append(fmt(p50)).append(" dtsampP99=").append(fmt(p99)).append(" dtsampMax=")
                        .append(fmt(maxDt)).append(" slowAt=")
                        .append(slowestFrameMs > 0L
                                ? new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(slowestFrameMs)) : "-")
                        .append(" dtsampN=").append(dtsampN).append(" dtGrid=").append(fmt(gridPct)).append('%');
            } else {
                sb.append(" dtsamp=?");
            }
            sb.append(" VERDICT=").append(verdict);
            ActiveStats.log(sb.toString());
        } catch (Throwable ignore) {}
    }

    /**
     * Formats the noteDtSample statistics for the window. Fewer than 8 values print a fixed line
     * of placeholders with the class UNKNOWN.
     */
    private static String dtDistribution() {
        StringBuilder sb = new StringBuilder();
        try {
            if (dtN < 8) {
                return " dtp50=? dtp90=? dtp99=? dtmax=? overClamp=?/? timeLossIfClamp=? dtclass=UNKNOWN";
            }
            float[] s = new float[dtN];
            System.arraycopy(dtSamples, 0, s, 0, dtN);
            Arrays.sort(s);
            // pct interpolates between neighbours, unlike the nearest-index percentiles used for
            // dtsamp in flush.
            float p50 = pct(s, 0.5f);
            float p90 = pct(s, 0.9f);
            float p99 = pct(s, 0.99f);
            float maxDt = s[dtN - 1];
            // The same formula as __testTimeLossPct. Clamping can only shrink time, so this is
            // zero or negative.
            double lossPct = sumTarget > 0 ? (sumClamped / sumTarget - 1.0) * 100.0 : 0.0;
            String cls = dtClass();
            sb.append(" dtp50=").append(fmt(p50)).append(" dtp90=").append(fmt(p90)).append(" dtp99=")
                    .append(fmt(p99)).append(" dtmax=").append(fmt(maxDt)).append(" overClamp=").append(overClampCount)
                    .append('/').append(dtN).append(" timeLossIfClamp=")
                    .append(String.format(Locale.ROOT, "%.2f", lossPct)).append('%').append(" lostPct=")
                    .append(String.format(Locale.ROOT, "%.2f",
                            totalWantSec > 0 ? lostClampSec / totalWantSec * 100.0 : 0.0)).append('%')
                    .append(" lostMs=").append(String.format(Locale.ROOT, "%.1f", lostClampSec * 1000.0))
                    .append(" lostFrames=").append(lostClampFrames).append('/').append(dtN).append(" lostMaxMs=")
                    .append(String.format(Locale.ROOT, "%.1f", lostMaxOneFrame * 1000.0))
                    .append(" dtclass=").append(cls);
        } catch (Throwable t) {
            sb.append(" dtclass=UNKNOWN");
        }
        return sb.toString();
    }

    /** dt 分布类型：p99/p50 > 2.5 为 SPIKE，否则 SPREAD；样本不足为 UNKNOWN。 */
    static String dtClass() {
        // Needs 30 values. Example: p50 0.016 and p99 0.05 give a ratio of about 3.1, so SPIKE.
        if (dtN < 30) return "UNKNOWN";
        float[] s = new float[dtN];
        System.arraycopy(dtSamples, 0, s, 0, dtN);
        Arrays.sort(s);
        float p50 = pct(s, 0.5f), p99 = pct(s, 0.99f);
        // A non-positive median would make the ratio meaningless, so it stays UNKNOWN.
        if (p50 <= 0f) return "UNKNOWN";
        return (p99 / p50 > 2.5f) ? "SPIKE" : "SPREAD"; }

    /**
     * Sorts a copy of the first count values, so the buffer keeps its order, then interpolates.
     * Empty input gives 0.
     */
    private static float pctOf(float[] values, int count, float q) {
        if (count <= 0) return 0f;
        float[] s = new float[count];
        System.arraycopy(values, 0, s, 0, count);
        Arrays.sort(s);
        return pct(s, q);
    }

    /** 已排序数组的线性插值分位数。 */
    private static float pct(float[] sorted, float q) {
        // An empty array gives 0 instead of throwing.
        if (sorted.length == 0) return 0f;
        // Example: 5 sorted values with q=0.9 give pos 3.6, so the result is 0.4 × s[3] + 0.6 ×
        // s[4].
        float pos = q * (sorted.length - 1);
        int lo = (int) Math.floor(pos);
        int hi = (int) Math.ceil(pos);
        if (lo == hi) return sorted[lo];
        float frac = pos - lo;
        return sorted[lo] * (1f - frac) + sorted[hi] * frac;
    }

    /**
     * Tag for the entity switch: E1 when on, E0 when off, E? when the check throws.
     */
    static String cfgTag() {
        try {
            return MergeSwitches.on(MergeSwitches.ENTITY) ? "E1" : "E0"; }
        catch (Throwable t) { return "E?"; }
    }

    /** 窗口开始时打印一次配置开关。 */
    static void logBegin() {
        // Prints the window number that the first flush will use, together with the relevant
        // config flags and defaults.
        try {
            ActiveStats.log("[motion-begin] win=" + (winIndex + 1)
                            + " cfg=" + cfgTag()
                            + " entityMerge=" + StepMergeProbe.entityMergeEnabled()
                            + " loopN=" + StepMergeProbe.loopCount()
                            + " stepmerge=" + flag("stepmerge")
                            + " dtsub=" + flag("dtsub")
                            + " dtsub.smooth=" + flag("dtsub.smooth")
                            + " dtsmooth.wallclock=" + flag("dtsmooth.wallclock")
                            + " dtsmooth.fixedstep=" + flag("dtsmooth.fixedstep")
                            + " dtsmooth.window=" + AstatsConfig.get("dtsmooth.window", "0")
                            + " dtsmooth.lag=" + AstatsConfig.get("dtsmooth.lag", "1.0"));
        } catch (Throwable ignore) {}
    }

    /**
     * Reads a config flag, treating any failure as false so the begin line still prints.
     */
    private static boolean flag(String key) {
        try { return AstatsConfig.getBoolean(key, false); }
        catch (Throwable t) { return false; }
    }

    /**
     * Falls back to one substep when the probe throws.
     */
    private static int currentFrameN() {
        try { return StepMergeProbe.substepCount(); }
        catch (Throwable t) { return 1; } }

    /** 前 count 个值的中位数（插入排序副本）。 */
    private static float median(float[] values, int count) {
        // Empty input gives 0. The copy leaves the caller's buffer unsorted.
        if (count <= 0) return 0f;
        float[] s = new float[count];
        System.arraycopy(values, 0, s, 0, count);
        // Insertion sort is quadratic, but counts are at most WINDOW or SAMPLE_CAP, so the cost
        // stays small.
        for (int k = 1; k < count; k++) {
            float key = s[k];
            int j;
            for (j = k - 1; j >= 0 && s[j] > key; j--) s[j + 1] = s[j];
            s[j + 1] = key;
        }
        // Even counts average the two middle values. For example, 1, 3, 2, 5 sorts to 1, 2, 3, 5
        // and gives 2.5.
        if ((count & 1) == 1) return s[count >> 1];
        return (s[(count >> 1) - 1] + s[count >> 1]) * 0.5f;
    }

    /** 保留三位小数格式化。 */
    private static String fmt(float v) {
        // NaN and infinities are printed as words before the integer conversion below.
        if (Float.isNaN(v)) return "nan";
        if (Float.isInfinite(v)) return "inf";
        // Rounds half away from zero to thousandths. For example, 2.0071 becomes 2007, printed as
        // 2.007.
        int milli = (int) (v * 1000f + (v >= 0f ? 0.5f : -0.5f));
        int whole = milli / 1000;
        // The remainder takes the sign of milli, so its absolute value gives the digits. For
        // example, -1.25 gives whole -1 and frac 250, printed as -1.250.
        int frac = Math.abs(milli % 1000);
        StringBuilder sb = new StringBuilder();
        // 整数部分为 0 时负号需要单独输出
        if (milli < 0 && whole == 0) sb.append('-');
        sb.append(whole).append('.');
        // Pads the fraction to three digits. For example, 1.05 becomes 1.050 and 1.005 becomes
        // 1.005.
        if (frac < 100) sb.append('0');
        if (frac < 10) sb.append('0');
        sb.append(frac);
        return sb.toString();
    }

    /**
     * Test hook that clears the position, window counters and lifetime totals. Setting winStartMs
     * to 0 makes the next record log the begin line again.
     */
    public static void __testReset() {
        lastY = 0f;
        lastX = 0f;
        hasLast = false;
        lastFrame = Long.MIN_VALUE;
        lastRecordFrame = -1L;
        sampleN = 0;
        sumSeen = 0f;
        rawCount = 0;
        frameStepGt2 = 0;
        frameStep2 = 0;
        frameStep1 = 0;
        skipInWindow = 0;
        mergedInWindow = 0;
        dtN = 0;
        overClampCount = 0;
        sumTarget = 0;
        sumClamped = 0;
        winStartMs = 0L;
        winStartFrame = -1L;
        winIndex = 0L;
        sSamples = 0L;
        sSkippedSameFrame = 0L;
        // The buffers are zeroed; the window logic itself only reads the first sampleN entries.
        Arrays.fill(deltas, 0f);
        Arrays.fill(vels, 0f);
        backN = 0;
        backSum = 0;
        backMax = 0f;
        turnN = 0;
        pathEff = -1f;
        winFirstY = 0f;
        winFirstX = 0f;
        winFirstSet = false;
    }

    /**
     * Reports the flag read once from config when the class was initialized.
     */
    public static boolean enabled() {
        return ENABLED;
    }
}
