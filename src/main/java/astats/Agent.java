/*
 * Installs the bytecode transformer at JVM start when the agent's preconditions hold. premain
 * truncates the log and runs ActiveStats.init, then gathers every startup and diagnostic report
 * into one buffer, and only then checks enabled and resolve before calling install. install loads
 * the transformer through a class loader over the embedded jars, registers it, and retransforms
 * target classes that are already loaded. The buffer is written to the diagnostic log once, at the very end, so that a
 * failure in any step still leaves a record.
 */
package astats;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;

/**
 * Load-Time Agent 入口。真正的转换逻辑在 ActiveStatsTransformer 里，
 * 由内嵌 jar 的 classloader 加载；前置条件不满足时 transformer 不安装。
 */
public final class Agent {

    /**
     * Caches the resolved log path so ActiveStats.logPath is asked at most once after a value is
     * stored.
     */
    private static volatile String logPathCache;

    /**
     * 诊断日志路径（懒求值；取不到时回退到 active-stats.log）。
     */
    private static String logPath() {
        String p = logPathCache;
        if (p == null) {
            try {
                // If this throws, the relative fallback name is cached too, and later calls never
                // retry.
                p = ActiveStats.logPath();
            } catch (Throwable t) {
                p = "active-stats.log";
            }
            logPathCache = p;
        }
        return p;
    }

    /** 诊断探针类：默认关，关时对应项为 null */
    private static final String[] PROBE_CLASSES = new String[]{
            AstatsConfig.getBoolean("diag.ringband", false)
                    ? "com.fs.starfarer.campaign.RingBand" : null,
            AstatsConfig.getBoolean("diag.orbit", false)
                    ? "com.fs.starfarer.campaign.CircularOrbit" : null,
            AstatsConfig.getBoolean("diag.orbit", false)
                    ? "com.fs.starfarer.campaign.CircularOrbitPointDown" : null,
            AstatsConfig.getBoolean("diag.orbit", false)
                    ? "com.fs.starfarer.campaign.CircularOrbitWithSpin" : null};

    /** 索引诊断：默认关（开启时 MutableStat 也纳入重转换范围） */
    private static final String STATINDEX_CLASS = AstatsConfig.getBoolean("index.enabled", false)
            ? "com.fs.starfarer.api.combat.MutableStat" : null;

    /**
     * Every report step has its own catch, so one failing report does not stop the later reports
     * or the install decision, and nothing escapes to abort JVM startup.
     */
    public static void premain(String args, Instrumentation inst) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("premain args=").append(args).append('\n');
            // The log is truncated first, so init's own lines stay; init runs before everything
            // that reads mode, enabled or resolve.
            ActiveStats.truncateLogIfNeeded();
            ActiveStats.init();
            sb.append("mode=").append(ActiveStats.mode()).append('\n');
            // 记录字节码校验是否被 -noverify 关闭
            sb.append("bytecodeVerify=").append(PatchStatus.detectNoVerify() ? "OFF(-noverify)" : "ON").append('\n');
            try {
                // The inner catch covers only the config lines, so a config failure still lets the
                // stepmerge startup line be tried.
                try {
                    sb.append(AstatsConfig.startupLine()).append('\n');
                    sb.append(AstatsConfig.detailLine()).append('\n');
                } catch (Throwable t) {
                    sb.append("[astats][config] startupLine failed: ").append(t).append('\n');
                }
                sb.append(StepMergeProbe.startupLine()).append('\n');
            } catch (Throwable t) {
                sb.append("[astats][stepmerge] startupLine failed: ").append(t).append('\n');
            }
            try {
                sb.append(StatIndex.startupLine()).append('\n');
            } catch (Throwable t) {
                sb.append("[astats][statindex] startupLine failed: ").append(t).append('\n');
            }
            try {
                sb.append(MergeSwitches.switchesLine()).append('\n');
            } catch (Throwable t) {
                sb.append("[astats][switches] failed: ").append(t).append('\n');
            }
            // 推进端解析报告：非空才记录
            try {
                String advanceLine = StepMergeProbe.advanceResolveReport();
                if (advanceLine.length() > 0) {
                    sb.append(advanceLine).append('\n');
                }
            } catch (Throwable t) {
                sb.append("[astats][advance-resolve] failed: ").append(t).append('\n');
            }
            // 经济绕过报告：非空才记录
            try {
                String econLine = StepMergeProbe.economyBypassReport();
                if (econLine.length() > 0) {
                    sb.append(econLine).append('\n');
                }
            } catch (Throwable t) {
                sb.append("[astats][economy-bypass] failed: ").append(t).append('\n');
            }
            // The gates run in order: disabled skips resolve entirely, and a failed resolve skips
            // install.
            if (!ActiveStats.enabled()) {
                sb.append("disabled\n");
            } else if (!ActiveStats.resolve()) {
                sb.append("resolve failed, transformer not installed\n");
            } else {
                install(sb, inst);
            }
        } catch (Throwable t) {
            sb.append("FATAL ").append(t).append('\n');
        }
        // Opens the file in append mode; if opening or writing fails, the same text goes through
        // ActiveStats.log instead.
        try (PrintWriter out = new PrintWriter(new FileWriter(logPath(), true))) {
            out.print(sb);
        } catch (Throwable t) {
            try {
                ActiveStats.log(sb.toString());
            } catch (Throwable ignored) {
                // 真的写不出日志就放弃，不抛去挂游戏启动
            }
        }
    }

    /**
     * On a load or construction failure this returns before registration, so no transformer is
     * installed at all.
     */
    private static void install(StringBuilder sb, Instrumentation inst) {
        ClassFileTransformer t;
        try {
            // The parent is the agent's own loader; the transformer and its bytecode library are
            // read from the two jars named here.
            ClassLoader jarCl = new EmbeddedJarClassLoader(Agent.class.getClassLoader(),
                    new String[]{"active-stats-agent.jar", "asm-9.10.1.jar"});
            Class<?> c = Class.forName("astats.transformer.ActiveStatsTransformer", true, jarCl);
            t = (ClassFileTransformer) c.getDeclaredConstructor().newInstance();
            try {
                // initBaseline is static, so it is invoked with a null receiver; the summary is
                // scheduled only if the baseline call succeeds, and a failure here still leaves
                // the transformer installed.
                c.getMethod("initBaseline").invoke(null);
                PatchStatus.scheduleSummary();
            } catch (Throwable ie) {
                sb.append("[baseline] initBaseline failed: ").append(ie).append('\n');
            }
        } catch (Throwable ex) {
            sb.append("transformer load failed: ").append(ex).append('\n');
            return;
        }
        // 先按是否支持重转换来安装；失败则以普通 transformer 再装一次
        // （仅能拦截后续加载的类），绝不让 premain 抛出去。
        boolean canRetransform = inst.isRetransformClassesSupported();
        try {
            inst.addTransformer(t, canRetransform);
            sb.append("transformer installed (retransform=").append(canRetransform).append(")\n");
        } catch (Throwable ex) {
            sb.append("addTransformer(retransform=").append(canRetransform).append(") failed: ").append(ex).append('\n');
            // Without retransform capability the transformer never sees a retransform, so none runs.
            canRetransform = false;
            try {
                inst.addTransformer(t, false);
                sb.append("transformer installed (retransform=false, fallback)\n");
            } catch (Throwable ex2) {
                sb.append("addTransformer fallback failed: ").append(ex2).append('\n');
            }
        }
        // Only classes that are already loaded need retransforming; classes loaded later pass
        // through the registered transformer as they are defined.
        if (canRetransform) {
            // 已加载的目标类逐个重转换；关闭的探针项为 null，跳过
            final String[] targets = new String[]{
                    "com.fs.starfarer.campaign.econ.Market",
                    "com.fs.starfarer.campaign.econ.Economy",
                    "com.fs.starfarer.campaign.econ.CommodityOnMarket",
                    "com.fs.starfarer.api.combat.MutableStatWithTempMods",
                    "com.fs.starfarer.campaign.save.CampaignGameManager",
                    "com.fs.starfarer.campaign.CampaignState",
                    "com.fs.starfarer.campaign.CampaignEngine",
                    PROBE_CLASSES[0], PROBE_CLASSES[1], PROBE_CLASSES[2], PROBE_CLASSES[3],
                    STATINDEX_CLASS};
            for (Class<?> c : inst.getAllLoadedClasses()) {
                String n = c.getName();
                boolean hit = false;
                for (int i = 0; i < targets.length; i++) {
                    // Matches on exact binary class name only.
                    if (targets[i] != null && n.equals(targets[i])) {
                        hit = true;
                        break;
                    }
                }
                if (hit) {
                    try {
                        inst.retransformClasses(c);
                        sb.append("  retransform OK   ").append(n).append('\n');
                    } catch (Throwable ex) {
                        sb.append("  retransform FAIL ").append(n).append(" -> ").append(ex).append('\n');
                    }
                }
            }
            // 列出 premain 时尚未加载的目标类
            StringBuilder livenessMiss = new StringBuilder();
            // Asks for the loaded-class list again for each non-null target, so targets that
            // loaded while retransforming are not reported as missing.
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] == null) {
                    continue;
                }
                boolean found = false;
                for (Class<?> c : inst.getAllLoadedClasses()) {
                    if (targets[i].equals(c.getName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    livenessMiss.append(' ').append(targets[i]);
                }
            }
            // When every target was already loaded, the line ends right after the colon.
            sb.append("  premain 时尚未加载:").append(livenessMiss).append('\n');
        }
    }
}
