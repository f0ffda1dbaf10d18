/*
 * Inspects an object just before it is serialized, reading a fixed set of fields by reflection and
 * logging all of them when any float among them, or the x/y of its loc and vel vectors, is NaN or
 * infinite. onWrite is the only entry point. On its first call, fields() resolves every Field once
 * and caches them in static volatile slots that all later calls share. markSeen limits output to
 * one dump per instance and at most SEEN_CAP instances. Every failure is swallowed, so the caller
 * carries on exactly as it would without the probe.
 */
package astats;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * RingBand writeReplace() 探针。
 *
 * <p>在序列化前通过反射读取子类与父类的字段，检测非有限 float（NaN / Infinity），
 * 一旦发现就把全部相关字段打印到日志。</p>
 *
 * <p>本类**只读**：只通过反射读取，不修改任何字段，不影响后续 writeReplace 本身。
 * 去重（同一实例只打印一次）防刷屏。</p>
 */
public final class RingBandProbe {

    private RingBandProbe() {}

    /** 子类要检查的字段。 */
    private static final String[] NAMES = new String[]{
            "bandWidthInTexture", "bandIndex", "color", "bandWidthInEngine",
            "orbitDays", "middleRadius", "angle", "category", "key",
            "spiral", "minSpiralRadius", "spiralFactor"
    };
    /** 这些索引对应 float 字段。 */
    private static final int[] FLOAT_IDX = {0, 3, 4, 5, 6, 10, 11};

    // 父类字段按名字沿继承链向上查找；找不到时 findField 返回 null，
    // 相应行打印 "<字段缺失>"，子类字段的检查不受影响。
    /** 父类 8 个字段。 */
    private static final String[] BASE_NAMES = new String[]{
            "name",
            "expired",
            "lightColor",
            "customDescriptionId",
            "id",
            "tOn",
            "facing",
            "freeTransfer"
    };

    /** 已探测过的实例（避免重复打印同一条），最多记录 SEEN_CAP 个。 */
    private static final Map<Object, Boolean> SEEN =
            new IdentityHashMap<Object, Boolean>();
    /**
     * Once SEEN holds 256 instances, markSeen refuses every new one, so later bad objects are
     * still checked but produce no log lines; CAP_LOGGED makes the cap notice print only once.
     */
    private static final int SEEN_CAP = 256;
    private static volatile boolean CAP_LOGGED = false;

    /**
     * Filled in NAMES order, so FIELDS[i] is the field named NAMES[i], or null when no class in
     * the hierarchy declares it; FLOAT_IDX indexes into this same array.
     */
    private static volatile Field[] FIELDS = null;
    private static volatile Field F_ID, F_NAME, F_LOC, F_VEL, F_FOCUS;
    private static volatile Field[] BASE_FIELDS = null;
    /**
     * Set when field resolution fails or bandWidthInTexture is absent, and never cleared, so from
     * then on fields() returns null and onWrite returns at once for the rest of the run.
     */
    private static volatile boolean FAILED = false;

    /**
     * 入口：在 writeReplace 时调用。仅检测，永不抛出。
     * @param self 要被序列化的对象
     */
    public static void onWrite(Object self) {
        if (self == null) return;
        try {
            // Fields are resolved from the class of the first object seen and reused unchanged for
            // every later call, whatever class self has.
            Field[] fs = fields(self.getClass());
            if (fs == null) return;

            // 先快速找"有没有非有限值"——没问题时不打印任何东西。
            boolean anyBad = false;
            // Fast pass over the float fields only: with FLOAT_IDX = {0,3,4,5,6,10,11} it reads
            // bandWidthInTexture, bandWidthInEngine, orbitDays, middleRadius, angle,
            // minSpiralRadius and spiralFactor, and stops at the first non-finite one.
            for (int i = 0; i < FLOAT_IDX.length; i++) {
                Field f = fs[FLOAT_IDX[i]];
                if (f == null) continue;
                if (!isFinite(f.getFloat(self))) { anyBad = true; break; }
            }
            // 父类字段中的 float 也单独检查。
            boolean baseBad = false;
            Field[] bf = BASE_FIELDS;
            if (bf != null) {
                for (int i = 0; i < bf.length; i++) {
                    Field f = bf[i];
                    if (f == null) continue;
                    // The base list mixes types, so the type test keeps getFloat from being called
                    // on a boolean or object field.
                    if (f.getType() == float.class && !isFinite(f.getFloat(self))) {
                        baseBad = true; break;
                    }
                }
            }
            // loc/vel 向量单独检查
            boolean vecBad = vecBad(F_LOC, self) || vecBad(F_VEL, self);
            // The common healthy case ends here with no output, keeping the cost to a few
            // reflective reads per call.
            if (!anyBad && !baseBad && !vecBad) return;
            // markSeen runs only after a bad value is found, so healthy instances never take a
            // SEEN slot.
            if (!markSeen(self)) return;

            ActiveStats.log("[ringband] writeReplace 撞到非有限值  子类12字段=" + (anyBad ? "有坏值" : "全有限")
                    + "  父类j0=" + (baseBad ? "有坏值" : "全有限") + "  loc/vel=" + (vecBad ? "有坏值" : "全有限"));
            ActiveStats.log("[ringband]   class=" + self.getClass().getName()
                    + " id=" + safeStr(F_ID, self) + " name=" + safeStr(F_NAME, self));
            // The full dump walks NAMES rather than FLOAT_IDX, so every listed field is shown,
            // missing ones as a placeholder, giving context around the bad value.
            for (int i = 0; i < NAMES.length; i++) {
                Field f = fs[i];
                if (f == null) {
                    ActiveStats.log("[ringband]   " + pad(NAMES[i]) + " = <字段缺失>");
                    continue;
                }
                Class<?> t = f.getType();
                StringBuilder sb = new StringBuilder();
                if (t == float.class) {
                    float v = f.getFloat(self);
                    // The bit pattern tells apart cases the printed value hides; for example,
                    // +Infinity shows 0x7f800000, while floatToIntBits folds every NaN into
                    // 0x7fc00000.
                    sb.append(v).append("  bits=0x").append(Integer.toHexString(Float.floatToIntBits(v)));
                    if (!isFinite(v)) sb.append("   <== 非有限");
                } else if (t == int.class) {
                    sb.append(f.getInt(self));
                } else if (t == boolean.class) {
                    sb.append(f.getBoolean(self));
                } else {
                    Object v = f.get(self);
                    sb.append(v == null ? "null" : String.valueOf(v));
                }
                ActiveStats.log("[ringband]   " + pad(NAMES[i]) + " = " + sb);
            }

            // 父类 8 个字段
            if (bf != null) {
                ActiveStats.log("[ringband] -- 父类 BaseCampaignEntity.writeReplace 的 8 个字段（只有 facing 是 float）--");
                for (int i = 0; i < BASE_NAMES.length; i++) {
                    Field f = bf[i];
                    if (f == null) {
                        ActiveStats.log("[ringband]   " + pad(BASE_NAMES[i]) + " = <字段缺失>");
                        continue;
                    }
                    Class<?> t = f.getType();
                    StringBuilder sb = new StringBuilder();
                    if (t == float.class) {
                        float v = f.getFloat(self);
                        sb.append(v).append("  bits=0x").append(Integer.toHexString(Float.floatToIntBits(v)));
                        if (!isFinite(v)) sb.append("   <== 非有限（这就是 JSONException 的来源）");
                    } else if (t == boolean.class) {
                        sb.append(f.getBoolean(self));
                    } else {
                        Object v = f.get(self);
                        sb.append(v == null ? "null" : String.valueOf(v));
                    }
                    ActiveStats.log("[ringband]   " + pad(BASE_NAMES[i]) + " = " + sb);
                }
            }

            // Vector lines are logged even when only a scalar was bad, so every dump has the same
            // shape.
            logVec(self, "[ringband] loc", F_LOC);
            logVec(self, "[ringband] vel", F_VEL);

            // focus 与时钟仅作背景信息
            ActiveStats.log("[ringband] focus=" + focusDesc(self));
            ActiveStats.log("[ringband]   clockTs=" + clockTs());
            ActiveStats.log("[ringband] 探针只读，未修改任何字段；保存会因此失败，这是预期的（现场优先于能存上）");
        } catch (Throwable ignored) {
            // 探针绝不影响游戏流程
        }
    }

    /**
     * v != v is true only for NaN, so this returns false for NaN and both infinities and true for
     * every other float.
     */
    private static boolean isFinite(float v) { return !(v != v || v == Float.POSITIVE_INFINITY || v == Float.NEGATIVE_INFINITY); }

    /**
     * Right-pads to 18 characters so the "=" signs line up: "key" gets 15 spaces, and the longest
     * name, bandWidthInTexture, is exactly 18 and gets none.
     */
    private static String pad(String s) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < 18) sb.append(' ');
        return sb.toString();
    }

    /** 通过公开字段 x/y 读取向量分量。 */
    private static boolean vecBad(Field vec, Object self) {
        // Returns false on a null field, null vector, missing component or any exception, so only
        // an x or y that actually reads NaN or infinite marks the object bad.
        try {
            if (vec == null) return false;
            Object v = vec.get(self);
            if (v == null) return false;
            Class<?> vc = v.getClass();
            Field fx = vecComp(vc, "x");
            Field fy = vecComp(vc, "y");
            if (fx == null || fy == null) return false;
            return !isFinite(fx.getFloat(v)) || !isFinite(fy.getFloat(v));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Unlike vecBad, each way of failing is logged with its own text, so the dump shows why a
     * vector could not be read.
     */
    private static void logVec(Object self, String label, Field vec) {
        try {
            if (vec == null) { ActiveStats.log(label + " = <无字段>"); return; }
            Object v = vec.get(self);
            if (v == null) { ActiveStats.log(label + " = null"); return; }
            Class<?> vc = v.getClass();
            Field fx = vecComp(vc, "x");
            Field fy = vecComp(vc, "y");
            if (fx == null || fy == null) { ActiveStats.log(label + " = " + v + "（取不到 x/y）"); return; }
            float x = fx.getFloat(v), y = fy.getFloat(v);
            boolean bad = !isFinite(x) || !isFinite(y);
            ActiveStats.log(label + " = " + x + "|" + y + (bad ? "   <== 非有限" : ""));
        } catch (Throwable t) {
            ActiveStats.log(label + " = <读取失败 " + t + ">");
        }
    }

    private static final Map<Class<?>, Field[]> VEC_CACHE =
            new IdentityHashMap<Class<?>, Field[]>();
    /**
     * getField finds only public fields, inherited ones included; holding the VEC_CACHE lock makes
     * the lookup-then-put atomic, so concurrent callers resolve a class once.
     */
    private static Field vecComp(Class<?> c, String name) {
        // 首次访问时一次性解析 x/y 并缓存；任一找不到则两者都缓存为 null。
        synchronized (VEC_CACHE) {
            Field[] fs = VEC_CACHE.get(c);
            if (fs == null) {
                try {
                    Field x = c.getField("x");
                    Field y = c.getField("y");
                    fs = new Field[]{x, y};
                } catch (Throwable ignored) {
                    fs = new Field[]{null, null};
                }
                VEC_CACHE.put(c, fs);
            }
            // Any name other than "x" returns the y component.
            return "x".equals(name) ? fs[0] : fs[1];
        }
    }

    /**
     * Builds a one-line description of the focus object: its class name, its id field if declared
     * anywhere in its hierarchy, and getLocation's x/y; each part has its own try, so a failure
     * drops only that part.
     */
    private static String focusDesc(Object self) {
        try {
            // The local copy reads the volatile once.
            Field focusField = F_FOCUS;
            if (focusField == null) return "?（focus 字段未解析）";
            Object focus = focusField.get(self);
            if (focus == null) return "null";
            StringBuilder sb = new StringBuilder();
            sb.append(focus.getClass().getName());
            try {
                Field fid = findField(focus.getClass(), "id");
                if (fid != null) { fid.setAccessible(true); sb.append(" id=").append(fid.get(focus)); }
            } catch (Throwable ignored) {}
            try {
                Method gLoc = focus.getClass().getMethod("getLocation");
                Object l = gLoc.invoke(focus);
                if (l != null) {
                    Field fx = vecComp(l.getClass(), "x");
                    Field fy = vecComp(l.getClass(), "y");
                    if (fx != null && fy != null) {
                        float lx = fx.getFloat(l), ly = fy.getFloat(l);
                        sb.append(" loc=").append(lx).append('|').append(ly);
                        if (!isFinite(lx) || !isFinite(ly)) sb.append("   <== focus 位置非有限");
                    }
                }
            } catch (Throwable ignored) {}
            return sb.toString();
        } catch (Throwable t) {
            return "?（" + t + "）";
        }
    }

    private static String safeStr(Field f, Object self) {
        if (f == null) return "?";
        try { Object v = f.get(self); return v == null ? "null" : String.valueOf(v); }
        catch (Throwable t) { return "?"; }
    }

    /**
     * Loads the engine class without initializing it (second argument false), then calls
     * getInstance, getClock and getTimestamp reflectively; any failure, including a null instance
     * or clock, yields "?".
     */
    private static String clockTs() {
        try {
            Class<?> ce = Class.forName("com.fs.starfarer.campaign.CampaignEngine", false,
                    RingBandProbe.class.getClassLoader());
            Object inst = ce.getMethod("getInstance").invoke(null);
            Object clock = ce.getMethod("getClock").invoke(inst);
            return String.valueOf(clock.getClass().getMethod("getTimestamp").invoke(clock));
        } catch (Throwable t) { return "?"; }
    }

    /** true=首次记录；false=已记录/达上限 */
    private static boolean markSeen(Object self) {
        // Identity comparison means two distinct instances that are equal() are still logged
        // separately; the map holds strong references to up to SEEN_CAP instances.
        synchronized (SEEN) {
            if (SEEN.containsKey(self)) return false;
            // Duplicates are rejected before the cap check, so an already-seen instance returns
            // false without triggering the cap notice.
            if (SEEN.size() >= SEEN_CAP) {
                if (!CAP_LOGGED) { CAP_LOGGED = true;
                    try { ActiveStats.log("[ringband] 已记录 " + SEEN_CAP + " 个不同的坏 RingBand，达到上限，后续只计数不再打印明细"); }
                    catch (Throwable ignored) {}
                }
                return false;
            }
            SEEN.put(self, Boolean.TRUE);
            return true;
        }
    }

    private static Field[] fields(Class<?> c) {
        // Double-checked: the unlocked reads of the volatile FIELDS and FAILED serve the common
        // case without locking, and repeating them inside the lock stops two threads from
        // resolving twice.
        if (FIELDS != null) return FIELDS;
        if (FAILED) return null;
        synchronized (RingBandProbe.class) {
            if (FIELDS != null) return FIELDS;
            if (FAILED) return null;
            try {
                Field[] fs = new Field[NAMES.length];
                for (int i = 0; i < NAMES.length; i++) {
                    fs[i] = findField(c, NAMES[i]);
                    if (fs[i] != null) try { fs[i].setAccessible(true); } catch (Throwable ignored) {}
                }
                // bandWidthInTexture serves as the marker that the class has the expected layout;
                // without it the probe disables itself for good.
                if (fs[0] == null) { FAILED = true; return null; }
                // 父类字段（BASE_NAMES 顺序）也用于检测和日志，统一设为 accessible。
                F_ID = findField(c, "id");
                F_NAME = findField(c, "name");
                Field[] bfs = new Field[BASE_NAMES.length];
                for (int i = 0; i < BASE_NAMES.length; i++) {
                    bfs[i] = findField(c, BASE_NAMES[i]);
                    if (bfs[i] != null) try { bfs[i].setAccessible(true); } catch (Throwable ignored) {}
                }
                BASE_FIELDS = bfs;
                F_LOC = findField(c, "loc");
                F_VEL = findField(c, "vel");
                if (F_LOC != null) try { F_LOC.setAccessible(true); } catch (Throwable ignored) {}
                if (F_VEL != null) try { F_VEL.setAccessible(true); } catch (Throwable ignored) {}
                F_FOCUS = findField(c, "focus");
                if (F_FOCUS != null) try { F_FOCUS.setAccessible(true); } catch (Throwable ignored) {}
                if (F_ID != null) try { F_ID.setAccessible(true); } catch (Throwable ignored) {}
                if (F_NAME != null) try { F_NAME.setAccessible(true); } catch (Throwable ignored) {}
                // FIELDS is written last, after BASE_FIELDS and the single-field slots, so a
                // thread that sees it non-null through the volatile read also sees those earlier
                // writes.
                FIELDS = fs;
                return FIELDS;
            } catch (Throwable t) {
                FAILED = true;
                return null;
            }
        }
    }

    private static Field findField(Class<?> c, String name) {
        // Walks from c up to, but not including, Object and returns the first declaration found,
        // so a subclass field shadows a same-named superclass one; any error other than
        // NoSuchFieldException ends the search with null.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            try { return k.getDeclaredField(name); }
            catch (NoSuchFieldException ignored) {}
            catch (Throwable t) { return null; }
        }
        return null;
    }
}
