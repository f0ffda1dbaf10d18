/*
 * Tracks which of ten fixed target classes have loaded and writes a one-time startup summary of
 * the patch status fields to the log through ActiveStats.log. Patch installers write the public
 * volatile status strings, and class-loading callbacks feed noteSeen, which calls printSummary
 * once allRequiredSeen holds. A ten-minute daemon timer started by scheduleSummary is the other
 * trigger. The printed flag makes whichever trigger comes first the only full print. If the timer
 * won, the noteSeen call that completes the set prints a shorter supplement exactly once, guarded
 * by supplemented.
 */
package astats;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Human-readable startup summary for the game log.
 *
 * <p>Records what each patch reported, so the user can see at a glance which patches
 * did not apply and why.
 *
 * <h3>Status values</h3>
 * <ul>
 *   <li>{@code OK...} - the patch applied.</li>
 *   <li>{@code PENDING...} - no final result yet (e.g. the target class is not loaded).</li>
 *   <li>{@code SKIPPED...} - the patch did NOT apply; the game runs the original
 *       behaviour for that subsystem.</li>
 *   <li>{@code DISABLED...} - intentionally off via a switch (e.g. merge.entity=false).</li>
 * </ul>
 *
 * <h3>Lifecycle</h3>
 * The summary is printed the first time all target classes have been seen (see
 * {@link #noteSeen}). Since some targets may never load (e.g. while sitting on the main
 * menu), a daemon fallback timer prints the summary after {@link #FALLBACK_MS}. Whichever
 * fires first wins; the other sees {@code printed=true} and returns. If the fallback
 * printed first, a supplement is printed once all targets have been seen.
 */
public final class PatchStatus {

    /**
     * Printed only in the full summary; the supplement leaves it out.
     */
    public static final String VERSION = "1.0";

    /**
     * Slash-form internal names; isTarget compares with exact equals, so dotted names never match.
     * allRequiredSeen needs every entry, so adding a name here holds back the class-triggered
     * summary until that class loads too.
     */
    private static final String[] TARGETS = {
        "com/fs/starfarer/api/combat/MutableStatWithTempMods",
        "com/fs/starfarer/campaign/econ/Market",
        "com/fs/starfarer/campaign/econ/Economy",
        "com/fs/starfarer/campaign/econ/CommodityOnMarket",
        "com/fs/starfarer/campaign/save/CampaignGameManager",
        "com/fs/starfarer/campaign/CampaignState",
        "com/fs/starfarer/campaign/CampaignEngine",
        "com/fs/starfarer/campaign/fleet/ContrailEngineV2",
        "com/fs/starfarer/campaign/fleet/SmoothMovementModule",
        "com/fs/starfarer/campaign/fleet/SmoothFacingModule"
    };

    /**
     * Only ever added to, never cleared; add returning false is how noteSeen drops repeat reports
     * of the same class.
     */
    private static final Set<String> SEEN =
            Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * Set by printSummary before it builds any text and never reset, so the full summary prints at
     * most once even if building it throws.
     */
    private static volatile boolean printed;
    private static volatile boolean supplemented;
    /**
     * Filled only by the fallback thread with the targets still missing when it fires; the
     * supplement reports its size and contents as the state at first print.
     */
    private static final java.util.List<String> MISSING_AT_FIRST =
            java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
    /** Fallback: print the summary this long after {@link #scheduleSummary} even if targets never all loaded. */
    private static final long FALLBACK_MS = 600_000L;

    /**
     * Stays false until detectNoVerify runs; printSummary reads it for the bytecode-verification
     * row.
     */
    public static volatile boolean noVerify;

    private PatchStatus() {}

    // ---- status fields (default PENDING; set by patch installers / merge callers) ----
    public static volatile String commodity = "PENDING";
    /**
     * Every field starts as PENDING. classify looks only at the prefix, so installers may append
     * detail after OK, SKIPPED or DISABLED, and note searches SKIPPED values for keywords.
     */
    public static volatile String skipAdvance = "PENDING";
    public static volatile String stepMergeCs = "PENDING";        // CampaignState
    public static volatile String stepMergeCe = "PENDING";        // CampaignEngine
    public static volatile String entityMerge = "PENDING";
    public static volatile String econMerge = "PENDING";
    public static volatile String loadEntry = "PENDING";
    public static volatile String contrail = "PENDING";
    public static volatile String substepSmm = "PENDING";  // SmoothMovementModule
    public static volatile String substepSfm = "PENDING";  // SmoothFacingModule

    /** Detects whether bytecode verification is switched off via JVM arguments. */
    public static boolean detectNoVerify() {
        boolean nv = false;
        try {
            // Any of the three spellings sets nv and a later argument never clears it, e.g.
            // [-Xmx4g, -noverify] gives true; if the argument list cannot be read, the result is
            // false.
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg == null) continue;
                if (arg.equals("-noverify") || arg.equals("-Xverify:none")) nv = true;
                if (arg.startsWith("-XX:-BytecodeVerification")) nv = true;
            }
        } catch (Throwable t) {
            // ignore — default to false (system default is verification ON)
        }
        // Stored on every call, so the field always reflects the latest scan.
        noVerify = nv;
        return nv;
    }

    /** Records a loaded class; prints the summary once all targets have been seen. */
    public static synchronized void noteSeen(String internalName) {
        // Null and non-target names return before SEEN is touched, so only the ten targets ever
        // enter the set.
        if (internalName == null) return;
        // 只统计 10 个目标类是否全到齐; 其它类无关紧要
        if (!isTarget(internalName)) return;
        if (!SEEN.add(internalName)) return;             // not newly seen
        // The timer already printed while targets were missing; the supplement goes out only when
        // this class completes the set.
        if (printed) {
            // 摘要已印过（超时触发时类未加载齐）：目标类全部到齐后再补一次
            if (!supplemented && allRequiredSeen()) {
                supplemented = true;
                printSupplement();
            }
            return;
        }
        // Example: nine targets are already seen and the tenth arrives, so allRequiredSeen is true
        // and, with printed still false, the full summary prints now.
        if (allRequiredSeen()) {
            // 所有目标类到齐，立即打印摘要
            printSummary();
        }
    }

    private static boolean isTarget(String internalName) {
        for (int i = 0; i < TARGETS.length; i++) {
            if (TARGETS[i].equals(internalName)) return true;
        }
        return false;
    }

    /**
     * Returns false at the first target not yet seen.
     */
    private static boolean allRequiredSeen() {
        for (int i = 0; i < TARGETS.length; i++) {
            if (!SEEN.contains(TARGETS[i])) return false;
        }
        return true;
    }

    /** 返回目标类里还没加载到的类名（去 com/fs/starfarer/ 前缀），供摘要标注原因。 */
    private static java.util.List<String> missingTargets() {
        // Keeps TARGETS order, so if only Market is missing the result is
        // ["campaign/econ/Market"].
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (int i = 0; i < TARGETS.length; i++) {
            if (!SEEN.contains(TARGETS[i])) out.add(shortName(TARGETS[i]));
        }
        return out;
    }

    /**
     * Example: "com/fs/starfarer/campaign/CampaignState" becomes "campaign/CampaignState"; names
     * without the prefix come back unchanged.
     */
    private static String shortName(String internalName) {
        String pfx = "com/fs/starfarer/";
        return internalName.startsWith(pfx)
                ? internalName.substring(pfx.length()) : internalName;
    }

    /**
     * Schedule a fallback summary that fires after {@link #FALLBACK_MS} regardless of
     * class-trigger state.
     */
    public static void scheduleSummary() {
        // The timer thread sleeps FALLBACK_MS (600 000 ms, ten minutes) and then prints unless the
        // class trigger got there first.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(FALLBACK_MS);
                } catch (InterruptedException ie) {
                    // An interrupt cancels the fallback without printing anything.
                    return;
                }
                if (printed) return;                 // class trigger already fired
                // Snapshot taken before printing so the supplement can show what was missing at
                // that moment.
                java.util.List<String> miss = missingTargets();
                // 记下首次摘要时缺失的目标类，供补充摘要对照
                synchronized (MISSING_AT_FIRST) {
                    MISSING_AT_FIRST.clear();
                    MISSING_AT_FIRST.addAll(miss);
                }
                printSummary();
            }
        }, "astats-status-summary");
        // Daemon, so the sleeping timer never keeps the JVM alive at exit.
        t.setDaemon(true);
        // If the thread cannot start, the summary prints at once, with PENDING for anything not
        // yet final.
        try {
            t.start();
        } catch (Throwable th) {
            // can't even start a daemon thread? then print now.
            printSummary();
        }
    }

    public static synchronized void printSummary() {
        if (printed) return;
        printed = true;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append('\n');
            sb.append("================ active-stats 启动摘要 ================\n");
            sb.append(line("版本", VERSION));
            sb.append(line("商品跳过 (Commodity wrap)", commodity));
            sb.append(line("市场活跃清单 (skipAdvance)", skipAdvance));
            // This row carries two values, so it is built inline with its own padding instead of
            // through line.
            sb.append("step-merge 市场+脚本        : CampaignState=").append(stepMergeCs)
                    .append("  CampaignEngine=").append(stepMergeCe).append('\n');
            // Uses the derived entity state, which reflects the switch, not the raw entityMerge
            // field.
            sb.append(line("实体推进 (entity merge)", entityAdvanceState()));
            sb.append(line("经济推进 (tickActive)", econMerge));
            sb.append(line("读档入口 (beginWorldLoad)", loadEntry));
            sb.append(line("尾流补点 (dtsub)", contrail));
            sb.append("子步进 平滑移动/朝向      : SmoothMovement=").append(substepSmm)
                    .append("  SmoothFacing=").append(substepSfm).append('\n');
            sb.append(compatLine());
            sb.append(modeLine());
            sb.append(line("字节码校验", noVerify ? "关闭 (-noverify)  \u26a0 补丁全靠自校验，出错不会被 JVM 拦下"
                    : "开启"));
            sb.append("======================================================\n");
            // A non-empty list means the print came before all targets loaded; the note counts
            // them out of TARGETS.length and names each one.
            java.util.List<String> miss = missingTargets();
            if (!miss.isEmpty()) {
                sb.append("  >> 触发时机：等待 600 秒超时，仍有 ").append(miss.size())
                        .append('/').append(TARGETS.length)
                        .append(" 个目标类尚未加载：").append(join(miss)).append('\n');
                sb.append("  >> 这些项的状态（PENDING）不是最终结果。加载完成后本文件会再补一段 [补充]。\n");
                sb.append("  >> 若你当时停在主菜单，进游戏后摘要会自动齐。\n");
            }
            sb.append(skippedNotes());
            // The whole block goes out in one log call, so its lines stay together.
            ActiveStats.log(sb.toString());
        } catch (Throwable t) {
            // suppress — summary must never hurt startup
        }
    }

    /** 首次摘要打印后目标类才全部加载完成时，补一段对照。 */
    private static void printSupplement() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append('\n');
            sb.append("---- active-stats 补充摘要（目标类已全部加载）----\n");
            // Size and contents of MISSING_AT_FIRST as the fallback recorded them; empty prints a
            // placeholder instead of a blank.
            sb.append("  首次摘要触发时缺 ").append(MISSING_AT_FIRST.size())
                    .append(" 项：");
            sb.append(MISSING_AT_FIRST.isEmpty() ? "（无）" : join(MISSING_AT_FIRST)).append('\n');
            sb.append(line("商品跳过 (Commodity wrap)", commodity));
            sb.append(line("市场活跃清单 (skipAdvance)", skipAdvance));
            sb.append("step-merge 市场+脚本        : CampaignState=").append(stepMergeCs)
                    .append("  CampaignEngine=").append(stepMergeCe).append('\n');
            sb.append(line("实体推进 (entity merge)", entityAdvanceState()));
            sb.append(compatLine());
            sb.append(modeLine());
            sb.append(skippedNotes());
            sb.append("--------------------------------------------------\n");
            ActiveStats.log(sb.toString());
        } catch (Throwable t) {
            // suppress
        }
    }

    /** 实体推进的真实状态：含开关关闭与类未加载两种口径。 */
    private static String entityAdvanceState() {
        // The switch is read first: off yields DISABLED whatever entityMerge holds, and a read
        // failure returns a message with the throwable. OK becomes fixed text, SKIPPED and DISABLED
        // pass through unchanged, and anything else is shown as pending.
        boolean on;
        try { on = MergeSwitches.on(MergeSwitches.ENTITY); }
        catch (Throwable t) { return "无法读取开关: " + t; }
        if (!on) return "DISABLED（merge.entity=false，按原版逐帧推进）";
        String s = entityMerge;
        if (s == null) return "PENDING（CampaignEngine 尚未加载）";
        if (s.startsWith("OK")) return "OK（已合并，dt×N）";
        if (s.startsWith("SKIPPED") || s.startsWith("DISABLED")) return s;
        return "PENDING（CampaignEngine 尚未加载）";
    }

    /**
     * Pads "  " plus the label to 30 chars, e.g. a 10-char label gets 18 spaces; longer labels are
     * not cut. String length counts UTF-16 units, so a wide character counts as one.
     */
    private static String line(String label, String value) {
        // pad label to fixed width so columns line up
        StringBuilder sb = new StringBuilder();
        sb.append("  ").append(label);
        while (sb.length() < 30) sb.append(' ');
        sb.append(": ").append(value).append('\n');
        return sb.toString();
    }

    /**
     * Order must match allNames entry for entry, since compatLine pairs values and names by index.
     */
    private static String[] allStates() {
        return new String[] {
            commodity, skipAdvance, stepMergeCs, stepMergeCe,
            // 实体推进按真实状态参与兼容性统计：关闭是 DISABLED，不是 SKIPPED 也不是 PENDING
            entityMergeStateForCompat(), econMerge, loadEntry, contrail, substepSmm, substepSfm
        };
    }

    /**
     * A disabled switch returns a DISABLED-prefixed value, so classify counts it as disabled
     * instead of skipped or pending; an unreadable switch also counts as disabled.
     */
    private static String entityMergeStateForCompat() {
        try {
            if (!MergeSwitches.on(MergeSwitches.ENTITY)) return "DISABLED(merge.entity=false)";
        } catch (Throwable ignored) { return "DISABLED(?)"; }
        return entityMerge;
    }

    /**
     * Parallel to allStates; also used as labels in the warning and skip lists.
     */
    private static String[] allNames() {
        return new String[] {
            "商品跳过", "市场活跃清单", "step-merge(CampaignState)", "step-merge(CampaignEngine)",
            "实体推进", "经济推进", "读档入口", "尾流补点",
            "子步进(平滑移动)", "子步进(平滑朝向)"
        };
    }

    /** Classify a status value: OK(0), PENDING(1), SKIPPED or unknown(2), DISABLED(3). */
    private static int classify(String s) {
        // Prefix tests: "OK", "OK: hooked" and "OKAY" all land in bucket 0; null and every value
        // without a known prefix share bucket 2.
        if (s == null) return 2;                       // null → SKIPPED bucket
        if (s.startsWith("OK")) return 0;
        if (s.startsWith("PENDING")) return 1;
        if (s.startsWith("DISABLED")) return 3;
        return 2;                                       // SKIPPED / anything unknown → SKIPPED bucket
    }

    // ---- test-only accessors ----
    public static int __testClassify(String s) { return classify(s); }
    public static boolean __testKnownState(String s) { return knownState(s); }
    public static String __testCompatLine() { return compatLine(); }
    public static String __testModeLine() { return modeLine(); }
    /**
     * Index order matches allStates; an index outside 0..9 changes nothing.
     */
    public static void __testSetState(int idx, String v) {
        switch (idx) {
            case 0: commodity = v; break;
            case 1: skipAdvance = v; break;
            case 2: stepMergeCs = v; break;
            case 3: stepMergeCe = v; break;
            case 4: entityMerge = v; break;
            case 5: econMerge = v; break;
            case 6: loadEntry = v; break;
            case 7: contrail = v; break;
            case 8: substepSmm = v; break;
            case 9: substepSfm = v; break;
        }
    }

    /** Whether a status value is one of the four known semantic states. */
    private static boolean knownState(String s) {
        // Null counts as known, so compatLine counts it as skipped without logging a warning.
        return s == null || s.startsWith("OK") || s.startsWith("PENDING")
                || s.startsWith("DISABLED") || s.startsWith("SKIPPED");
    }

    /** 已告警过的未知状态值（OK/PENDING/SKIPPED/DISABLED 以外），每个只告警一次。*/
    private static final Set<String> UNKNOWN_WARNED =
            Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * Tallies the ten states into ok, pending, disabled and skipped, then builds one row whose
     * wording depends on which buckets are non-empty.
     */
    private static String compatLine() {
        String[] values = allStates();
        String[] names = allNames();
        int ok = 0, pending = 0, disabled = 0;
        java.util.List<String> skip = new java.util.ArrayList<String>();
        java.util.List<String> dis = new java.util.ArrayList<String>();
        for (int i = 0; i < values.length; i++) {
            String state = values[i];
            // 未知 value：只 warn 一次
            if (!knownState(state) && UNKNOWN_WARNED.add(String.valueOf(state))) {
                ActiveStats.log("[astats][compat] WARN 遇到未识别的状态值 ["
                        + state + "]（" + names[i]
                        + "），按「跳过」计。若是新增状态值，请在 PatchStatus.classify/knownState 里补上。");
            }
            int c = classify(state);
            switch (c) {
                case 0: ok++; break;
                case 1: pending++; break;           // PENDING单独计
                case 3: disabled++; dis.add(names[i]); break;
                default: skip.add(names[i]); break; // SKIPPED / unknown 放 skip bucket
            }
        }
        // Always 10, the length of allStates.
        int total = values.length;
        StringBuilder sb = new StringBuilder();
        sb.append("兼容性                       : ").append(ok).append('/').append(total).append(' ');
        // Example: 8 OK, 1 PENDING, 1 DISABLED gives "8/10" with the plain wording, then a pending
        // note and a disabled note listing that one name.
        if (skip.isEmpty() && pending == 0 && disabled == 0) {
            sb.append("项全部生效");
        } else {
            // If only disabled entries keep the count below total, the "in place" wording is used;
            // any skipped or pending entry switches to the plain wording.
            sb.append(skip.isEmpty() && pending == 0 ? "项已就位" : "项生效");
            if (!skip.isEmpty()) sb.append("（").append(join(skip)).append(" 版本不匹配，已跳过）");
            if (pending > 0) sb.append("（").append(pending).append(" 项待定：对应类尚未加载）");
            if (disabled > 0) sb.append("（").append(disabled).append(" 项按配置关闭：")
                    .append(join(dis)).append("）");
        }
        sb.append('\n');
        return sb.toString();
    }

    /** 运行模式行：运行模式（off/verify/apply）+ 各开关的实时状态。 */
    private static String modeLine() {
        String m;
        try {
            // MODE_APPLY maps to apply, MODE_VERIFY to verify, and any other value to off.
            int mode = ActiveStats.mode();
            m = mode == ActiveStats.MODE_APPLY ? "apply"
                    : mode == ActiveStats.MODE_VERIFY ? "verify" : "off";
        } catch (Throwable t) { m = "?"; }
        StringBuilder sb = new StringBuilder();
        // Same 30-char padding as line, so this row lines up with the others.
        sb.append("  运行模式");
        while (sb.length() < 30) sb.append(' ');
        sb.append(": ").append(m);
        // Config flags default to false when absent; the entity and scripts entries read their
        // switches; any failure prints "?".
        sb.append("  dtsub=").append(flagOrQuestion("dtsub"));
        sb.append("  stepmerge=").append(flagOrQuestion("stepmerge"));
        sb.append("  entity=").append(switchOrQuestion(MergeSwitches.ENTITY));
        sb.append("  scripts=").append(switchOrQuestion(MergeSwitches.SCRIPTS));
        // The warning follows the mode only, so a "?" mode gets no warning.
        if ("verify".equals(m)) sb.append("  \u26a0 verify 模式下全部改写钩子不安装");
        else if ("off".equals(m)) sb.append("  \u26a0 off 模式：全部改写不执行，游戏按原版运行");
        sb.append('\n');
        return sb.toString();
    }

    private static String flagOrQuestion(String key) {
        try { return AstatsConfig.getBoolean(key, false) ? "on" : "off"; }
        catch (Throwable t) { return "?"; }
    }

    private static String switchOrQuestion(int idx) {
        try { return MergeSwitches.on(idx) ? "on" : "off"; }
        catch (Throwable t) { return "?"; }
    }

    /**
     * Joins with " / "; an empty list gives an empty string.
     */
    private static String join(java.util.List<String> xs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < xs.size(); i++) {
            if (i > 0) sb.append(" / ");
            sb.append(xs.get(i));
        }
        return sb.toString();
    }

    /**
     * Detailed breakdown of what didn't apply and why, as "  >> ..." lines appended after the
     * summary box. Only reports on patches that did not take effect.
     */
    private static String skippedNotes() {
        // Reads the raw fields, entityMerge included, so only values that themselves start with
        // SKIPPED produce notes.
        StringBuilder sb = new StringBuilder();
        // 只报告 SKIPPED 的条目
        note(sb, "商品跳过", commodity);
        note(sb, "市场活跃清单", skipAdvance);
        note(sb, "step-merge(CampaignState)", stepMergeCs);
        note(sb, "step-merge(CampaignEngine)", stepMergeCe);
        note(sb, "实体推进", entityMerge);
        note(sb, "经济推进", econMerge);
        note(sb, "读档入口", loadEntry);
        note(sb, "尾流补点", contrail);
        note(sb, "子步进(平滑移动)", substepSmm);
        note(sb, "子步进(平滑朝向)", substepSfm);
        return sb.toString();
    }

    private static void note(StringBuilder sb, String label, String state) {
        // Null and every non-SKIPPED value add nothing.
        if (state == null || !state.startsWith("SKIPPED")) return;
        sb.append("  >> ").append(label).append(" 未生效，游戏以原版行为运行，无副作用（不会坏档、不会崩）\n");
        // 分类提示：根据state里的关键字给出差异化的排查建议
        if (state.contains("锚点")) {
            sb.append("     >> 常见原因：① 游戏版本与本补丁预期不同 ② 有其它 javaagent 先改写过该类\n");
            sb.append("     >> 建议：先注释掉 argfile 里的 perf-probe / cme-fix 等其它 agent 再试\n");
        } else if (state.contains("污染")) {
            sb.append("     >> 常见原因：启动了 perf-probe 等其它 javaagent\n");
            sb.append("     >> 建议：测试本补丁时先注释掉 argfile 里的 perf-probe\n");
        } else if (state.contains("结构")) {
            sb.append("     >> 这是本补丁的自我保护：产出结构校验没过就拒绝返回\n");
            sb.append("     >> 建议：反馈这条日志，通常是游戏版本差异\n");
        }
    }
}
