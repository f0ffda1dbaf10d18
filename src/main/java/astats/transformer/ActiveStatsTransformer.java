/*
 * Patches the game's classes as they load so that they call the agent's hooks. Agent.install loads
 * this class from the embedded active-stats-agent.jar (ASM beside it), calls initBaseline, and
 * registers an instance. Each target class gets its calls injected according to mode (verify
 * installs only the observing hooks, apply also the rewriting ones) and the switches, and the
 * matching PatchStatus field is set to OK, SKIPPED or DISABLED. A class whose patch fails is left
 * as it was, the reason goes to the log, and the other classes are patched on.
 */
package astats.transformer;

import astats.ActiveStats;
import astats.AstatsConfig;
import astats.MergeSwitches;
import astats.PatchStatus;
import astats.StatIndex;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ActiveStatsTransformer implements ClassFileTransformer, Opcodes {

    private static final String P = "com/fs/starfarer/";
    private static final String STAT = P + "api/combat/MutableStatWithTempMods";
    private static final String MUTABLE_STAT = P + "api/combat/MutableStat";
    private static final String MARKET = P + "campaign/econ/Market";
    private static final String ECONOMY = P + "campaign/econ/Economy";
    private static final String COMMODITY = P + "campaign/econ/CommodityOnMarket";
    private static final String GAME_MANAGER = P + "campaign/save/CampaignGameManager";
    private static final String STATE = P + "campaign/CampaignState";
    private static final String ENGINE = P + "campaign/CampaignEngine";
    private static final String CONTRAIL = P + "campaign/fleet/ContrailEngineV2";
    private static final String SMOOTH_MOVE = P + "campaign/fleet/SmoothMovementModule";
    private static final String SMOOTH_FACE = P + "campaign/fleet/SmoothFacingModule";
    private static final String RING_BAND = P + "campaign/RingBand";
    private static final String[] ORBITS = {
        P + "campaign/CircularOrbit", P + "campaign/CircularOrbitPointDown", P + "campaign/CircularOrbitWithSpin"};

    private static final String ACTIVE = "astats/ActiveStats";
    private static final String PROBE = "astats/StepMergeProbe";
    private static final String TIMING = "astats/CeTiming";
    private static final String MOTION = "astats/MotionTrace";
    private static final String INDEX = "astats/StatIndex";

    private static final boolean STEPMERGE = AstatsConfig.getBoolean("stepmerge", false);
    private static final boolean DTSUB = AstatsConfig.getBoolean("dtsub", false);
    private static final boolean DTSUB_SMOOTH = AstatsConfig.getBoolean("dtsub.smooth", false);
    private static final boolean TIMING_ON = AstatsConfig.getBoolean("diag.timing", false);
    private static final boolean MOTION_ON = AstatsConfig.getBoolean("diag.motion", false);
    private static final boolean INDEX_ON = AstatsConfig.getBoolean("index.enabled", false);
    private static final boolean RINGBAND_ON = AstatsConfig.getBoolean("diag.ringband", false);
    private static final boolean ORBIT_ON = AstatsConfig.getBoolean("diag.orbit", false);

    /** A method a patch needs is not in the class: the game differs from what the patch expects. */
    static final class AnchorMissing extends RuntimeException {
        AnchorMissing(String what) {
            super(what);
        }
    }

    private static boolean apply() {
        return ActiveStats.mode() == ActiveStats.MODE_APPLY;
    }

    /** Why a rewriting patch is off, or null when it is on. */
    private static String offReason(boolean switchOn, String switchName) {
        if (!apply()) return "DISABLED(verify)";
        return switchOn ? null : "DISABLED(" + switchName + "=false)";
    }

    /** Sets the DISABLED statuses that mode and switches decide before any class loads. */
    public static void initBaseline() {
        String rewrite = offReason(true, "");
        if (rewrite != null) {
            PatchStatus.commodity = rewrite;
            PatchStatus.skipAdvance = rewrite;
            PatchStatus.econMerge = rewrite;
        }
        String merge = offReason(STEPMERGE, "stepmerge");
        if (merge != null) {
            PatchStatus.stepMergeCs = merge;
            PatchStatus.stepMergeCe = merge;
            PatchStatus.entityMerge = merge;
        }
        String dtsub = offReason(DTSUB, "dtsub");
        if (dtsub != null) PatchStatus.contrail = dtsub;
        String smooth = offReason(DTSUB_SMOOTH, "dtsub.smooth");
        if (smooth != null) {
            PatchStatus.substepSmm = smooth;
            PatchStatus.substepSfm = smooth;
        }
        ActiveStats.log("[transformer] baseline mode=" + (apply() ? "apply" : "verify")
                + " stepmerge=" + STEPMERGE + " dtsub=" + DTSUB + " dtsub.smooth=" + DTSUB_SMOOTH
                + " index=" + INDEX_ON + " timing=" + TIMING_ON + " motion=" + MOTION_ON
                + " ringband=" + RINGBAND_ON + " orbit=" + ORBIT_ON);
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        if (name == null || !name.startsWith(P)) return null;
        try {
            return patch(loader, name, bytes);
        } catch (Throwable t) {
            String why = t instanceof AnchorMissing ? "SKIPPED（锚点缺失：" + t.getMessage() + "）"
                    : "SKIPPED（" + t + "）";
            setStatuses(name, why);
            ActiveStats.log("[transformer] " + name + " left unpatched: " + why);
            return null;
        } finally {
            PatchStatus.noteSeen(name);
        }
    }

    private static byte[] patch(ClassLoader loader, String name, byte[] bytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, ClassReader.SKIP_FRAMES);
        List<String> hooks = new ArrayList<String>();
        if (name.equals(STAT)) patchStat(cn, hooks);
        else if (name.equals(MUTABLE_STAT)) patchMutableStat(cn, hooks);
        else if (name.equals(COMMODITY)) patchCommodity(cn, hooks);
        else if (name.equals(MARKET)) patchMarket(cn, hooks);
        else if (name.equals(ECONOMY)) patchEconomy(cn, hooks);
        else if (name.equals(GAME_MANAGER)) patchGameManager(cn, hooks);
        else if (name.equals(STATE)) patchState(cn, hooks);
        else if (name.equals(ENGINE)) patchEngine(cn, hooks);
        else if (name.equals(CONTRAIL)) patchContrail(cn, hooks);
        else if (name.equals(SMOOTH_MOVE) || name.equals(SMOOTH_FACE)) patchSubsteps(cn, hooks);
        else if (name.equals(RING_BAND)) patchRingBand(cn, hooks);
        else if (isOrbit(name)) patchOrbit(cn, hooks);
        if (hooks.isEmpty()) return null;
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
            @Override
            protected String getCommonSuperClass(String a, String b) {
                try {
                    return super.getCommonSuperClass(a, b);
                } catch (Throwable t) {
                    return "java/lang/Object";
                }
            }
        };
        cn.accept(cw);
        byte[] out = cw.toByteArray();
        setStatuses(name, "OK");
        ActiveStats.log("[transformer] patched " + name + ": " + String.join(", ", hooks));
        return out;
    }

    private static boolean isOrbit(String name) {
        for (String o : ORBITS) if (o.equals(name)) return true;
        return false;
    }

    /** The status fields that a class's rewriting patch stands for; those already DISABLED stay. */
    private static void setStatuses(String name, String value) {
        if (name.equals(MARKET) && apply()) PatchStatus.commodity = value;
        else if (name.equals(COMMODITY) && apply()) PatchStatus.skipAdvance = value;
        else if (name.equals(ECONOMY) && apply()) PatchStatus.econMerge = value;
        else if (name.equals(GAME_MANAGER)) PatchStatus.loadEntry = value;
        else if (name.equals(STATE) && apply() && STEPMERGE) PatchStatus.stepMergeCs = value;
        else if (name.equals(ENGINE) && apply() && STEPMERGE) {
            PatchStatus.stepMergeCe = value;
            PatchStatus.entityMerge = value;
        } else if (name.equals(CONTRAIL) && apply() && DTSUB) PatchStatus.contrail = value;
        else if (name.equals(SMOOTH_MOVE) && apply() && DTSUB_SMOOTH) PatchStatus.substepSmm = value;
        else if (name.equals(SMOOTH_FACE) && apply() && DTSUB_SMOOTH) PatchStatus.substepSfm = value;
    }

    // ---------------- the patches ----------------

    private static void patchStat(ClassNode cn, List<String> hooks) {
        for (String add : new String[]{"addTemporaryModFlat", "addTemporaryModMult"}) {
            beforeReturns(method(cn, add, "(FLjava/lang/String;F)V"), thisCall(ACTIVE, "register"));
        }
        beforeReturns(method(cn, "removeTemporaryMod", "(Ljava/lang/String;)V"), thisCall(ACTIVE, "syncOne"));
        beforeReturns(method(cn, "advance", "(F)V"), thisCall(ACTIVE, "syncOne"));
        beforeReturns(method(cn, "clearTemporaryMods", "()V"), thisCall(ACTIVE, "unregister"));
        hooks.add("register/syncOne/unregister");
    }

    private static void patchMutableStat(ClassNode cn, List<String> hooks) {
        if (!INDEX_ON) return;
        String[] modify = {"modifyFlat", "modifyPercent", "modifyMult"};
        for (int i = 0; i < modify.length; i++) {
            InsnList touch = new InsnList();
            touch.add(new VarInsnNode(ALOAD, 0));
            touch.add(new VarInsnNode(ALOAD, 1));
            touch.add(new IntInsnNode(BIPUSH, 1 << i));
            touch.add(call(INDEX, "touch", "(Ljava/lang/Object;Ljava/lang/String;I)V"));
            beforeReturns(method(cn, modify[i], "(Ljava/lang/String;F)V"), touch);
        }
        InsnList untouch = new InsnList();
        untouch.add(new VarInsnNode(ALOAD, 0));
        untouch.add(new VarInsnNode(ALOAD, 1));
        untouch.add(new IntInsnNode(BIPUSH, StatIndex.TABLE_ALL));
        untouch.add(call(INDEX, "untouch", "(Ljava/lang/Object;Ljava/lang/String;I)V"));
        beforeReturns(method(cn, "unmodify", "(Ljava/lang/String;)V"), untouch);
        beforeReturns(method(cn, "unmodifyAll", "()V"), thisCall(INDEX, "untouchAll"));
        beforeReturns(method(cn, "readResolve", "()Ljava/lang/Object;"), thisCall(INDEX, "reindex"));
        hooks.add("StatIndex touch/untouch/untouchAll/reindex");
    }

    private static void patchCommodity(ClassNode cn, List<String> hooks) {
        beforeReturns(method(cn, "addTradeMod", "(Ljava/lang/String;FF)V"), thisCall(ACTIVE, "registerCommodity"));
        beforeReturns(method(cn, "reapplyEventMod", "()V"), thisCall(ACTIVE, "syncCommodity"));
        hooks.add("registerCommodity/syncCommodity");
        if (!apply()) return;
        int n = redirect(method(cn, "advance", "(F)V"), STAT, "advance",
                call(ACTIVE, "skipAdvance", "(Ljava/lang/Object;F)V"));
        if (n == 0) throw new AnchorMissing("CommodityOnMarket.advance 里没有 stat.advance 调用");
        hooks.add("skipAdvance x" + n);
    }

    private static void patchMarket(ClassNode cn, List<String> hooks) {
        MethodNode advance = method(cn, "advance", "(F)V");
        InsnList verify = new InsnList();
        verify.add(new VarInsnNode(ALOAD, 0));
        verify.add(new MethodInsnNode(INVOKEVIRTUAL, MARKET, "getCommodities", "()Ljava/util/List;"));
        verify.add(call(ACTIVE, "verifyMarket", "(Ljava/lang/Object;)V"));
        InsnList rebuild = new InsnList();
        rebuild.add(new VarInsnNode(ALOAD, 0));
        rebuild.add(new MethodInsnNode(INVOKEVIRTUAL, MARKET, "getCommodities", "()Ljava/util/List;"));
        rebuild.add(call(ACTIVE, "rebuildForMarket", "(Ljava/lang/Object;)V"));
        beforeReturns(method(cn, "readResolve", "()Ljava/lang/Object;"), rebuild);
        hooks.add("rebuildForMarket");
        if (apply()) {
            int reapply = redirect(advance, COMMODITY, "reapplyEventMod",
                    call(ACTIVE, "skipReapply", "(Ljava/lang/Object;)V"));
            int wrapped = 0;
            for (AbstractInsnNode in : advance.instructions.toArray()) {
                if (isCall(in, MARKET, "getCommodities")) {
                    InsnList wrap = new InsnList();
                    wrap.add(new VarInsnNode(ALOAD, 0));
                    wrap.add(new InsnNode(SWAP));
                    wrap.add(call(ACTIVE, "wrapCommodities", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/util/List;"));
                    advance.instructions.insert(in, wrap);
                    wrapped++;
                }
            }
            if (reapply == 0 || wrapped == 0) throw new AnchorMissing("Market.advance 的商品循环");
            hooks.add("wrapCommodities/skipReapply");
        }
        advance.instructions.insert(verify);
        hooks.add("verifyMarket");
    }

    private static void patchEconomy(ClassNode cn, List<String> hooks) {
        if (!apply()) return;
        MethodNode advance = method(cn, "advance", "(F)V");
        InsnList tick = new InsnList();
        tick.add(new VarInsnNode(FLOAD, 1));
        tick.add(call(ACTIVE, "tickActive", "(F)V"));
        advance.instructions.insert(tick);
        hooks.add("tickActive");
        if (STEPMERGE) {
            stepGuard(advance, MergeSwitches.ECONOMY);
            hooks.add("stepDt(economy)");
        }
    }

    private static void patchGameManager(ClassNode cn, List<String> hooks) {
        method(cn, "load", "(Ljava/io/File;)V").instructions.insert(call(ACTIVE, "beginWorldLoad", "()V"));
        hooks.add("beginWorldLoad");
    }

    private static void patchState(ClassNode cn, List<String> hooks) {
        MethodNode advance = method(cn, "advance", "(F)V");
        if (apply() && STEPMERGE) {
            int n = 0;
            for (AbstractInsnNode in : advance.instructions.toArray()) {
                if (isCall(in, ENGINE, "getIterationsThisFrame")) {
                    InsnList loops = new InsnList();
                    loops.add(new VarInsnNode(FLOAD, 1));
                    loops.add(call(PROBE, "onLoopCount", "(IF)I"));
                    advance.instructions.insert(in, loops);
                    n++;
                }
            }
            if (n == 0) throw new AnchorMissing("CampaignState.advance 里没有 getIterationsThisFrame");
            hooks.add("onLoopCount");
        }
        if (TIMING_ON) {
            beforeReturns(advance, call(TIMING, "frameEnd", "()V"));
            hooks.add("CeTiming.frameEnd");
        }
        if (MOTION_ON) {
            InsnList wall = new InsnList();
            wall.add(new VarInsnNode(FLOAD, 1));
            wall.add(call(MOTION, "noteWallDt", "(F)V"));
            advance.instructions.insert(wall);
            beforeReturns(advance, call(MOTION, "sampleFleetTick", "()V"));
            hooks.add("MotionTrace.noteWallDt/sampleFleetTick");
        }
    }

    private static void patchEngine(ClassNode cn, List<String> hooks) {
        MethodNode advance = method(cn, "advance", "(F)V");
        MethodNode entities = method(cn, "advanceEntities", "(F)V");
        MethodNode economy = method(cn, "advanceEconomy", "(F)V");
        MethodNode scripts = method(cn, "advanceScripts", "(F)V");
        MethodNode clock = method(cn, "advanceClock", "(F)V");
        if (apply() && STEPMERGE) {
            stepGuard(entities, MergeSwitches.ENTITY);
            stepGuard(scripts, MergeSwitches.SCRIPTS);
            stepGuard(clock, MergeSwitches.CLOCK);
            InsnList entry = new InsnList();
            entry.add(new VarInsnNode(FLOAD, 1));
            entry.add(call(PROBE, "onAdvanceEntry", "(F)V"));
            advance.instructions.insert(entry);
            hooks.add("onAdvanceEntry/stepDt(entity,scripts,clock)");
        }
        if (TIMING_ON) {
            MethodNode[] timed = {entities, economy, clock};
            int[] cats = {MergeSwitches.ENTITY, MergeSwitches.ECONOMY, MergeSwitches.CLOCK};
            for (int i = 0; i < timed.length; i++) {
                beforeReturns(timed[i], call(TIMING, "end", "()V"));
                InsnList begin = new InsnList();
                begin.add(new IntInsnNode(BIPUSH, cats[i]));
                begin.add(call(TIMING, "begin", "(I)V"));
                timed[i].instructions.insert(begin);
            }
            int n = 0;
            for (AbstractInsnNode in : scripts.instructions.toArray()) {
                if (in instanceof MethodInsnNode && ((MethodInsnNode) in).name.equals("advance")
                        && ((MethodInsnNode) in).desc.equals("(F)V")) {
                    // stack: script, amount -> keep the amount aside to reach the script
                    int tmp = scripts.maxLocals++;
                    InsnList begin = new InsnList();
                    begin.add(new VarInsnNode(FSTORE, tmp));
                    begin.add(new InsnNode(DUP));
                    begin.add(call(TIMING, "beginScript", "(Ljava/lang/Object;)V"));
                    begin.add(new VarInsnNode(FLOAD, tmp));
                    scripts.instructions.insertBefore(in, begin);
                    scripts.instructions.insert(in, call(TIMING, "endScript", "()V"));
                    n++;
                }
            }
            if (n == 0) throw new AnchorMissing("CampaignEngine.advanceScripts 里没有 script.advance");
            hooks.add("CeTiming begin/end/beginScript/endScript");
        }
        if (MOTION_ON) {
            InsnList head = new InsnList();
            head.add(new VarInsnNode(FLOAD, 1));
            head.add(call(MOTION, "noteEngineDt", "(F)V"));
            head.add(new VarInsnNode(FLOAD, 1));
            head.add(call(MOTION, "noteDtSample", "(F)V"));
            head.add(call(MOTION, "simBegin", "()V"));
            advance.instructions.insert(head);
            beforeReturns(advance, call(MOTION, "simEnd", "()V"));
            hooks.add("MotionTrace.noteEngineDt/noteDtSample/simBegin/simEnd");
        }
    }

    private static void patchContrail(ClassNode cn, List<String> hooks) {
        if (!apply() || !DTSUB) return;
        MethodNode add = method(cn, "addPoint",
                "(Ljava/lang/Object;Lorg/lwjgl/util/vector/Vector2f;Lorg/lwjgl/util/vector/Vector2f;F)V");
        InsnList in = new InsnList();
        for (int i = 0; i < 4; i++) in.add(new VarInsnNode(ALOAD, i));
        in.add(new VarInsnNode(FLOAD, 4));
        in.add(call("astats/ContrailHelper", "interpolate",
                "(Ljava/lang/Object;Ljava/lang/Object;Lorg/lwjgl/util/vector/Vector2f;Lorg/lwjgl/util/vector/Vector2f;F)V"));
        add.instructions.insert(in);
        hooks.add("ContrailHelper.interpolate");
    }

    /** advance(F) becomes a loop of substepCount calls of the original with dt / n. */
    private static void patchSubsteps(ClassNode cn, List<String> hooks) {
        if (!apply() || !DTSUB_SMOOTH) return;
        MethodNode orig = method(cn, "advance", "(F)V");
        orig.name = "astats$advance";
        orig.access = (orig.access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE;
        MethodNode loop = new MethodNode(ACC_PUBLIC, "advance", "(F)V", null, null);
        InsnList c = loop.instructions;
        LabelNode test = new LabelNode(), done = new LabelNode();
        c.add(call(PROBE, "beginSubsteps", "()I"));
        c.add(new VarInsnNode(ISTORE, 2));
        c.add(new VarInsnNode(FLOAD, 1));
        c.add(new VarInsnNode(ILOAD, 2));
        c.add(new InsnNode(I2F));
        c.add(new InsnNode(FDIV));
        c.add(new VarInsnNode(FSTORE, 3));
        c.add(new InsnNode(ICONST_0));
        c.add(new VarInsnNode(ISTORE, 4));
        c.add(test);
        c.add(new VarInsnNode(ILOAD, 4));
        c.add(new VarInsnNode(ILOAD, 2));
        c.add(new JumpInsnNode(IF_ICMPGE, done));
        c.add(new VarInsnNode(ALOAD, 0));
        c.add(new VarInsnNode(FLOAD, 3));
        c.add(new MethodInsnNode(INVOKESPECIAL, cn.name, orig.name, "(F)V"));
        c.add(new org.objectweb.asm.tree.IincInsnNode(4, 1));
        c.add(new JumpInsnNode(GOTO, test));
        c.add(done);
        c.add(new InsnNode(RETURN));
        cn.methods.add(loop);
        hooks.add("substep loop");
    }

    private static void patchRingBand(ClassNode cn, List<String> hooks) {
        if (!RINGBAND_ON) return;
        method(cn, "writeReplace", "()Ljava/lang/Object;").instructions
                .insert(thisCall("astats/RingBandProbe", "onWrite"));
        hooks.add("RingBandProbe.onWrite");
    }

    private static void patchOrbit(ClassNode cn, List<String> hooks) {
        if (!ORBIT_ON) return;
        InsnList set = new InsnList();
        set.add(new VarInsnNode(FLOAD, 1));
        set.add(call("astats/OrbitProbe", "onSetPeriod", "(F)V"));
        method(cn, "setPeriod", "(F)V").instructions.insert(set);
        method(cn, "advance", "(F)V").instructions.insert(thisCall("astats/OrbitProbe", "onAdvance"));
        hooks.add("OrbitProbe.onSetPeriod/onAdvance");
    }

    // ---------------- helpers ----------------

    private static MethodNode method(ClassNode cn, String name, String desc) {
        for (MethodNode m : cn.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) return m;
        }
        throw new AnchorMissing(cn.name + "." + name + desc);
    }

    private static MethodInsnNode call(String owner, String name, String desc) {
        return new MethodInsnNode(INVOKESTATIC, owner, name, desc, false);
    }

    /** hook(this) for a static hook taking one Object. */
    private static InsnList thisCall(String owner, String name) {
        InsnList in = new InsnList();
        in.add(new VarInsnNode(ALOAD, 0));
        in.add(call(owner, name, "(Ljava/lang/Object;)V"));
        return in;
    }

    private static boolean isCall(AbstractInsnNode in, String owner, String name) {
        return in instanceof MethodInsnNode && ((MethodInsnNode) in).owner.equals(owner)
                && ((MethodInsnNode) in).name.equals(name);
    }

    /** Inserts a copy of the code before every return of the method. */
    private static void beforeReturns(MethodNode m, AbstractInsnNode single) {
        InsnList in = new InsnList();
        in.add(single);
        beforeReturns(m, in);
    }

    private static void beforeReturns(MethodNode m, InsnList code) {
        for (AbstractInsnNode in : m.instructions.toArray()) {
            int op = in.getOpcode();
            if (op >= IRETURN && op <= RETURN) {
                InsnList copy = new InsnList();
                for (AbstractInsnNode c : code.toArray()) copy.add(c.clone(null));
                m.instructions.insertBefore(in, copy);
            }
        }
    }

    /** Replaces each call of owner.name with the static hook, whose arguments take the same stack. */
    private static int redirect(MethodNode m, String owner, String name, MethodInsnNode hook) {
        int n = 0;
        for (AbstractInsnNode in : m.instructions.toArray()) {
            if (isCall(in, owner, name)) {
                m.instructions.set(in, hook.clone(null));
                n++;
            }
        }
        return n;
    }

    /** dt = StepMergeProbe.stepDt(dt, category); a negative dt returns at once. */
    private static void stepGuard(MethodNode m, int category) {
        InsnList g = new InsnList();
        LabelNode go = new LabelNode();
        g.add(new VarInsnNode(FLOAD, 1));
        g.add(new IntInsnNode(BIPUSH, category));
        g.add(call(PROBE, "stepDt", "(FI)F"));
        g.add(new VarInsnNode(FSTORE, 1));
        g.add(new VarInsnNode(FLOAD, 1));
        g.add(new InsnNode(FCONST_0));
        g.add(new InsnNode(FCMPG));
        g.add(new JumpInsnNode(IFGE, go));
        g.add(new InsnNode(RETURN));
        g.add(go);
        m.instructions.insert(g);
    }
}
