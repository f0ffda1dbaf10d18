/*
 * Accumulates per-frame timings for up to eight numbered categories, plus per-class timings of
 * script calls, and logs window averages every WINDOW frames. begin and end bracket one category
 * segment into CUR; beginScript and endScript time a script call into the scripts category and into a bucket
 * for the script's class. frameEnd adds CUR into the window sums, records the heaviest frame, and
 * on the WINDOW-th frame calls flush. flush writes up to three log lines and then resets all
 * window state. All state is static and unsynchronized; only one category segment and one script
 * segment can be open at a time.
 */
package astats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Locale;

/**
 * 计时探针：逐帧累计各类别耗时，每 WINDOW 帧汇总一行窗均值，并附脚本分项与峰值帧。
 *
 * 开关 diag.timing（默认关，关时各入口直接返回）。假定单线程调用，无锁无 volatile。
 */
public final class CeTiming {

    /**
     * Read once during class initialization, so toggling the setting takes effect only in a new
     * JVM.
     */
    public static final boolean ENABLED = AstatsConfig.getBoolean("diag.timing", false);
    public static final int WINDOW = 120;

    // 脚本计时：按脚本对象的类分桶统计
    private static boolean scriptOpen;
    private static long scriptAt;
    /**
     * Counts endScript calls that found no open script, plus scripts still open when the frame
     * ended.
     */
    private static int scriptDangling;
    private static Object scriptCur;

    private CeTiming() {
    }

    /**
     * Identity map from a script object's class to its index in SCRIPT_NAMES and in the parallel
     * sNs, sCalls and sMax arrays; entries are never removed, only their totals are cleared.
     */
    private static final IdentityHashMap<Class<?>, Integer> SCRIPT_IDX =
            new IdentityHashMap<Class<?>, Integer>();
    private static final ArrayList<String> SCRIPT_NAMES = new ArrayList<String>();
    private static long[] sNs = new long[16];
    private static long[] sCalls = new long[16];
    private static long[] sMax = new long[16];

    /**
     * Eight category slots; flush lists slots 1 to 7 separately, while slot 0 counts only toward
     * the frame total.
     */
    private static final long[] SUM = new long[MergeSwitches.COUNT];
    private static final long[] CUR = new long[MergeSwitches.COUNT];
    private static int openCat = -1;
    private static long openAt;
    private static int frames;
    private static int winIndex;
    private static long totalNs;
    // 峰值帧跟踪：窗均值会掩盖单帧尖峰
    private static long peakFrameNs;
    private static final long[] peakCatNs = new long[MergeSwitches.COUNT];
    private static int peakFrameIdx = -1;
    /**
     * Set by begin or beginScript and cleared at each flush; if still false, flush logs only a
     * no-hooks line.
     */
    private static boolean touched;

    public static void begin(int cat) {
        if (!ENABLED) return;
        // A second begin before end overwrites the open category and its start time, so the
        // earlier segment's time is lost.
        openCat = cat;
        openAt = System.nanoTime();
        touched = true;
    }

    public static void end() {
        if (!ENABLED) return;
        // An end with no open begin is ignored.
        if (openCat < 0) return;
        long dt = System.nanoTime() - openAt;
        CUR[openCat] += dt;
        openCat = -1;
    }

    /**
     * 开始一段脚本计时。重入守卫：已在计时中时内层调用为 no-op。
     */
    public static void beginScript(Object cur) {
        if (!ENABLED) return;
        touched = true;
        // Nested calls still mark the window touched, but they keep the outer start time; the
        // first endScript then closes the outer timing, and the next endScript counts as dangling.
        if (scriptOpen) return;
        scriptOpen = true;
        scriptCur = cur;
        scriptAt = System.nanoTime();
    }

    public static void endScript() {
        if (!ENABLED) return;
        if (!scriptOpen) {
            scriptDangling++;
            return;
        }
        scriptOpen = false;
        long dt = System.nanoTime() - scriptAt;
        // Time is recorded only when dt is positive, so a zero reading adds neither time nor a
        // call count.
        if (dt > 0) {
            CUR[MergeSwitches.SCRIPTS] += dt;
            noteScript(dt);
        }
        scriptCur = null;
    }

    private static void noteScript(long dt) {
        Object cur = scriptCur;
        if (cur == null) return;
        Class<?> k = cur.getClass();
        Integer idx = SCRIPT_IDX.get(k);
        // A new class gets the next index; for example, the seventeenth class (n = 16) doubles the
        // three arrays from 16 to 32, and the existing totals are copied over.
        if (idx == null) {
            int n = SCRIPT_NAMES.size();
            SCRIPT_NAMES.add(k.getName());
            SCRIPT_IDX.put(k, Integer.valueOf(n));
            if (n >= sNs.length) {
                long[] a = new long[sNs.length * 2];
                System.arraycopy(sNs, 0, a, 0, sNs.length);
                sNs = a;
                long[] b = new long[a.length];
                System.arraycopy(sCalls, 0, b, 0, sCalls.length);
                sCalls = b;
                long[] c = new long[a.length];
                System.arraycopy(sMax, 0, c, 0, sMax.length);
                sMax = c;
            }
            idx = Integer.valueOf(n);
        }
        int i = idx.intValue();
        if (i >= sNs.length) return; // 索引越界时丢弃本次记录
        sNs[i] += dt;
        sCalls[i]++;
        if (dt > sMax[i]) sMax[i] = dt;
    }

    public static int __testScriptDangling() {
        return scriptDangling;
    }

    public static void __testResetScripts() {
        scriptOpen = false;
        scriptAt = 0L;
        scriptDangling = 0;
        scriptCur = null;
        clearScriptTable();
    }

    private static void clearScriptTable() {
        // 只清已注册的 kind：使用前新申请的数组默认就是 0。
        int n = Math.min(SCRIPT_NAMES.size(), sNs.length);
        for (int i = 0; i < n; i++) {
            sNs[i] = 0L;
            sCalls[i] = 0L;
            sMax[i] = 0L;
        }
    }

    /** 自测 accessor：某 script 项累计纳秒（未出现返回 -1） */
    public static long __testScriptNs(String name) {
        for (int i = 0; i < SCRIPT_NAMES.size() && i < sNs.length; i++) {
            if (SCRIPT_NAMES.get(i).equals(name)) return sNs[i];
        }
        return -1L;
    }

    public static int __testScriptKinds() {
        return SCRIPT_NAMES.size();
    }

    /** 自测 accessor：当前帧某类累计纳秒（帧结束即清，测试须在 frameEnd 前读） */
    public static long __testCur(int cat) {
        return cat >= 0 && cat < MergeSwitches.COUNT ? CUR[cat] : 0L;
    }

    public static void frameEnd() {
        if (!ENABLED) return;
        openCat = -1; // 兜底：不让一个漏 end 的计时段延续到后续帧
        // The elapsed time of the still-open script is dropped, not added to CUR.
        if (scriptOpen) { // 未结束的脚本计时按悬空处理
            scriptOpen = false;
            scriptDangling++;
        }
        long frameSum = 0;
        for (int i = 0; i < MergeSwitches.COUNT; i++) {
            SUM[i] += CUR[i];
            frameSum += CUR[i];
        }
        totalNs += frameSum;
        // The strict comparison keeps the earliest frame on a tie; peakFrameIdx is the 0-based
        // frame number within the window.
        if (frameSum > peakFrameNs) {
            peakFrameNs = frameSum;
            peakFrameIdx = frames;
            for (int i = 0; i < MergeSwitches.COUNT; i++) peakCatNs[i] = CUR[i];
        }
        // 帧结束时清 CUR，避免污染后续帧
        Arrays.fill(CUR, 0L);
        // Because flush is called only from here, n is at least WINDOW when the averages divide by
        // it.
        if (++frames >= WINDOW) {
            flush();
        }
    }

    private static void flush() {
        try {
            // The window number increases even for the no-hooks line and is never reset by flush.
            winIndex++;
            int n = frames;
            if (!touched) {
                ActiveStats.log("[cetiming] win=" + winIndex + " frames=" + n
                        + " no hooks active (all merge categories off)");
                return;
            }
            // Average per frame, for example 240,000,000 ns over 120 frames gives total=2.00ms/f;
            // each category share is its window sum as a percentage of totalNs.
            double totalMs = totalNs / 1e6 / n;
            StringBuilder sb = new StringBuilder("[cetiming] win=").append(winIndex)
                    .append(" frames=").append(n)
                    .append(" total=").append(fmt(totalMs)).append("ms/f");
            for (int i = 1; i < MergeSwitches.COUNT; i++) {
                double ms = SUM[i] / 1e6 / n;
                double share = totalNs > 0 ? SUM[i] * 100.0 / totalNs : 0;
                sb.append(' ').append(MergeSwitches.NAMES[i]).append('=').append(fmt(ms))
                  .append('(').append(fmt(share)).append("%)");
            }
            if (!SCRIPT_NAMES.isEmpty()) {
                StringBuilder ss = new StringBuilder("[cetiming-script] win=").append(winIndex);
                // 按窗内累计耗时降序，最多输出前 6 个非零项
                int scriptCount = SCRIPT_NAMES.size();
                Integer[] order = new Integer[scriptCount];
                for (int i = 0; i < scriptCount; i++) {
                    order[i] = Integer.valueOf(i);
                }
                final long[] nsRef = sNs;
                final int cap = sNs.length;
                // Sorts indices by window time, highest first; the comparator reads a captured
                // reference to the current array.
                Arrays.sort(order, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        long va = a.intValue() < cap ? nsRef[a.intValue()] : 0L;
                        long vb = b.intValue() < cap ? nsRef[b.intValue()] : 0L;
                        return Long.compare(vb, va);
                    }
                });
                ss.append(" kinds=").append(scriptCount);
                int shown = 0;
                for (int i = 0; i < scriptCount && shown < 6; i++) {
                    int idx = order[i].intValue();
                    if (idx < cap && sNs[idx] > 0) {
                        String fq = SCRIPT_NAMES.get(idx);
                        int dot = fq.lastIndexOf('.');
                        String shortName = dot >= 0 ? fq.substring(dot + 1) : fq;
                        // Script figures are window totals, not per-frame averages; the short name
                        // is the part after the last dot, so nested classes keep their '$' suffix.
                        ss.append(' ').append(shortName).append('=').append(fmt(sNs[idx] / 1e6))
                          .append("ms/").append(sCalls[idx]).append('x')
                          .append("/max").append(fmt(sMax[idx] / 1e6));
                        shown++;
                    }
                }
                ActiveStats.log(ss.toString());
            }
            if (peakFrameNs > 0) {
                StringBuilder ps = new StringBuilder("[cetiming-peak] win=").append(winIndex)
                        .append(" at=").append(peakFrameIdx)
                        .append(" ms=").append(fmt(peakFrameNs / 1e6))
                        .append(" ratio=").append(fmt(totalMs > 0 ? peakFrameNs / 1e6 / totalMs : 0)).append('x');
                for (int i = 1; i < MergeSwitches.COUNT; i++) {
                    if (peakCatNs[i] > 0) {
                        ps.append(' ').append(MergeSwitches.NAMES[i]).append('=').append(fmt(peakCatNs[i] / 1e6));
                    }
                }
                ActiveStats.log(ps.toString());
            }
            // The summary line is logged after the script and peak lines.
            ActiveStats.log(sb.toString());
        } catch (Throwable t) {
            // 探针绝不能崩帧：日志失败丢这一窗，累计照清
        } finally {
            Arrays.fill(SUM, 0L);
            frames = 0;
            totalNs = 0;
            touched = false;
            peakFrameNs = 0;
            peakFrameIdx = -1;
            Arrays.fill(peakCatNs, 0L);
            clearScriptTable();
        }
    }

    private static String fmt(double v) {
        // Guards against NaN or infinite values in the formatted output.
        if (Double.isNaN(v) || Double.isInfinite(v)) return "?";
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Also resets the window counter, but registered script classes stay registered; only their
     * totals are zeroed.
     */
    public static void __testReset() {
        for (int i = 0; i < MergeSwitches.COUNT; i++) {
            SUM[i] = 0;
            CUR[i] = 0;
        }
        frames = 0;
        winIndex = 0;
        totalNs = 0;
        openCat = -1;
        scriptOpen = false;
        scriptAt = 0L;
        scriptDangling = 0;
        scriptCur = null;
        clearScriptTable();
        touched = false;
        peakFrameNs = 0;
        peakFrameIdx = -1;
        Arrays.fill(peakCatNs, 0L);
    }
}
