/*
 * Keeps a set of stat objects whose reflected tempMods map is non-empty. In APPLY mode it also
 * keeps the set of commodities that own such stats, so that per-frame advance and reapply work
 * only touches those. init reads the config once and starts a daemon dumper thread. resolve must
 * also run, because it looks up the reflective handles that scanning, auditing and every APPLY
 * path depend on. rebuildForMarket fills the sets from each market's commodity list, and its first
 * call in a reload window clears everything; syncOne and syncCommodity keep membership current,
 * and tickActive advances the active stats and drains the purge queue. ACTIVE and ACTIVE_SET are
 * changed under ACTIVE's monitor, the commodity structures mostly under ACTIVE_CO_LIST's monitor,
 * and the counters are drained by the dumper when it writes a line.
 */
package astats;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * 活跃统计集的集中实现：维护 tempMods 非空的 Stat 活跃集与商品闭集。
 *
 * 模式由配置的 `mode` 决定（见 AstatsConfig）：
 *   - OFF     不做任何事。
 *   - VERIFY  只旁观：维护活跃集并做比对审计，advance 照常走全量。
 *   - APPLY   真正闭集：只推进活跃集，商品只对活跃/待清理的 reapply。
 *
 * 不变量：活跃集 == {s : tempMods 非空}。审计 MISMATCH 应恒为 0。
 */
public final class ActiveStats {

    /** 返回日志路径。 */
    public static String logPath() {
        // LOG is computed once, during class initialization, so a config change after that point
        // does not move the log.
        return LOG;
    }

    /** 解析日志路径：优先 config 的 log，其次 jar 所在目录下的 active-stats.log，再兜底为相对路径。 */
    private static String resolveLogPath() {
        // The config lookup has its own catch, so a config failure still falls through to the
        // jar-location rule.
        try {
            String configured = AstatsConfig.get("log", null);
            if (configured != null && configured.length() > 0) return configured;
        } catch (Throwable ignored) {
        }
        try {
            // A missing code source, or one without a location, falls back to the bare relative
            // name, which resolves against the working directory.
            CodeSource src = ActiveStats.class.getProtectionDomain().getCodeSource();
            if (src == null || src.getLocation() == null) return "active-stats.log";
            File jar = new File(src.getLocation().toURI());
            // Loaded from a jar, the jar's parent directory is used, so /x/astats.jar gives
            // /x/active-stats.log; loaded from a class directory, that directory itself is used.
            File dir = jar.isFile() ? jar.getParentFile() : jar;
            if (dir == null) return "active-stats.log";
            return new File(dir, "active-stats.log").getAbsolutePath();
        } catch (Throwable t) {
            return "active-stats.log";
        }
    }

    /**
     * Declared after resolveLogPath but assigned when the class initializes, before any method
     * below can write to the log.
     */
    private static final String LOG = resolveLogPath();

    // ======================== 模式常量 ========================
    public static final int MODE_OFF = 0;
    /**
     * The numeric values are what init prints in its startup line.
     */
    public static final int MODE_VERIFY = 1;
    public static final int MODE_APPLY = 2;

    // ======================== 模式 / 启停 ========================
    private static volatile int mode = MODE_OFF;
    /**
     * Read without the lock by init's fast path and by enabled(). It is set on both the success
     * and failure paths, so init never runs twice.
     */
    private static volatile boolean inited = false;
    private static volatile boolean resolved = false; // 反射句柄就绪才走 APPLY 闭集逻辑
    private static volatile boolean econTried = false; // Economy.getMarkets 只尝试解析一次

    /** 读取配置定模式，只执行一次。 */
    public static void init() {
        // Double-checked: the first test skips the lock once init has run, and the second test
        // inside the lock stops a racing second caller.
        if (inited) return;
        synchronized (ActiveStats.class) {
            if (inited) return;
            try {
                // A missing key gives "verify", and so does any value other than apply or off.
                String m = AstatsConfig.get("mode", "verify");
                if ("apply".equalsIgnoreCase(m)) mode = MODE_APPLY;
                else if ("off".equalsIgnoreCase(m)) mode = MODE_OFF;
                else mode = MODE_VERIFY;
                // enabled=false wins over any mode value, including apply.
                if (!AstatsConfig.getBoolean("enabled", true)) mode = MODE_OFF;
                // Set before logging and before the dumper starts, so enabled() already holds when
                // the dumper's first round runs.
                inited = true;
                log("init mode=" + modeName() + " (0=off 1=verify 2=apply)");
                // 清掉上次留下的 dump（除非 log.append=true）。
                cleanDumpDir();
                // The dumper thread is started only on the success path; a failed init leaves no
                // background thread.
                startDumper();
            } catch (Throwable t) {
                mode = MODE_OFF; // 配置出错就当没启用
                inited = true;
                log("init failed: " + t);
            }
        }
    }

    public static int mode() {
        return mode;
    }

    public static boolean enabled() {
        // Both conditions are needed, so every hook below is a no-op until init has run.
        return mode != MODE_OFF && inited;
    }

    private static String modeName() {
        return mode == MODE_APPLY ? "apply" : (mode == MODE_VERIFY ? "verify" : "off");
    }

    // ======================== 活跃集（双结构：IdentityHashMap 点查 + ArrayList 遍历源）============================
    private static final IdentityHashMap<Object, Boolean> ACTIVE_SET = new IdentityHashMap<Object, Boolean>();
    /**
     * ACTIVE is the iteration source for snapshot(), and ACTIVE_SET answers membership by object
     * identity. Both are changed only inside synchronized(ACTIVE), which keeps the two in step.
     */
    private static final ArrayList<Object> ACTIVE = new ArrayList<Object>();
    /**
     * ACTIVE_CO and ACTIVE_CO_LIST track commodities in the same way, with ACTIVE_CO_LIST as the
     * lock.
     */
    private static final IdentityHashMap<Object, Boolean> ACTIVE_CO = new IdentityHashMap<Object, Boolean>();
    private static final ArrayList<Object> ACTIVE_CO_LIST = new ArrayList<Object>();
    /**
     * Holds commodities that just left ACTIVE_CO and still need one reapply to drop the effect.
     */
    private static final IdentityHashMap<Object, Boolean> PURGE_CO = new IdentityHashMap<Object, Boolean>();
    // trade mod (Stat) -> 它的 commodity，stat 的 tempMods 清空时据此同步商品。
    private static final IdentityHashMap<Object, Object> STAT_TO_CO = new IdentityHashMap<Object, Object>();

    // 活跃集峰值
    private static final AtomicLong stPeak = new AtomicLong();
    // 市场总数（Economy.getMarkets().size()）。
    private static volatile int peakMarkets = 0;
    /** 市场数刷新状态码，便于定位"为什么还是 0"。1=成功 0=未刷新 负数=失败原因。 */
    private static volatile int peakMarketsWhy = 0;

    /**
     * true while inside a world rebuild: set by the first rebuildForMarket() of a window
     * (which clears all sets once), cleared by the first tickActive() or by beginWorldLoad().
     */
    private static volatile boolean inReloadWindow = false;
    /**
     * Counts rebuildForMarket calls since the current window opened; tickActive copies it into
     * lastReloadMarketCount.
     */
    private static volatile int reloadMarketCount = 0;
    // number of markets rebuilt in the last closed reload window.
    private static volatile int lastReloadMarketCount = 0;

    // 区间计数（dumper 周期 getAndSet 清零打印）
    private static final AtomicLong stReg = new AtomicLong();
    /**
     * Drained with getAndSet(0) by the dumper, so each printed value covers only the interval
     * since the last written line.
     */
    private static final AtomicLong stUnreg = new AtomicLong();
    private static final AtomicLong stMismatch = new AtomicLong();
    private static final AtomicLong stScanned = new AtomicLong();
    private static final AtomicLong stErrors = new AtomicLong();
    private static final AtomicLong stCoReg = new AtomicLong();
    // 非原子计数，只作诊断。
    private static long stCoHookCalls = 0;
    private static long stCoPushedPlain = 0;
    private static long stCoPurgedPlain = 0;
    /**
     * These mirror the sizes of ACTIVE_CO and PURGE_CO so that skipReapply can take its fast path
     * without a lock.
     */
    private static volatile int nActiveCo = 0;
    private static volatile int nPurgeCo = 0;

    // ======================== 不可实例化 ========================
    private ActiveStats() {
    }

    // ======================== 注册 / 注销 / 同步 ========================
    /** 加入活跃集。 */
    public static void register(Object s) {
        // Calls before init, in OFF mode, or with null return without touching the sets.
        if (!enabled() || s == null) return;
        try {
            synchronized (ACTIVE) {
                // put returns null only on first insertion, so a repeated register adds no second
                // list entry. stReg still counts every call: registering one stat twice gives
                // stReg=2 but grows ACTIVE by 1.
                if (ACTIVE_SET.put(s, Boolean.TRUE) == null) {
                    ACTIVE.add(s);
                }
            }
            stReg.incrementAndGet();
            // The peak is read after the lock is released; notePeak takes the lock on its own.
            notePeak();
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    /** 移出活跃集。 */
    public static void unregister(Object s) {
        if (!enabled() || s == null) return;
        try {
            synchronized (ACTIVE) {
                // The list removal is a linear scan, done only when the identity set actually held
                // the object.
                if (ACTIVE_SET.remove(s) != null) {
                    ACTIVE.remove(s);
                }
            }
            // Counts every call, including ones that removed nothing.
            stUnreg.incrementAndGet();
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    /** 按 tempMods 当前状态注册或注销。 */
    public static void syncOne(Object s) {
        if (!enabled() || s == null) return;
        try {
            // If resolve did not find the field, this call throws, and the exception lands in the
            // catch below and is counted in stErrors.
            Object tm = FIELD_TEMPMODS.get(s);
            // A null or non-Map value counts as empty, which leads to unregister.
            boolean has = tm instanceof Map && !((Map<?, ?>) tm).isEmpty();
            if (has) {
                register(s);
            } else {
                unregister(s);
                // APPLY 模式：该 stat 所属商品的 trade mod 全空时，同步把商品移出商品闭集。
                if (mode == MODE_APPLY) {
                    // STAT_TO_CO is filled only by registerCommodity, so stats never indexed there
                    // (such as the availability stat) stop here.
                    Object co = STAT_TO_CO.get(s);
                    // The commodity is synced only once all three of its trade-mod stats are
                    // empty; one non-empty stat keeps it in the closure.
                    if (co != null && !commodityHasTempMods(co)) {
                        syncCommodity(co);
                    }
                }
            }
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    /** 活跃集快照。 */
    public static Object[] snapshot() {
        synchronized (ACTIVE) {
            // Returns a copy, so callers can iterate and invoke reflection without holding
            // ACTIVE's lock.
            return ACTIVE.toArray();
        }
    }

    public static int activeSize() {
        synchronized (ACTIVE) {
            return ACTIVE.size();
        }
    }

    public static int activeCoSize() {
        synchronized (ACTIVE_CO_LIST) {
            return ACTIVE_CO_LIST.size();
        }
    }

    private static final AtomicLong stCoMissed = new AtomicLong();

    /** 有活跃商品的去重市场数。 */
    public static int activeCoMarketCount() {
        // Read without a lock. registerCommodity adds entries and clearAllForReload empties the
        // map, while syncCommodity lowers MARKET_ACTIVE without removing entries here.
        return ACTIVE_CO_MARKETS.size();
    }

    /**
     * Tracks the high-water mark of ACTIVE's size; the dumper resets it to 0 each time it writes a
     * line.
     */
    private static void notePeak() {
        int n;
        synchronized (ACTIVE) {
            n = ACTIVE.size();
        }
        if (n > stPeak.get()) stPeak.set(n);
    }

    /** 延迟读取市场总数，带状态码，卡在哪步一目了然。 */
    private static void refreshMarkets() {
        // A successful read of an empty list leaves peakMarkets at 0, so later rounds keep
        // retrying.
        if (peakMarkets != 0) return; // 已成功就不再刷
        try {
            // SECTOR_ECON is per thread, and this runs on the dumper thread, so the economy is
            // looked up from that thread.
            Object econ = SECTOR_ECON.get();
            if (econ == null) {
                // remove() makes the next get() run initialValue again instead of returning the
                // cached null.
                SECTOR_ECON.remove(); // 让下次重试
                // Status codes: 1 read ok, -1 result not a List, -2 no economy, -3 getMarkets not
                // found, -4 exception, -5 null result, 0 not yet tried or already reported.
                peakMarketsWhy = -2;
                return;
            }
            Method gm = econMarkets();
            if (gm == null) {
                peakMarketsWhy = -3;
                return;
            }
            // Invoked reflectively on the economy object, through the handle econMarkets resolves
            // once.
            Object v = gm.invoke(econ);
            if (v == null) {
                peakMarketsWhy = -5;
            } else if (v instanceof List) {
                peakMarkets = ((List<?>) v).size();
                peakMarketsWhy = 1;
            } else {
                peakMarketsWhy = -1; // 列表类型不对
            }
        } catch (Throwable t) {
            peakMarketsWhy = -4;
        }
    }

    // ======================== 初始快照重建 ========================
    // rebuildForMarket 调用与早退原因计数（累计，不清零）。
    private static final AtomicLong stRbmCalls = new AtomicLong();
    /**
     * These totals are never reset, and the dumper prints them next to rbm for diagnosis.
     */
    private static final AtomicLong stRbmNoEnabled = new AtomicLong();
    private static final AtomicLong stRbmNotList = new AtomicLong();
    private static final AtomicLong stRbmNoIdx = new AtomicLong();
    private static final AtomicBoolean stRbmLogged = new AtomicBoolean();

    /** 只首条落日志定位早退原因，其余只计数。 */
    private static void logRbmOnce(String why) {
        // compareAndSet lets exactly one early-return reason reach the log for the life of the
        // process; later ones of any kind only bump counters.
        if (stRbmLogged.compareAndSet(false, true)) {
            log("[rbm] rebuildForMarket 首次早退，原因: " + why);
        }
    }

    /** 对一个市场的商品列表扫 avail 和三个 tradeMod 四个 Stat。
     *  每个重载窗口的首次调用先清空全部集合。 */
    public static void rebuildForMarket(Object market) {
        // Counts every call, including the ones that return early below.
        stRbmCalls.incrementAndGet();
        if (!enabled()) {
            stRbmNoEnabled.incrementAndGet();
            logRbmOnce("!enabled()");
            return;
        }
        // The market argument is expected to be the commodity list itself.
        if (!(market instanceof List)) {
            stRbmNotList.incrementAndGet();
            logRbmOnce("not a List: " + (market == null ? "null" : market.getClass().getName()));
            return;
        }
        // IDX_AVAIL is also null when resolve has not run, so no scanning happens before resolve.
        if (IDX_AVAIL == null) {
            stRbmNoIdx.incrementAndGet();
            logRbmOnce("IDX_AVAIL == null");
            return;
        }
        // per-reload clear — fires once on the first rebuildForMarket call per window.
        if (!inReloadWindow) {
            // The flag is raised before clearing, so later calls in the same window skip the
            // clear. Example: three calls then a tick clear once, count 1, 2, 3, and tickActive
            // records lastReloadMarketCount=3.
            inReloadWindow = true;
            reloadMarketCount = 0;
            clearAllForReload();
        }
        // Counts markets even if the scan below throws part way.
        reloadMarketCount++;
        try {
            List<?> list = (List<?>) market;
            int n = list.size();
            // An exception on one commodity ends the loop for the rest of this list; the catch
            // below counts it once.
            for (int i = 0; i < n; i++) {
                Object c = list.get(i);
                if (c == null) continue;
                // Each of the four stats is registered or unregistered on its own, and the
                // availability stat can join ACTIVE without any commodity link.
                scanOne(invokeOrNull(IDX_AVAIL, c));
                scanOne(invokeOrNull(IDX_TMOD, c));
                scanOne(invokeOrNull(IDX_TMODP, c));
                scanOne(invokeOrNull(IDX_TMODM, c));
                // APPLY：同时登记商品闭集。
                if (mode == MODE_APPLY) {
                    // registerCommodity itself skips commodities whose trade-mod stats are all
                    // empty.
                    registerCommodity(c);
                }
            }
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    /**
     * Failures give null and are counted, and every caller treats null as "nothing to scan".
     */
    private static Object invokeOrNull(Method m, Object target) {
        if (m == null || target == null) return null;
        try {
            return m.invoke(target);
        } catch (Throwable t) {
            stErrors.incrementAndGet();
            return null;
        }
    }

    /**
     * Unlike syncOne, this never touches the commodity closure; rebuildForMarket handles
     * commodities itself.
     */
    private static void scanOne(Object s) {
        if (s == null) return;
        stScanned.incrementAndGet();
        try {
            Object t = FIELD_TEMPMODS.get(s);
            boolean hasTemp = t instanceof Map && !((Map<?, ?>) t).isEmpty();
            if (hasTemp) {
                register(s);
            } else {
                unregister(s);
            }
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    // ======================== 反射探测 ========================
    // 反射句柄（一次解析，全程复用）
    private static Field FIELD_TEMPMODS = null;
    /**
     * Written only by resolve, without synchronization. Null means the lookup failed, and each
     * user checks for null or catches the resulting exception.
     */
    private static Method IDX_AVAIL = null;
    private static Method IDX_TMOD = null;
    private static Method IDX_TMODP = null;
    private static Method IDX_TMODM = null;
    private static Method IDX_REAPPLY = null;
    private static Method IDX_ADVANCE = null;
    private static Method IDX_ECON_GET_MARKETS = null;
    private static Method IDX_GET_MARKET = null;

    // 有活跃商品的市场集合。
    private static final IdentityHashMap<Object, Boolean> ACTIVE_CO_MARKETS = new IdentityHashMap<Object, Boolean>();
    // 市场 → 活跃商品计数，计数归零即从表中删除。
    private static final IdentityHashMap<Object, Integer> MARKET_ACTIVE = new IdentityHashMap<Object, Integer>();
    /**
     * Shared by all markets, so successive verifyMarket calls on different lists continue from the
     * same counter.
     */
    private static int auditCursor = 0; // APPLY 下轮转抽查的游标

    /** 解析反射句柄；tempMods 字段与 advance 都拿到才算 resolved。 */
    public static boolean resolve() {
        // Classes are looked up through the same loader that loaded this class.
        ClassLoader cl = ActiveStats.class.getClassLoader();
        Class<?> statClass = loadQuiet("com.fs.starfarer.api.combat.MutableStatWithTempMods", cl);
        if (statClass != null) {
            // getDeclaredField finds only a field declared on this exact class, not one inherited
            // from a superclass.
            FIELD_TEMPMODS = fieldQuiet(statClass, "tempMods");
            // advance must be a public method taking one primitive float.
            IDX_ADVANCE = methodQuiet(statClass, "advance", new Class[]{float.class});
        }
        Class<?> marketOwner = loadQuiet("com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI", cl);
        if (marketOwner != null) {
            // Uses the same class name as the commodity lookup below.
            IDX_GET_MARKET = methodQuiet(marketOwner, "getMarket", new Class[0]);
        }
        Class<?> commodityClass = loadQuiet("com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI", cl);
        if (commodityClass != null) {
            IDX_AVAIL = methodQuiet(commodityClass, "getAvailableStat", new Class[0]);
            IDX_TMOD = methodQuiet(commodityClass, "getTradeMod", new Class[0]);
            IDX_TMODP = methodQuiet(commodityClass, "getTradeModPlus", new Class[0]);
            IDX_TMODM = methodQuiet(commodityClass, "getTradeModMinus", new Class[0]);
            IDX_REAPPLY = methodQuiet(commodityClass, "reapplyEventMod", new Class[0]);
        }
        // Only the tempMods field and advance decide resolved. The commodity handles may still be
        // null, in which case invokeOrNull and invokeVoid turn those paths into no-ops.
        resolved = FIELD_TEMPMODS != null && IDX_ADVANCE != null;
        log("resolve: tempMods=" + (FIELD_TEMPMODS != null) + " advance=" + (IDX_ADVANCE != null)
                + " avail=" + (IDX_AVAIL != null) + " tradeMod=" + (IDX_TMOD != null)
                + " -> resolved=" + resolved + (resolved ? ""
                : "  (\u672a\u5c31\u7eea\uff1atransform \u4ecd\u4f1a\u88c5\uff0c\u4f46 skipAdvance \u4f1a\u9000\u56de\u539f\u884c\u4e3a)"));
        return resolved;
    }

    private static Class<?> loadQuiet(String fqn, ClassLoader cl) {
        try {
            // initialize=false loads the class without running its static initializers.
            return Class.forName(fqn, false, cl);
        } catch (Throwable t) {
            log("  load fail " + fqn + ": " + t);
            return null;
        }
    }

    private static Method methodQuiet(Class<?> c, String name, Class<?>[] argt) {
        try {
            // getMethod sees only public methods, including inherited ones.
            return c.getMethod(name, argt);
        } catch (Throwable t) {
            log("  method fail " + c.getSimpleName() + "." + name + ": " + t);
            return null;
        }
    }

    private static Field fieldQuiet(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            // Needed because the field may be non-public; a failure here is caught like a missing
            // field.
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            log("  field fail " + c.getSimpleName() + "." + name + ": " + t);
            return null;
        }
    }

    private static Method econMarkets() {
        // econTried permits a single attempt, so a failed lookup stays null for the rest of the
        // run and refreshMarkets reports -3.
        if (IDX_ECON_GET_MARKETS == null && !econTried) {
            econTried = true;
            // This class is resolved outside the api packages used by resolve.
            Class<?> c = loadQuiet("com.fs.starfarer.campaign.econ.Economy",
                    ActiveStats.class.getClassLoader());
            if (c != null) IDX_ECON_GET_MARKETS = methodQuiet(c, "getMarkets", new Class[0]);
        }
        return IDX_ECON_GET_MARKETS;
    }

    // ======================== dumpin 目录整理 ========================
    /** 启动时清掉 astats-dumpin/ 里上次留下的 dump；log.append=true 时什么都不删。
     *  只删文件名形如 {名}_{数字}[_ok].class 的文件（名可含字母数字、下划线、$），
     *  其余文件原样保留；目录不存在或出错就静默放过。 */
    private static final Pattern DUMP_NAME =
            Pattern.compile("^[A-Za-z0-9_$]+_[0-9]+(_ok)?\\.class$");

    private static void cleanDumpDir() {
        // With log.append=true, old dumps are kept, just as the log is then appended rather than
        // truncated.
        if (AstatsConfig.getBoolean("log.append", false)) return;
        try {
            // Relative to the working directory, not to the jar directory used for the log.
            File dir = new File("astats-dumpin");
            if (!dir.isDirectory()) return;
            File[] kids = dir.listFiles();
            if (kids == null) return;
            int n = 0, skipped = 0;
            for (File f : kids) {
                if (f == null || !f.isFile()) continue;
                // For example, Foo$Bar_12_ok.class and Foo_3.class match, while Foo.class (no
                // _digits part) or notes.txt are counted as skipped.
                if (!DUMP_NAME.matcher(f.getName()).matches()) {
                    skipped++;
                    continue;
                }
                // A failed delete is silently left out of the count.
                if (f.delete()) n++;
            }
            if (n > 0) {
                log("[dumpin] 启动清理：删掉上次启动留下的 " + n
                        + " 个 dump（log.append=false 时不保留历史；详见 cleanDumpDir 注释）");
            }
            if (skipped > 0) {
                log("[dumpin] 目录里另有 " + skipped
                        + " 个文件不是本 agent 产出的，已原样保留");
            }
        } catch (Throwable ignored) { // 清理失败不影响运行
        }
    }

    // ======================== dumper 静默日志（节流：平稳时每 10 轮 / 300s 检查一次） ========================
    // 有异常（mismatch/error）时每轮都写；否则每 10 轮才看一次，有计数变化才写一行。
    private static final int DUMP_QUIET_TURNS = 10;

    /**
     * A single daemon thread that wakes every 30 seconds to audit, refresh the market count and
     * maybe write a summary line.
     */
    private static void startDumper() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                int quiet = 0;
                while (true) {
                    try {
                        // An interrupt during the sleep ends the thread for good.
                        Thread.sleep(30000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                    try {
                        // 抽审活跃集：tempMods 已空却仍在集里的计一回 MISMATCH。
                        sampleAudit(512);

                        // 懒刷新市场总数。
                        refreshMarkets();
                        // Read before draining, so a mismatch or error from any earlier round
                        // forces a line this round.
                        boolean anomaly = stMismatch.get() > 0 || stErrors.get() > 0;
                        // Without an anomaly, quiet goes 1 to 9 and the round is skipped; the 10th
                        // round reaches 10 and falls through, which is one check every 300
                        // seconds.
                        if (!anomaly && ++quiet < DUMP_QUIET_TURNS) {
                            continue; // 静默：未满 N 轮不写
                        }
                        quiet = 0;

                        // Atomic counters are drained with getAndSet; the plain ones are read and
                        // then zeroed in two steps.
                        long reg = stReg.getAndSet(0);
                        long unreg = stUnreg.getAndSet(0);
                        long mis = stMismatch.getAndSet(0);
                        long scanned = stScanned.getAndSet(0);
                        long errs = stErrors.getAndSet(0);
                        long sccTicks = stTicks.getAndSet(0);
                        long sccPushed = stPushed.getAndSet(0);
                        long sccSkipped = stSkippedPlain;
                        stSkippedPlain = 0;
                        long coPushedP = stCoPushedPlain;
                        stCoPushedPlain = 0;
                        long coPurgP = stCoPurgedPlain;
                        stCoPurgedPlain = 0;
                        long coHookCallsP = stCoHookCalls;
                        stCoHookCalls = 0;

                        // Commodity details are added only in APPLY, and only when ticking,
                        // pushing or skipping happened in the interval.
                        boolean commodityBusy = mode == MODE_APPLY
                                && (sccTicks != 0 || sccPushed != 0 || sccSkipped != 0);
                        // The bitwise OR is non-zero if any of the five counters is non-zero.
                        if (anomaly || commodityBusy
                                || (reg|unreg|mis|scanned|errs) != 0) {
                            // The peak resets only when a line is actually written.
                            long pk = stPeak.getAndSet(0);
                            int pkc = peakMarkets;
                            int pkwhy = peakMarketsWhy;
                            peakMarketsWhy = 0; // 只报一次，重试失败时会再报
                            String head = anomaly ? "!! " : "";
                            // Opens the file in append mode and writes directly, bypassing log(),
                            // so these lines carry no [ActiveStats] prefix.
                            try (PrintWriter w = new PrintWriter(new FileWriter(LOG, true))) {
                                w.println(head + "mode=" + modeName() + " active=" + activeSize()
                                        + " peak=" + pk + " peakMarkets=" + pkc
                                        + (pkc == 0 ? "(why=" + pkwhy + ")" : "")
                                        + " registered=" + reg
                                        + " unregistered=" + unreg + " scanned=" + scanned + " mismatch=" + mis
                                        + " errors=" + errs
                                        + (commodityBusy
                                        ? " ticks=" + sccTicks + " pushed=" + sccPushed
                                            + " skipped=" + sccSkipped
                                        + " coActive=" + activeCoSize()
                                        + " coMarkets=" + activeCoMarketCount()
                                        + " coMissed=" + stCoMissed.getAndSet(0) + " rebuilds=" + stRebuilds.get()
                                        + " rbm=" + stRbmCalls.get() + "/noEn=" + stRbmNoEnabled.get()
                                        + "/notList=" + stRbmNotList.get() + "/noIdx=" + stRbmNoIdx.get()
                                        + " loadEntries=" + stLoadEntries.get()
                                        + " lastReloadMkts=" + lastReloadMarketCount
                                        + " coLoop=" + stCommodityLoopsKept.getAndSet(0)
                                        + "/" + stCommodityLoopsTotal.getAndSet(0)
                                        + " (\u8df3\u8fc7 " + stCommodityLoopsSkipped.getAndSet(0) + ")"
                                        + " coPushed=" + coPushedP + " coPurged=" + coPurgP
                                        + " coPurgeQ=" + nPurgeCo
                                        + " coHookCalls=" + coHookCallsP
                                        : ""));
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }, "astats-dumper");
        // A daemon thread does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    // ======================== VERIFY 旁观比对 ========================
    /** VERIFY：全量比对市场每个商品的四个 Stat 与活跃集；
     *  APPLY：每次轮转抽查 4 个商品，并核对商品闭集覆盖。 */
    public static void verifyMarket(Object market) {
        // No enabled() check here; OFF mode returns at the mode test further down.
        if (!(market instanceof List)) return;
        if (IDX_AVAIL == null) return; // 旁观也需要反射句柄
        try {
            List<?> list = (List<?>) market;
            int n = list.size();
            // An empty list returns before the modulo below could divide by zero.
            if (n == 0) return;
            if (mode == MODE_VERIFY) {
                // 旁观：每个商品四个 Stat 都比对活跃集。
                for (int i = 0; i < n; i++) {
                    Object c = list.get(i);
                    if (c == null) continue;
                    checkAgree(invokeOrNull(IDX_AVAIL, c));
                    checkAgree(invokeOrNull(IDX_TMOD, c));
                    checkAgree(invokeOrNull(IDX_TMODP, c));
                    checkAgree(invokeOrNull(IDX_TMODM, c));
                }
                return;
            }
            if (mode != MODE_APPLY) return;
            // APPLY：按游标轮转抽查 4 个商品。
            for (int i = 0; i < 4; i++) {
                // Example: n=10 and cursor 8 check indices 8, 9, 0 and 1, leaving the cursor at
                // 12. The wrap at 2^30 keeps it positive.
                int idx = auditCursor % n;
                auditCursor++;
                if (auditCursor >= (1 << 30)) auditCursor = 0;
                Object c = list.get(idx);
                if (c == null) continue;
                checkAgree(invokeOrNull(IDX_AVAIL, c));
                Object tm = invokeOrNull(IDX_TMOD, c);
                Object tp = invokeOrNull(IDX_TMODP, c);
                Object tmn = invokeOrNull(IDX_TMODM, c);
                checkAgree(tm);
                checkAgree(tp);
                checkAgree(tmn);
                // 有 tmod 非空而商品闭集没登记这个商品就计一回 miss。
                checkCommodityRegistered(c, tm, tp, tmn);
            }
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    /** 新游戏/读档时重置重载窗口，并丢弃本线程缓存的 Economy。 */
    public static void beginWorldLoad() {
        // With the window reset, the next rebuildForMarket clears every set again.
        inReloadWindow = false;
        reloadMarketCount = 0;
        // ThreadLocal.remove drops only the cached economy of the thread calling this method.
        SECTOR_ECON.remove();
        stLoadEntries.incrementAndGet();
        log("[load] beginWorldLoad(): reload window reset (new game / load save)");
    }
    private static final AtomicLong stLoadEntries = new AtomicLong();

    /** One-shot clear of all sets, called from the first rebuildForMarket per reload window. */
    private static void clearAllForReload() {
        // The two locks are taken one after the other, never nested.
        synchronized (ACTIVE) {
            ACTIVE_SET.clear();
            ACTIVE.clear();
        }
        synchronized (ACTIVE_CO_LIST) {
            ACTIVE_CO.clear();
            ACTIVE_CO_LIST.clear();
            ACTIVE_CO_MARKETS.clear();
        }
        // These three structures are cleared outside both locks.
        STAT_TO_CO.clear();
        PURGE_CO.clear();
        MARKET_ACTIVE.clear();
        nActiveCo = 0;
        nPurgeCo = 0;
        stRebuilds.incrementAndGet();
    }
    private static final AtomicLong stRebuilds = new AtomicLong();

    // ======================== C 层过滤：商品级 ========================
    private static final List<Object> EMPTY = Collections.emptyList();
    /** APPLY 下市场没有活跃商品时返回空列表，否则原样返回；不是 List 时返回空列表。 */
    public static List<?> wrapCommodities(Object market, Object o) {
        // A non-list argument yields the shared immutable empty list.
        if (!(o instanceof List)) return EMPTY;
        // Outside APPLY, or when unresolved, the list passes through unchanged.
        if (mode != MODE_APPLY || !resolved) return (List<?>) o;
        stCommodityLoopsTotal.incrementAndGet();
        try {
            // Looked up by identity. MARKET_ACTIVE keys come from getMarket() on commodities, so
            // the caller must pass that same market object. A count of 2 keeps the list, while a
            // missing entry makes the loop see no commodities.
            Integer cnt = MARKET_ACTIVE.get(market);
            if (cnt == null || cnt.intValue() <= 0) {
                stCommodityLoopsSkipped.incrementAndGet();
                return EMPTY;
            }
            stCommodityLoopsKept.incrementAndGet();
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
        return (List<?>) o;
    }
    private static final AtomicLong stCommodityLoopsSkipped = new AtomicLong();
    private static final AtomicLong stCommodityLoopsTotal = new AtomicLong();
    private static final AtomicLong stCommodityLoopsKept = new AtomicLong();

    /** 商品注册覆盖面：tmod 有值但 ACTIVE_CO 没这个商品就计一回 miss。 */
    private static void checkCommodityRegistered(Object co, Object tm, Object tp, Object tmn) {
        try {
            // When all three stats are empty there is nothing to cover, so no miss can be counted.
            if (!anyNonEmpty(tm) && !anyNonEmpty(tp) && !anyNonEmpty(tmn)) return;
            boolean has;
            synchronized (ACTIVE_CO_LIST) {
                has = ACTIVE_CO.containsKey(co);
            }
            if (!has) stCoMissed.incrementAndGet();
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    /**
     * Any reflection failure, including an unresolved field, is reported as empty.
     */
    private static boolean anyNonEmpty(Object stat) {
        if (stat == null) return false;
        try {
            Object mods = FIELD_TEMPMODS.get(stat);
            return mods instanceof Map && !((Map<?, ?>) mods).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    /** tempMods 是否非空与是否在活跃集里不一致就计一回 MISMATCH。 */
    private static void checkAgree(Object s) {
        // stScanned is shared with scanOne, so it counts both scanned and audited stats.
        if (s == null) return;
        stScanned.incrementAndGet();
        try {
            Object t = FIELD_TEMPMODS.get(s);
            boolean has = t instanceof Map && !((Map<?, ?>) t).isEmpty();
            boolean inSet;
            synchronized (ACTIVE) {
                inSet = ACTIVE_SET.containsKey(s);
            }
            // Both directions count: a stale entry with empty tempMods, and a non-empty stat
            // missing from the set.
            if (has != inSet) stMismatch.incrementAndGet();
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    // ======================== Stat.advance 代理 ========================
    /** APPLY 且已 resolved 时跳过 advance（由 tickActive 只推活跃集），否则照常 advance。 */
    public static void skipAdvance(Object s, float amt) {
        // Outside APPLY, or unresolved, this proxy performs the advance itself through reflection.
        if (mode != MODE_APPLY || !resolved) {
            if (IDX_ADVANCE == null || s == null) return;
            try {
                IDX_ADVANCE.invoke(s, amt);
            } catch (Throwable t) {
                stErrors.incrementAndGet();
            }
            return;
        }
        // In APPLY the call is dropped here; tickActive advances only the stats in the active set.
        stSkippedPlain++;
    }

    /** Adds a commodity to the active commodity set only if any of its trade-mod Stats has
     *  tempMods, and indexes its trade-mod Stats and its market. APPLY only. */
    public static void registerCommodity(Object co) {
        // Counted before any check, so it includes calls made while disabled or outside APPLY.
        stCoHookCalls++;
        if (!enabled() || co == null) return;
        if (mode != MODE_APPLY) return; // APPLY-only closure (VERIFY observes only).
        try {
            // Commodities with all three trade-mod stats empty are never tracked.
            if (!commodityHasTempMods(co)) {
                return; // no tempMods -> not tracked.
            }
            synchronized (ACTIVE_CO_LIST) {
                // put returning null means first insertion, so the list gets no duplicates.
                boolean added = ACTIVE_CO.put(co, Boolean.TRUE) == null;
                if (added) {
                    ACTIVE_CO_LIST.add(co);
                    nActiveCo = ACTIVE_CO.size();
                }
                // These getters are invoked reflectively while the ACTIVE_CO_LIST lock is held.
                Object modStat = invokeOrNull(IDX_TMOD, co);
                Object modPlusStat = invokeOrNull(IDX_TMODP, co);
                Object modMinusStat = invokeOrNull(IDX_TMODM, co);
                // The back-links let syncOne find the commodity when one of its stats empties.
                if (modStat != null) STAT_TO_CO.put(modStat, co);
                if (modPlusStat != null) STAT_TO_CO.put(modPlusStat, co);
                if (modMinusStat != null) STAT_TO_CO.put(modMinusStat, co);
                // per-market 活跃商品计数 + 活跃市场集合。
                Object mkt = invokeOrNull(IDX_GET_MARKET, co);
                if (mkt != null) {
                    ACTIVE_CO_MARKETS.put(mkt, Boolean.TRUE);
                    // The market count rises only when the commodity first enters ACTIVE_CO, so
                    // each decrement in syncCommodity has its increment.
                    Integer c = MARKET_ACTIVE.get(mkt);
                    if (added) MARKET_ACTIVE.put(mkt, c == null ? 1 : (c.intValue() + 1));
                }
            }
            stCoReg.incrementAndGet();
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    /** Syncs a commodity's membership in the active commodity set with its current tempMods. */
    public static void syncCommodity(Object co) {
        if (!enabled() || co == null) return;
        if (mode != MODE_APPLY) return; // APPLY-only closure.
        try {
            // The tempMods check runs before taking the lock; only set membership is decided under
            // it.
            boolean has = commodityHasTempMods(co);
            synchronized (ACTIVE_CO_LIST) {
                boolean inSet = ACTIVE_CO.containsKey(co);
                if (has) {
                    if (!inSet) {
                        // Re-adding raises the market count as registerCommodity does; STAT_TO_CO
                        // and ACTIVE_CO_MARKETS are left to registerCommodity.
                        ACTIVE_CO.put(co, Boolean.TRUE);
                        ACTIVE_CO_LIST.add(co);
                        nActiveCo = ACTIVE_CO.size();
                        Object mkt = invokeOrNull(IDX_GET_MARKET, co);
                        if (mkt != null) {
                            Integer c = MARKET_ACTIVE.get(mkt);
                            MARKET_ACTIVE.put(mkt, c == null ? 1 : (c.intValue() + 1));
                        }
                    }
                } else if (inSet) {
                    // tempMods 已空：移出闭集，放进 PURGE_CO，等下一次 reapply 把效果清掉。
                    ACTIVE_CO.remove(co);
                    ACTIVE_CO_LIST.remove(co);
                    nActiveCo = ACTIVE_CO.size();
                    PURGE_CO.put(co, Boolean.TRUE);
                    nPurgeCo = PURGE_CO.size();
                    // 市场活跃商品计数减一。
                    Object mkt = invokeOrNull(IDX_GET_MARKET, co);
                    if (mkt != null) {
                        Integer count = MARKET_ACTIVE.get(mkt);
                        if (count != null) {
                            // Example: a count of 1 becomes 0 and the entry is removed, so
                            // wrapCommodities then skips that market.
                            int n = count.intValue() - 1;
                            if (n <= 0) MARKET_ACTIVE.remove(mkt);
                            else MARKET_ACTIVE.put(mkt, n);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    /** true if any of the commodity's 3 trade-mod Stats have non-empty tempMods. */
    private static boolean commodityHasTempMods(Object co) {
        // Short-circuits at the first non-empty stat, so later getters may not run.
        return statNonEmpty(invokeOrNull(IDX_TMOD, co))
                || statNonEmpty(invokeOrNull(IDX_TMODP, co))
                || statNonEmpty(invokeOrNull(IDX_TMODM, co));
    }

    private static boolean statNonEmpty(Object stat) {
        // The field check lets this run safely before resolve, returning false.
        if (stat == null || FIELD_TEMPMODS == null) return false;
        try {
            Object mods = FIELD_TEMPMODS.get(stat);
            return mods instanceof Map && !((Map<?, ?>) mods).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    /** APPLY per-frame tick: closes an open reload window, advances every Stat in the
     *  active set, then reapplies the commodities queued in PURGE_CO. */
    public static void tickActive(float dt) {
        // Does nothing outside APPLY or before resolve, which also guarantees IDX_ADVANCE is
        // non-null below.
        if (mode != MODE_APPLY || !resolved) return;
        // 第一次 tick 关闭重载窗口；市场数少于 50 视为可疑的清空，记一条警告。
        if (inReloadWindow) {
            // Closing the window here means the next rebuildForMarket after a tick clears all sets
            // again.
            inReloadWindow = false;
            lastReloadMarketCount = reloadMarketCount;
            if (reloadMarketCount > 0 && reloadMarketCount < 50) {
                log("[warn] reload window closed with only " + reloadMarketCount
                        + " markets (expected ~323) -- possible spurious clear");
            }
        }
        // Counted even when the work below throws.
        stTicks.incrementAndGet();
        try {
            // === 给活跃集的 Stat 推 dt ===
            Object[] stats = snapshot();
            for (int i = 0; i < stats.length; i++) {
                Object s = stats[i];
                // An exception from one stat ends this loop, skips the purge step, and is counted
                // once.
                if (s != null) { IDX_ADVANCE.invoke(s, dt); stPushed.incrementAndGet(); }
            }
            // === 对 tmod 刚清空的商品补一次 reapply，然后清空队列 ===
            if (nPurgeCo != 0 && IDX_REAPPLY != null) {
                Object[] purged;
                synchronized (ACTIVE_CO_LIST) {
                    // The queue is copied and cleared under the lock, and reapply then runs
                    // outside it.
                    purged = PURGE_CO.keySet().toArray();
                    PURGE_CO.clear();
                    nPurgeCo = 0;
                }
                for (int j = 0; j < purged.length; j++) {
                    if (purged[j] != null) {
                        // Each queued commodity gets exactly one reapply here, which drops its
                        // leftover effect.
                        invokeVoid(IDX_REAPPLY, purged[j]);
                        stCoPurgedPlain++;
                    }
                }
            }
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    /** reapplyEventMod 代理。APPLY 下只对活跃商品和待清理商品 reapply，其余跳过；
     *  其他模式照常 reapply。 */
    public static void skipReapply(Object co) {
        // Outside APPLY, or when unresolved, every call reapplies as normal.
        if (mode != MODE_APPLY || !resolved) {
            invokeVoid(IDX_REAPPLY, co);
            return;
        }
        // The fast path: with both sets empty, no lookups are needed.
        if (nActiveCo == 0 && nPurgeCo == 0) { stReapplySkipped++; return; }
        // Checked without a lock; ACTIVE_CO is the identity map that registerCommodity and
        // syncCommodity fill.
        if (ACTIVE_CO.containsKey(co)) { invokeVoid(IDX_REAPPLY, co); stCoPushedPlain++; return; }
        if (nPurgeCo != 0 && PURGE_CO.containsKey(co)) {
            // Removing the entry lets a purged commodity get one reapply here instead of waiting
            // for tickActive.
            invokeVoid(IDX_REAPPLY, co); PURGE_CO.remove(co); nPurgeCo = PURGE_CO.size();
            stCoPurgedPlain++; return;
        }
        // A commodity in neither set gets no reapply in APPLY.
        stReapplySkipped++;
    }

    /** skipReapply 跳过的次数。 */
    private static long stReapplySkipped = 0;
    /** 调用无参方法，出错只计数。 */
    private static void invokeVoid(Method m, Object target) {
        // A null handle, such as a reapplyEventMod that was never found, makes every call a no-op.
        if (m == null || target == null) return;
        try { m.invoke(target); } catch (Throwable t) { stErrors.incrementAndGet(); }
    }
    private static final AtomicLong stTicks = new AtomicLong(); // tick count (tickActive).
    private static final AtomicLong stPushed = new AtomicLong(); // stats advanced by tickActive.
    private static long stSkippedPlain = 0; // advances skipped by skipAdvance in APPLY.

    /** 按步长抽查活跃集至多 budget 个条目，tempMods 已空却仍在集里的计入 MISMATCH。
     *  稳态应为 0。 */
    public static void sampleAudit(int budget) {
        // Runs in VERIFY and APPLY, but only after resolve, since it reads the tempMods field
        // directly.
        if (mode == MODE_OFF || !resolved) return;
        try {
            Object[] snap = snapshot();
            int sz = snap.length;
            if (sz == 0) return;
            // Example: sz=2000 and budget=512 give step 4, visiting indices 0, 4, 8 and on to 1996,
            // 500 entries across the whole set; sz=300 gives step 1 and checks all 300.
            int step = Math.max(1, (sz - 1) / Math.max(1, budget) + 1);
            int sampled = 0, stale = 0;
            for (int i = 0; i < sz && sampled < budget; i += step) {
                Object s = snap[i];
                if (s == null) continue;
                sampled++;
                // Safe to call directly, because resolved guarantees FIELD_TEMPMODS is non-null.
                Object mods = FIELD_TEMPMODS.get(s);
                boolean nonEmpty = mods instanceof Map && !((Map<?, ?>) mods).isEmpty();
                if (!nonEmpty) stale++;
            }
            if (stale > 0) {
                // Only stale entries are added here; the reverse case is found by checkAgree.
                stMismatch.addAndGet(stale);
                log("SAMPLE-AUDIT \u53d1\u73b0 " + stale + "/" + sampled
                        + " \u4e2a\u50f5\u5c38\u6761\u76ee\uff08tempMods \u5df2\u7a7a\u4f46\u4ecd\u5728\u6e05\u5355\u91cc\uff09");
            }
        } catch (Throwable t) {
            stErrors.incrementAndGet();
        }
    }

    // ======================== 日志 ========================
    /** 每次启动清空本轮日志（除非 log.append=true 要求追加）。 */
    public static void truncateLogIfNeeded() {
        // With log.append=true, earlier runs' log lines are kept.
        if (AstatsConfig.getBoolean("log.append", false)) return;
        // Opening without append truncates the file to zero length.
        try (FileWriter fw = new FileWriter(LOG, false)) {
            fw.write("");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Synchronized on the class, the same monitor init holds while it logs; the lock is reentrant,
     * so that nesting works.
     */
    public static synchronized void log(String msg) {
        try (PrintWriter w = new PrintWriter(new FileWriter(LOG, true))) {
            w.println("[ActiveStats] " + msg);
        } catch (Throwable ignored) {
        }
    }

    // 按线程缓存 Economy 句柄（Global.getSector().getEconomy()），取不到时为 null。
    private static final ThreadLocal<Object> SECTOR_ECON = new ThreadLocal<Object>() {
        // Runs on a thread's first get() and again after each remove(); a null result is cached
        // until the next remove().
        protected Object initialValue() {
            try {
                // Class.forName here uses the loader of this class's code, and getSector is
                // invoked as a static method.
                Class<?> g = Class.forName("com.fs.starfarer.api.Global");
                Object sector = g.getMethod("getSector").invoke(null);
                Class<?> sa = Class.forName("com.fs.starfarer.api.campaign.SectorAPI");
                return sa.getMethod("getEconomy").invoke(sector);
            } catch (Throwable t) {
                return null;
            }
        }
    };
}
