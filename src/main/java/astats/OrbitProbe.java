/*
 * Watches orbit objects for a zero or non-finite orbital period and logs what it finds, without
 * changing anything. When the class loads, it builds, for each of three target classes, handles
 * onto the private float fields radius, orbitalPeriod and currAngle, and it keeps the Class
 * objects for identity matching. onSetPeriod logs the call stack every time a zero or non-finite
 * period is passed in. onAdvance reads an orbit's three fields and prints details only the first
 * time a given object shows a bad state, up to a fixed number of objects. Errors thrown while
 * reading or logging are caught inside both methods and do not reach the caller.
 */
package astats;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 轨道探针——只读探测，诊断轨道参数变成零或非有限值（进而算出 NaN、不可逆）的数值异常。
 * 入口是下面两个 static 方法：{@link #onSetPeriod(float)} 与 {@link #onAdvance(Object)}。
 *
 * <p>两个函数都不修任何东西，只做两件事：<br>
 * ① 在 {@code setPeriod} 处捕获"要把轨道周期写成零/非有限"的调用，并打印调用栈；<br>
 * ② 在 {@code advance} 处读取轨道的 radius / orbitalPeriod / currAngle，发现坏状态时按对象首见打印一次现场。<br>
 *
 * <p>依赖的内部坐标：package {@code com.fs.starfarer.campaign} 下的类 {@code CircularOrbit}、
 * {@code CircularOrbitPointDown}、{@code CircularOrbitWithSpin}，以及它们的 float 字段
 * {@code radius}、{@code orbitalPeriod}、{@code currAngle}。
 */
public final class OrbitProbe {

    private OrbitProbe() {
    }

    private static final String ORBIT_CLASS_NAME       = "com.fs.starfarer.campaign.CircularOrbit";
    private static final String POINT_DOWN_CLASS_NAME  = "com.fs.starfarer.campaign.CircularOrbitPointDown";
    private static final String SPIN_CLASS_NAME        = "com.fs.starfarer.campaign.CircularOrbitWithSpin";

    /**
     * Static fields initialize in text order, so these run before the Class fields below; resolve
     * therefore loads each class itself instead of reading those fields, which are still null at
     * this point.
     */
    private static final VarHandle[] ORBIT_HANDLES      = resolve(ORBIT_CLASS_NAME);
    private static final VarHandle[] POINT_DOWN_HANDLES = resolve(POINT_DOWN_CLASS_NAME);
    private static final VarHandle[] SPIN_HANDLES       = resolve(SPIN_CLASS_NAME);

    /**
     * Matching is by reference on the exact runtime class, so subclasses of the targets get null
     * and are not probed. A class that failed to load leaves its field null, and getClass never
     * returns null, so that branch cannot match.
     */
    private static VarHandle[] pick(Class<?> cls) {
        if (cls == ORBIT_CLASS)       return ORBIT_HANDLES;
        if (cls == POINT_DOWN_CLASS)  return POINT_DOWN_HANDLES;
        if (cls == SPIN_CLASS)        return SPIN_HANDLES;
        return null;
    }

    /** 目标类的 Class 对象——pick 按引用比较 getClass() 的结果来判别。
     *  找不到的那项保持 null，pick 自然不会命中，等同关掉该类的探测。
     */
    private static final Class<?> ORBIT_CLASS        = loadQuiet(ORBIT_CLASS_NAME);
    private static final Class<?> POINT_DOWN_CLASS   = loadQuiet(POINT_DOWN_CLASS_NAME);
    private static final Class<?> SPIN_CLASS         = loadQuiet(SPIN_CLASS_NAME);

    private static Class<?> loadQuiet(String name) {
        try {
            // Passing false loads the class without running its static initializers.
            return Class.forName(name, false, OrbitProbe.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * private field 的 VarHandle（[radius, orbitalPeriod, currAngle]）。
     * 用 MethodHandles.privateLookupIn 拿一个能访问目标类私有成员的 Lookup。
     * 任一字段找不到或无权访问时记一条日志并返回 null，该类的探测随之关闭。
     */
    private static VarHandle[] resolve(String className) {
        try {
            Class<?> cls = Class.forName(className, false, OrbitProbe.class.getClassLoader());
            // The private lookup is what lets findVarHandle reach private fields; if access is
            // refused, the exception lands in the catch below.
            MethodHandles.Lookup pl = MethodHandles.privateLookupIn(cls, MethodHandles.lookup());
            VarHandle vRadius = pl.findVarHandle(cls, "radius", float.class);
            VarHandle vPeriod = pl.findVarHandle(cls, "orbitalPeriod", float.class);
            VarHandle vAngle  = pl.findVarHandle(cls, "currAngle", float.class);
            // This order fixes the meaning of vh[0], vh[1] and vh[2] in onAdvance.
            return new VarHandle[] { vRadius, vPeriod, vAngle };
        } catch (Throwable t) {
            try {
                ActiveStats.log("[orbit] !! " + className + " 的 VarHandle 解析失败: " + t
                        + " —— 该类探针失效（可见的失败，不是静默）");
            } catch (Throwable t2) {
                // 连日志都不可用时只能放弃，探针只是辅助诊断
            }
            return null;
        }
    }

    // ---- 探测①：setPeriod——抓"要把周期写成零/非有限"的调用点 ----
    // 这里不做去重，每次坏值都打印调用栈，以便看出破坏发生多少次、由谁发起。
    private static volatile long nSetCalls;   // 累计 setPeriod 调用次数
    private static volatile long nSetBad;     // 累计要把周期写成零/非有限的次数
    private static volatile long nSetNeg;     // 累计写负数的次数（只计数不打印）

    public static void onSetPeriod(float period) {
        nSetCalls++;
        // 正的有限值放过；负数只计数；零和非有限值打印现场。
        if (Float.isFinite(period) && period > 0f) return;
        // NaN fails both the finite test and this comparison, so it is logged as bad; negative
        // infinity is not finite but is below zero, so it is only counted here and never logged.
        if (period < 0f) {
            nSetNeg++;
            return;
        }
        nSetBad++;
        try {
            ActiveStats.log("[orbit] setPeriod(" + period + ") bits=0x" + Integer.toHexString(Float.floatToIntBits(period))
                    + (period == 0f ? "  <== 0，radius>0 时会算出 NaN（不可逆）"
                                    : "  <== 非有限，会算出 NaN（不可逆）"));
            ActiveStats.log("[orbit]   调用栈：");
            // A new Throwable captures the current stack without being thrown.
            StackTraceElement[] st = new Throwable().getStackTrace();
            // st[0] 是 onSetPeriod 自己；从 1 起，上限 24
            int cap = Math.min(st.length, 24);
            // Starting at 1 skips this method's own frame, so with a cap of 24 at most 23 caller
            // frames are printed.
            for (int i = 1; i < cap; i++) {
                ActiveStats.log("[orbit]     at " + st[i]);
            }
            ActiveStats.log("[orbit]   累计 setPeriod " + nSetCalls + " 次（零/非有限 " + nSetBad
                    + " 次，负数 " + nSetNeg + " 次仅计数）");
        } catch (Throwable ignored) {
            // 探针只观测，日志出错不影响调用方
        }
    }

    // ---- 探测②：advance——读取轨道状态，坏状态按对象首见打印现场 ----
    // 其余只计数；记录的不同对象达到 SEEN_ADV_CAP 后不再打印，只计数。
    private static final int SEEN_ADV_CAP = 128;   // 记录的不同轨道对象上限
    /**
     * Keys are compared by reference, so each distinct orbit object is tracked separately and its
     * equals or hashCode is never called. Entries are never removed, so logged objects stay
     * referenced for as long as this class is loaded.
     */
    private static final Map<Object, Boolean> SEEN_ADV = new IdentityHashMap<>();
    private static volatile boolean CAP_LOGGED_ADV = false;   // 达到上限的提示只打一次
    private static volatile long nAdvCalls;   // 累计 advance 调用次数
    private static volatile long nAdvBad;     // 累计命中坏状态的次数

    public static void onAdvance(Object info) {
        nAdvCalls++;
        if (info == null) return;
        try {
            VarHandle[] vh = pick(info.getClass());
            if (vh == null) return;   // 非目标类，快速退出
            float radius = (float) vh[0].get(info);
            // radius 不为正（含 NaN）时不算坏状态
            if (!(radius > 0f)) return;
            float period = (float) vh[1].get(info);
            float angle  = (float) vh[2].get(info);
            // 正常轨道 period 非零有限、angle 有限
            if (period != 0f && Float.isFinite(period) && Float.isFinite(angle)) return;

            boolean periodBad = (period == 0f) || !Float.isFinite(period);
            boolean angleBad  = !Float.isFinite(angle);
            if (!periodBad && !angleBad) return;
            // The count is taken before the first-seen check, so repeat hits on objects already
            // logged still add to it.
            nAdvBad++;
            if (!markSeenAdv(info)) return;
            // When period and angle are both bad, the angle message is the one shown.
            ActiveStats.log("[orbit] advance 现场：class=" + info.getClass().getName()
                    + " radius=" + radius + " orbitalPeriod=" + period + " currAngle=" + angle
                    + (angleBad  ? "  <== currAngle 已非有限（已坏）" : "  <== period=0 即将产生 NaN"));
            ActiveStats.log("[orbit]   bits: radius=0x" + Integer.toHexString(Float.floatToIntBits(radius))
                    + " period=0x" + Integer.toHexString(Float.floatToIntBits(period))
                    + " angle=0x" + Integer.toHexString(Float.floatToIntBits(angle)));
            ActiveStats.log("[orbit]   累计 advance " + nAdvCalls + " 次，其中命中坏状态 " + nAdvBad + " 次");
        } catch (Throwable ignored) {
            // 只读探测，任何反射/VarHandle 异常都吞掉
        }
    }

    /**
     * Returns true only for an object's first bad sighting while fewer than 128 are stored. The
     * lock keeps the check and the insert together, so two threads cannot both log the same
     * object. Once 128 objects are stored, later new objects are never added and their details are
     * never printed.
     */
    private static boolean markSeenAdv(Object info) {
        synchronized (SEEN_ADV) {
            if (SEEN_ADV.containsKey(info)) return false;
            if (SEEN_ADV.size() >= SEEN_ADV_CAP) {
                if (!CAP_LOGGED_ADV) {
                    // Setting the flag under the same lock ensures the limit notice is printed
                    // only once.
                    CAP_LOGGED_ADV = true;
                    try { ActiveStats.log("[orbit] 已记录 " + SEEN_ADV_CAP + " 个不同的坏轨道对象，达到上限，后续只计数不再打印明细"); }
                    catch (Throwable ignored) { /* 日志自身失败时忽略 */ }
                }
                return false;                          // 到上限：不打印
            }
            SEEN_ADV.put(info, Boolean.TRUE);
            return true;
        }
    }

}
