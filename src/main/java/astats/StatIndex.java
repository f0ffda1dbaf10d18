/*
 * Keeps a reverse index from whitelisted property keys to the stat objects that hold them, driven
 * only by outside calls to touch, untouch, untouchAll and reindex. Those calls mutate two
 * structures under LOCK: BY_KEY holds an append-only list of weak slots per key, and KEYS_OF_STAT
 * maps each stat, weakly, to a Hold per key carrying a table bitmask and a token. live and
 * liveCount scan a key's slots and accept one only if its stat is still reachable and its Hold
 * exists with a non-zero mask and the same token, compacting the list when half or more are stale.
 * reindex reads three map getters by reflection, caching only the most recently resolved class.
 * Every operation bumps a counter that can be printed or drained, and every entry point does
 * nothing unless index.enabled is true.
 */
package astats;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 属性 key → 持有该 key 的 stat 对象的反向索引。**只算数不干预**:由外部 hook 调用
 * {@link #touch} / {@link #untouch} / {@link #untouchAll} / {@link #reindex} 驱动。
 *
 * <p>设计要点:
 * <ul>
 *   <li><b>mask + token</b>:untouch 只清 hold 的 mask 位,索引槽不删;查询时跳过 mask 为 0 的记录。
 *       每个 (stat,key) 首次登记时分配全局自增 token,槽与 hold 的 token 不一致即视为失效。</li>
 *   <li><b>弱引用</b>:stat 被回收后只留下死 WeakReference,由查询时惰性检验并在死槽过半时 compact。</li>
 *   <li>默认 {@code index.enabled=false},此时所有入口直接返回;只登记 {@code index.keys} 白名单内的 key。</li>
 * </ul>
 */
public final class StatIndex {

    /**
     * Read once at class initialisation, so changing the config later has no effect in a running
     * JVM; when false every mutator and query returns immediately.
     */
    public static final boolean ENABLED = AstatsConfig.getBoolean("index.enabled", false);

    /**
     * Table bits combine into masks, e.g. FLAT|MULT = 5; TABLE_ALL = 7 is used to strip any other
     * caller bits.
     */
    public static final int TABLE_FLAT = 1;
    public static final int TABLE_PERCENT = 2;
    public static final int TABLE_MULT = 4;
    public static final int TABLE_ALL = TABLE_FLAT | TABLE_PERCENT | TABLE_MULT;

    /**
     * Only keys in this set are ever registered; touch, untouch and reindex ignore everything
     * else.
     */
    private static final HashSet<String> WATCHED = parseKeys(AstatsConfig.get("index.keys", ""));
    /**
     * Must stay declared after WATCHED because static initialisers run in textual order and
     * watchedText reads WATCHED.
     */
    private static final String WATCHED_TEXT = watchedText();

    /**
     * 索引槽:weak 指向 stat + token 绑定该 stat 对应 key 的 hold,
     * 查询时 weak/mask/token 三项全验。
     */
    private static final class Slot {
        /**
         * Weak, so the index itself never keeps a stat reachable.
         */
        final WeakReference<Object> ref;
        /**
         * Binds the slot to the Hold created with it: after untouchAll and a fresh touch the new
         * Hold gets a new token, so the old slot stops matching and the stat is not reported
         * twice.
         */
        final long token;

        Slot(Object stat, long token) {
            this.ref = new WeakReference<Object>(stat);
            this.token = token;
        }
    }

    /** 活记录:mask 位表 + token(mask 为 0 = 悬挂记录,查询视为不活)。 */
    private static final class Hold {
        /**
         * Bitwise OR of the TABLE_* bits the stat currently holds the key in; 0 means the record
         * is kept but counts as not live.
         */
        int mask;
        long token;

        Hold(int mask, long token) {
            this.mask = mask;
            this.token = token;
        }
    }

    /**
     * key → 该 key 的槽(含悬挂/死槽,查询时扫描)。访问持 LOCK。
     * 槽只增;compact 时才清掉死槽。
     */
    private static final HashMap<String, ArrayList<Slot>> BY_KEY =
            new HashMap<String, ArrayList<Slot>>();

    /**
     * stat → key → hold。弱键(stat 被回收自动清)。同一 LOCK。
     */
    private static final WeakHashMap<Object, HashMap<String, Hold>> KEYS_OF_STAT =
            new WeakHashMap<Object, HashMap<String, Hold>>();

    private static final Object LOCK = new Object();

    /**
     * Incremented only under LOCK, so every new Hold gets a distinct token starting from 1.
     */
    private static long NEXT_TOKEN = 1L;

    /** 查询路径 compact 的最小槽数;touch 路径每满 COMPACT_HARD 个槽检查一次死槽比例。 */
    private static final int COMPACT_MIN = 8;
    /**
     * Must remain a power of two, since touch tests a multiple of it with size & (COMPACT_HARD -
     * 1).
     */
    private static final int COMPACT_HARD = 64;

    /**
     * Indices into COUNTERS; takeCountersLine and countersLine read them by these names.
     */
    private static final int C_TOUCH = 0;
    private static final int C_TOUCH_HIT = 1;
    private static final int C_UNTOUCH = 2;
    private static final int C_UNTOUCH_ALL = 3;
    private static final int C_REINDEX = 4;
    private static final int C_LIVE = 5;
    private static final int C_LIVE_COUNT = 6;
    private static final int C_COMPACT = 7;
    private static final int C_ERR = 8;
    private static final int C_N = 9;

    private static final long[] COUNTERS = new long[C_N];

    /** 反射解析结果说明(用于启动行)。 */
    private static volatile String RESOLVE_NOTE = "not-tried";

    private StatIndex() {
    }

    /** 登记 stat 在给定表位上持有 key。 */
    public static void touch(Object stat, String key, int flags) {
        if (!ENABLED || stat == null || key == null) {
            return;
        }
        try {
            if (!WATCHED.contains(key)) {
                return;
            }
            // Bits outside the three tables are dropped; if nothing remains there is nothing to
            // record.
            int mask = flags & TABLE_ALL;
            if (mask == 0) {
                return;
            }
            synchronized (LOCK) {
                HashMap<String, Hold> keys = KEYS_OF_STAT.get(stat);
                Hold hold = keys == null ? null : keys.get(key);
                // Existing Hold: bits are OR-merged, e.g. mask 1 touched with 2 becomes 3 and
                // counts as a hit; no new slot is appended, so the existing slot and token stay
                // valid.
                if (hold != null) {
                    int before = hold.mask;
                    int merged = before | mask;
                    if (merged == before) {
                        COUNTERS[C_TOUCH_HIT]++;
                        return;
                    }
                    hold.mask = merged;
                    if (before != 0) {
                        COUNTERS[C_TOUCH_HIT]++; // 活记录 mask 扩充
                    } else {
                        // A zero-mask Hold revives with its original token, so its existing slot
                        // becomes live again without a duplicate slot.
                        COUNTERS[C_TOUCH]++; // 悬挂记录复活(原槽 token 不变,重新变活)
                    }
                    return;
                }
                if (keys == null) {
                    keys = new HashMap<String, Hold>(4);
                    KEYS_OF_STAT.put(stat, keys);
                }
                // First registration of this (stat, key): a fresh token links the new Hold with
                // the slot appended below.
                long token = NEXT_TOKEN++;
                keys.put(key, new Hold(mask, token));
                ArrayList<Slot> slots = BY_KEY.get(key);
                if (slots == null) {
                    slots = new ArrayList<Slot>(8);
                    BY_KEY.put(key, slots);
                }
                slots.add(new Slot(stat, token));
                COUNTERS[C_TOUCH]++;
                int size = slots.size();
                // Checked only when the list reaches 64, 128, 192 and so on, so the full stale
                // scan is not paid on every touch; e.g. at 64 slots with 32 stale, compaction
                // leaves 32.
                if (size >= COMPACT_HARD && (size & (COMPACT_HARD - 1)) == 0
                        && staleAtLeastHalf(slots, key)) {
                    compact(slots, key);
                }
            }
        } catch (Throwable t) {
            // Any failure is counted in err and never reaches the calling hook.
            bumpErr();
        }
    }

    public static void untouch(Object stat, String key, int flags) {
        if (!ENABLED || stat == null || key == null) {
            return;
        }
        try {
            if (!WATCHED.contains(key)) {
                return;
            }
            int mask = flags & TABLE_ALL;
            if (mask == 0) {
                return;
            }
            synchronized (LOCK) {
                HashMap<String, Hold> keys = KEYS_OF_STAT.get(stat);
                if (keys == null) {
                    return;
                }
                Hold hold = keys.get(key);
                if (hold == null) {
                    return;
                }
                // E.g. mask 3 untouched with FLAT leaves 2 and stays live; clearing both leaves 0,
                // but the Hold is kept so a later touch revives the same token.
                hold.mask &= ~mask; // 只清位, 索引槽不删——悬挂记录查询时自动不活
                COUNTERS[C_UNTOUCH]++;
            }
        } catch (Throwable t) {
            bumpErr();
        }
    }

    /** 退役 stat 的全部 hold。 */
    public static void untouchAll(Object stat) {
        if (!ENABLED || stat == null) {
            return;
        }
        try {
            synchronized (LOCK) {
                // Removing the whole key map makes every slot of this stat fail isLive; a later
                // touch creates a new Hold with a new token, so these old slots stay stale until
                // compaction.
                KEYS_OF_STAT.remove(stat); // 槽保留,查 KEYS 未命中 = 不活
                COUNTERS[C_UNTOUCH_ALL]++;
            }
        } catch (Throwable t) {
            bumpErr();
        }
    }

    /**
     * 按白名单重扫 stat 的三张表:key 在表中 → mask 置为所在表位;key 不在任何表中 →
     * 已有 hold 的 mask 清 0(槽不删)。
     */
    public static void reindex(Object stat) {
        if (!ENABLED || stat == null) {
            return;
        }
        try {
            if (WATCHED.isEmpty()) {
                return;
            }
            // Reflection and the getter calls below run outside LOCK, so getter code never
            // executes while the index lock is held.
            Handles h = handlesFor(stat); // 无锁解析
            if (h == null) {
                bumpErr(); // 反射解析失败:计入 err 使其可见
                return;
            }
            // A getter that returns a non-Map yields null, which contains treats as the key being
            // absent from that table.
            Map<?, ?> flatMap = mapOf(stat, h.flat);
            Map<?, ?> percentMap = mapOf(stat, h.percent);
            Map<?, ?> multMap = mapOf(stat, h.mult);
            synchronized (LOCK) {
                HashMap<String, Hold> keys = KEYS_OF_STAT.get(stat);
                Iterator<String> it = WATCHED.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    // Desired mask comes from table membership, e.g. a key present in the flat and
                    // mult maps gives want = 5.
                    int want = 0;
                    if (contains(flatMap, key)) {
                        want |= TABLE_FLAT;
                    }
                    if (contains(percentMap, key)) {
                        want |= TABLE_PERCENT;
                    }
                    if (contains(multMap, key)) {
                        want |= TABLE_MULT;
                    }
                    Hold hold = keys == null ? null : keys.get(key);
                    int before = hold == null ? 0 : hold.mask;
                    // Also covers the case of no Hold and want 0, so keys absent everywhere create
                    // nothing.
                    if (want == before) {
                        continue; // 无变化,不产 token
                    }
                    if (want == 0) {
                        hold.mask = 0; // before != 0,hold 必存在
                        COUNTERS[C_UNTOUCH]++;
                        continue;
                    }
                    // Unlike touch, reindex overwrites the mask with the exact membership instead
                    // of OR-merging.
                    if (hold != null) {
                        hold.mask = want;
                        if (before == 0) {
                            COUNTERS[C_TOUCH]++; // 悬挂记录复活
                        } else {
                            COUNTERS[C_TOUCH_HIT]++; // 活记录 mask 变更
                        }
                        continue;
                    }
                    if (keys == null) {
                        keys = new HashMap<String, Hold>(4);
                        KEYS_OF_STAT.put(stat, keys);
                    }
                    // New registration mirrors touch, but reindex never runs the compaction check.
                    long token = NEXT_TOKEN++;
                    keys.put(key, new Hold(want, token));
                    ArrayList<Slot> slots = BY_KEY.get(key);
                    if (slots == null) {
                        slots = new ArrayList<Slot>(8);
                        BY_KEY.put(key, slots);
                    }
                    slots.add(new Slot(stat, token));
                    COUNTERS[C_TOUCH]++;
                }
                // Counted once per call, however many keys changed.
                COUNTERS[C_REINDEX]++;
            }
        } catch (Throwable t) {
            bumpErr();
        }
    }

    /**
     * key 当前活 stat 列表(跳过已回收、mask 为 0 或 token 不匹配的槽)。
     * 死槽过半且槽数 ≥ COMPACT_MIN 时顺带 compact。
     */
    public static List<Object> live(String key) {
        if (!ENABLED || key == null) {
            return Collections.emptyList();
        }
        try {
            ArrayList<Object> out = new ArrayList<Object>(8);
            synchronized (LOCK) {
                ArrayList<Slot> slots = BY_KEY.get(key);
                if (slots == null || slots.isEmpty()) {
                    return Collections.emptyList();
                }
                int size = slots.size();
                int stale = 0;
                for (int i = 0; i < size; i++) {
                    Slot slot = slots.get(i);
                    Object stat = slot.ref.get();
                    // Stale covers collected stats, retired stats, zero masks and slots whose
                    // token belongs to an older Hold.
                    if (stat == null || !isLive(stat, key, slot.token)) {
                        stale++;
                        continue;
                    }
                    out.add(stat);
                }
                // E.g. 10 slots with 5 stale: 10 ≥ 8 and 10 ≥ 10, so compact; 6 slots all stale
                // stay, being below COMPACT_MIN.
                if (stale > 0 && size >= COMPACT_MIN && stale * 2 >= size) {
                    compact(slots, key);
                }
            }
            COUNTERS[C_LIVE]++;
            // Callers get a read-only view or the shared empty list, never the internal buffer.
            return out.isEmpty() ? Collections.<Object>emptyList()
                    : Collections.unmodifiableList(out);
        } catch (Throwable t) {
            bumpErr();
            return Collections.emptyList();
        }
    }

    /** key 当前活 stat 数量;compact 条件同 {@link #live}。 */
    public static int liveCount(String key) {
        if (!ENABLED || key == null) {
            return 0;
        }
        try {
            // Same scan and compaction rule as live, counting instead of collecting.
            int count = 0;
            synchronized (LOCK) {
                ArrayList<Slot> slots = BY_KEY.get(key);
                if (slots == null || slots.isEmpty()) {
                    return 0;
                }
                int size = slots.size();
                int stale = 0;
                for (int i = 0; i < size; i++) {
                    Slot slot = slots.get(i);
                    Object stat = slot.ref.get();
                    if (stat == null || !isLive(stat, key, slot.token)) {
                        stale++;
                        continue;
                    }
                    count++;
                }
                if (stale > 0 && size >= COMPACT_MIN && stale * 2 >= size) {
                    compact(slots, key);
                }
            }
            COUNTERS[C_LIVE_COUNT]++;
            return count;
        } catch (Throwable t) {
            bumpErr();
            return 0;
        }
    }

    /**
     * [statindex] 启动行:开关、白名单、equals 探针与反射解析状态;启用但白名单为空时附警告。
     */
    public static String startupLine() {
        try {
            StringBuilder sb = new StringBuilder(160);
            // The watched text comes from the precomputed WATCHED_TEXT, so the line reflects the
            // config read at class initialisation.
            sb.append("[statindex] enabled=").append(ENABLED)
                    .append(" watched=").append(WATCHED_TEXT)
                    .append(" (hooks=17 built-in, mask+token, wiring=")
                    .append(ENABLED ? "live" : "gated-off").append(')');
            if (ENABLED && WATCHED.isEmpty()) {
                // 启用但白名单为空:不会登记任何 key,显式提示
                sb.append("  ⚠ enabled=true 但 index.keys 为空 → 不会登记任何 key");
            }
            // HANDLES is set only by reindex, so before the first successful reindex this reports
            // pending.
            sb.append(" equals=").append(equalsProbe());
            sb.append(" reflect=").append(RESOLVE_NOTE);
            return sb.toString();
        } catch (Throwable t) {
            return "[statindex] startupLine failed: " + t;
        }
    }

    /**
     * 拿一份 counters 快照并清零。下标见 C_* 常量(touch hit untouch untouchAll reindex
     * liveQ liveCountQ compact err)。
     */
    public static long[] takeCounters() {
        // Copy and clear happen in one COUNTERS block, so callers that lock COUNTERS see values
        // either before or after the reset, never in between.
        long[] snap = new long[C_N];
        synchronized (COUNTERS) {
            System.arraycopy(COUNTERS, 0, snap, 0, C_N);
            Arrays.fill(COUNTERS, 0L);
        }
        return snap;
    }

    /** takeCounters 的格式化行(不带 [statindex] 头)。 */
    public static String takeCountersLine() {
        // Drains the counters; two consecutive calls report disjoint intervals.
        long[] p = takeCounters();
        return "index.touch=" + p[C_TOUCH] + " index.hit=" + p[C_TOUCH_HIT]
                + " index.untouch=" + p[C_UNTOUCH] + " index.untouchAll=" + p[C_UNTOUCH_ALL]
                + " index.reindex=" + p[C_REINDEX] + " index.liveQ=" + p[C_LIVE]
                + " index.liveCountQ=" + p[C_LIVE_COUNT] + " index.compact=" + p[C_COMPACT]
                + " index.err=" + p[C_ERR];
    }

    /** 累计计数行(读当前值,不清零)。 */
    public static String countersLine() {
        try {
            long touch;
            long hit;
            long untouch;
            long untouchAll;
            long reindex;
            long liveQ;
            long liveCountQ;
            long compact;
            long err;
            // Reads without clearing; live is printed as live queries / liveCount queries.
            synchronized (COUNTERS) { // 与 take* 互斥
                touch = COUNTERS[C_TOUCH];
                hit = COUNTERS[C_TOUCH_HIT];
                untouch = COUNTERS[C_UNTOUCH];
                untouchAll = COUNTERS[C_UNTOUCH_ALL];
                reindex = COUNTERS[C_REINDEX];
                liveQ = COUNTERS[C_LIVE];
                liveCountQ = COUNTERS[C_LIVE_COUNT];
                compact = COUNTERS[C_COMPACT];
                err = COUNTERS[C_ERR];
            }
            return "[statindex] touch=" + touch + " hit=" + hit + " untouch=" + untouch
                    + " untouchAll=" + untouchAll + " reindex=" + reindex
                    + " live=" + liveQ + "/" + liveCountQ + " compact=" + compact
                    + " err=" + err;
        } catch (Throwable t) {
            return "[statindex] countersLine failed: " + t;
        }
    }

    // ---------------------------------------------------------------------
    // 内部:liveness 验证 / 反射解析 / compact。
    // ---------------------------------------------------------------------

    /** 查询时三连验证:hold 存在、mask!=0、token 匹配。调用方持 LOCK。 */
    private static boolean isLive(Object stat, String key, long token) {
        // Caller holds LOCK; a missing key map means the stat was retired or never registered.
        HashMap<String, Hold> keys = KEYS_OF_STAT.get(stat);
        if (keys == null) {
            return false;
        }
        Hold hold = keys.get(key);
        // The token check rejects slots left from an earlier Hold of the same stat and key.
        return hold != null && hold.mask != 0 && hold.token == token;
    }

    /** 某个 stat 类的三张表 getter。 */
    private static final class Handles {
        /**
         * The class the three getters were resolved against, compared by identity to reuse the
         * cache.
         */
        final Class<?> type;
        final Method flat;
        final Method percent;
        final Method mult;

        Handles(Class<?> type, Method flat, Method percent, Method mult) {
            this.type = type;
            this.flat = flat;
            this.percent = percent;
            this.mult = mult;
        }
    }

    /**
     * Single-entry cache: alternating stat classes re-resolve on every switch.
     */
    private static volatile Handles HANDLES;

    /** 解析并缓存 getFlatMods/getPercentMods/getMultMods(只缓存最近一个类)。 */
    private static Handles handlesFor(Object stat) {
        // Double-checked: a lock-free volatile read first, then a recheck under StatIndex.class
        // before resolving.
        Class<?> type = stat.getClass();
        Handles h = HANDLES;
        if (h != null && h.type == type) {
            return h;
        }
        synchronized (StatIndex.class) {
            h = HANDLES;
            if (h != null && h.type == type) {
                return h;
            }
            // getMethod finds only public no-argument methods; a failure records a note and
            // returns null without caching it, so each later reindex retries.
            try {
                Handles built = new Handles(
                        type,
                        type.getMethod("getFlatMods"),
                        type.getMethod("getPercentMods"),
                        type.getMethod("getMultMods"));
                HANDLES = built;
                RESOLVE_NOTE = "ok(" + type.getName() + ")";
                return built;
            } catch (Throwable t) {
                RESOLVE_NOTE = "FAILED:" + t.getClass().getSimpleName() + ":" + t.getMessage();
                return null;
            }
        }
    }

    private static Map<?, ?> mapOf(Object stat, Method method) throws Exception {
        // Invocation exceptions propagate to reindex, which counts them as errors.
        Object value = method.invoke(stat);
        return value instanceof Map ? (Map<?, ?>) value : null;
    }

    private static boolean contains(Map<?, ?> map, String key) {
        return map != null && map.containsKey(key);
    }

    /** compact 触发的死槽过半判定(不清理,只判)。 */
    private static boolean staleAtLeastHalf(ArrayList<Slot> slots, String key) {
        // Caller holds LOCK; uses the same stale test as the query paths but changes nothing.
        int size = slots.size();
        int stale = 0;
        for (int i = 0; i < size; i++) {
            Slot slot = slots.get(i);
            Object stat = slot.ref.get();
            if (stat == null || !isLive(stat, key, slot.token)) {
                stale++;
            }
        }
        // E.g. 64 slots with 32 stale gives 64 ≥ 64, so true.
        return stale * 2 >= size;
    }

    /** 重建只留活槽,记 compact。 */
    private static void compact(ArrayList<Slot> slots, String key) {
        // Caller holds LOCK; slot order is preserved.
        int size = slots.size();
        ArrayList<Slot> fresh = new ArrayList<Slot>(size);
        for (int i = 0; i < size; i++) {
            Slot slot = slots.get(i);
            Object stat = slot.ref.get();
            if (stat != null && isLive(stat, key, slot.token)) {
                fresh.add(slot);
            }
        }
        if (fresh.isEmpty()) {
            // With no live slot left the key is dropped entirely, and the next registration
            // creates a new list.
            BY_KEY.remove(key); // 空表移除,下次 touch 懒建
        } else {
            // Refilling in place keeps the same list object that BY_KEY maps the key to.
            slots.clear();
            slots.addAll(fresh);
        }
        COUNTERS[C_COMPACT]++;
    }

    /**
     * Locks COUNTERS, like the take and read paths, and swallows its own failures so error
     * reporting never throws.
     */
    private static void bumpErr() {
        try {
            synchronized (COUNTERS) {
                COUNTERS[C_ERR]++;
            }
        } catch (Throwable ignored) {
        }
    }

    /** 逗号分隔的 key 白名单解析(去空白、丢空项)。null/空 → 空 set。 */
    private static HashSet<String> parseKeys(String spec) {
        // Insertion order follows the config, so the startup text and reindex iterate keys as
        // listed; e.g. " a, ,b,a" gives [a, b].
        HashSet<String> keys = new LinkedHashSet<String>();
        try {
            if (spec == null) {
                return keys;
            }
            String[] parts = spec.split(",");
            for (String part : parts) {
                String key = part.trim();
                if (key.length() > 0) {
                    keys.add(key);
                }
            }
        } catch (Throwable ignored) {
        }
        return keys;
    }

    private static String watchedText() {
        try {
            if (WATCHED.isEmpty()) {
                return "[]";
            }
            StringBuilder sb = new StringBuilder(64);
            sb.append('[');
            Iterator<String> it = WATCHED.iterator();
            while (it.hasNext()) {
                // Only the opening bracket is present before the first key, so commas go between
                // keys only.
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(it.next());
            }
            sb.append(']');
            return sb.toString();
        } catch (Throwable t) {
            return "[?]";
        }
    }

    /**
     * equals 探针:检查已解析的 stat 类是否覆盖了 equals(覆盖会破坏 identity 语义的弱键映射)。
     * 尚未见过 stat 时返回 pending。
     */
    private static String equalsProbe() {
        // KEYS_OF_STAT is a WeakHashMap that looks keys up with equals and hashCode, so an
        // overriding stat class could merge distinct stats into one entry.
        try {
            Handles h = HANDLES;
            if (h == null) {
                return "pending(no stat seen yet)";
            }
            // getMethod returns the most specific public equals, so its declaring class shows
            // whether the stat class or a superclass overrides it.
            Method eq = h.type.getMethod("equals", Object.class);
            return eq.getDeclaringClass() == Object.class
                    ? "identity-ok"
                    : "OVERRIDDEN-by-" + eq.getDeclaringClass().getName();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    // ---------------------------------------------------------------------
    // 仅供单元测试。
    // ---------------------------------------------------------------------

    public static void __testReset() {
        // Clears the maps and counters but leaves NEXT_TOKEN, HANDLES and RESOLVE_NOTE as they
        // are.
        try {
            synchronized (LOCK) {
                BY_KEY.clear();
                KEYS_OF_STAT.clear();
            }
            synchronized (COUNTERS) {
                Arrays.fill(COUNTERS, 0L);
            }
        } catch (Throwable ignored) {
        }
    }

    public static String[] __testKeys() {
        try {
            // Returns the whitelist in configured order.
            return WATCHED.toArray(new String[0]);
        } catch (Throwable t) {
            return new String[0];
        }
    }

    public static int __testSlotCount(String key) {
        try {
            synchronized (LOCK) {
                ArrayList<Slot> slots = BY_KEY.get(key);
                // Counts every slot, stale ones included, so tests can observe compaction; -1
                // signals a failure.
                return slots == null ? 0 : slots.size();
            }
        } catch (Throwable t) {
            return -1;
        }
    }
}
