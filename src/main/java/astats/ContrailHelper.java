/*
 * Adds interpolated points to a game contrail when its newest point lies far enough behind the
 * current position. interpolate looks up the contrail for an id and hands it to fill. fill sets a
 * point count from the time span of the newest point and from the distance, splitting the time by
 * StepMergeProbe.substepCount() and carrying leftovers per contrail in ACCUM. It inserts the
 * points through the engine's own addPoint while IN_FILL blocks re-entry. Each stage bumps static
 * diagnostic counters, which takeContrailReport formats and clears and contrailReport formats
 * without clearing.
 */
package astats;

import com.fs.starfarer.campaign.fleet.ContrailEngineV2;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public final class ContrailHelper {
    private static final float STEP_FALLBACK = 1f / 30f;

    /**
     * Splits a time span into the configured number of substeps: absDt=0.1 with substepCount()=4
     * gives 0.025. A non-positive span returns STEP_FALLBACK, and a probe that throws or a count
     * below 1 is treated as one step, so the result is always positive.
     */
    private static float stepFor(float absDt) {
        if (absDt <= 0f) return STEP_FALLBACK;
        int n = 1;
        try { n = StepMergeProbe.substepCount(); } catch (Throwable t) { n = 1; }
        if (n < 1) n = 1;
        float s = absDt / n;
        return s > 0f ? s : STEP_FALLBACK;
    }

    private static final int MAX_FILL     = 128;
    private static final boolean VERBOSE  = AstatsConfig.getBoolean("dtsub.verbose", false);

    /**
     * Set only while fill is inserting points, so any call into interpolate on the same thread
     * during those addPoint calls returns at once instead of filling recursively.
     */
    private static final ThreadLocal<Boolean> IN_FILL = new ThreadLocal<Boolean>();

    /**
     * Leftover time per Contrail, keyed by object identity; the value carries fractional substeps
     * from one call to the next.
     */
    private static final java.util.Map<Object, Float> ACCUM =
            java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<Object, Float>());
    private static final int ACCUM_LIMIT = 4096;

    private ContrailHelper() {}

    public static void interpolate(Object engine, Object id, Vector2f pos, Vector2f vel, float brightness) {
        // Checked before cCall is incremented, so nested calls are not counted, while calls
        // rejected by the null checks below are.
        if (Boolean.TRUE.equals(IN_FILL.get())) return;
        cCall++;
        if (engine == null || id == null || pos == null) return;

        ContrailEngineV2 ce;
        java.util.Map contrails;
        // Any failure in the cast or in reading the map makes the call a silent no-op.
        try {
            ce = (ContrailEngineV2) engine;
            contrails = ce.getContrails();
        } catch (Throwable t) { return; }
        if (contrails == null || contrails.isEmpty()) return;

        Object cElem;
        try { cElem = contrails.get(id); } catch (Throwable t) { return; }
        if (cElem == null) { cNoC++; return; }

        // Exceptions from fill never reach the caller; stack traces print only when dtsub.verbose
        // is set.
        try {
            fill(ce, (ContrailEngineV2.Contrail) cElem, id, pos, vel, brightness);
        } catch (Throwable t) {
            if (VERBOSE) t.printStackTrace();
        }
    }

    private static void fill(ContrailEngineV2 ce,
                             ContrailEngineV2.Contrail c,
                             Object id,
                             Vector2f pos,
                             Vector2f vel,
                             float brightness) {
        List pts = c.points;
        if (pts == null || pts.isEmpty()) { cNoPts++; return; }

        // Only the newest point matters: new points go on the straight line between it and pos.
        ContrailEngineV2.ContrailPoint latest = (ContrailEngineV2.ContrailPoint) pts.get(pts.size() - 1);
        if (latest == null || latest.point == null) { return; }

        Vector2f prev = latest.point;
        float  dist     = distSq(prev, pos);
        float  minSeg   = c.minSegLength;
        // A non-positive minimum segment length is treated as 1, so the distance gate and the
        // spacing cap below still work.
        if (minSeg <= 0f) minSeg = 1.0f;
        cMinSegSeen = minSeg;
        // Closer than minSeg: nothing is added, and cG3Max keeps the largest such rejected
        // distance.
        if (dist < minSeg * minSeg) { cGate3++; float ds = (float)Math.sqrt(dist); if (ds > cG3Max) cG3Max = ds; return; }
        float distL = (float) Math.sqrt(dist); if (cPassMin < 0f || distL < cPassMin) cPassMin = distL; if (distL > cPassMax) cPassMax = distL;

        float  dtSpan      = latest.elapsed;
        float  duration    = c.duration;
        // Clamps the newest point's stored elapsed value in place, not only the local copy, so
        // that point never exceeds the contrail duration.
        if (duration > 0f && latest.elapsed > duration) {
            latest.elapsed = duration;
            dtSpan = duration;
        }
        if (dtSpan < 0f) dtSpan = 0f;

        int insertCount = 0;
        if (dtSpan > 0f) {
            float step = stepFor(dtSpan);
            float prevAcc = 0f;
            Float accBox = ACCUM.get(c);
            if (accBox != null) prevAcc = accBox;
            // Worked case: dtSpan=0.05 with 4 substeps gives step=0.0125; with 0.01 carried,
            // acc=0.06 and ticks=4, so 3 points are wanted between prev and pos and 0.01 is
            // carried again.
            float acc = prevAcc + dtSpan;
            int ticks = (int) (acc / step);
            // Less than one step: the whole sum is kept for the next call and nothing is inserted.
            if (ticks < 1) {
                ACCUM.put(c, acc);
                pruneAccum();
            } else {
                insertCount = ticks - 1;
                float carry = acc - ticks * step;
                if (carry < 0f) carry = 0f;
                ACCUM.put(c, carry);
                pruneAccum();
            }
        }

        // Spacing cap: nFill points cut the segment into nFill+1 parts of distL/(nFill+1), and
        // this bound keeps each part above minSeg; minSeg=10 and distL=45 give 45/10.01=4, minus
        // 1, so at most 3 points, each part 11.25.
        float minSpacing = minSeg * 1.001f;
        int maxByDist = ((int)(distL / minSpacing)) - 1;
        if (maxByDist < 0) maxByDist = 0;

        if (brightness > cBMax) cBMax = brightness; cBSum += brightness; cBCnt++; if (brightness > 0f) cBNz++; if (vel != null) { float vm = (float)Math.sqrt(vel.x*vel.x + vel.y*vel.y); if (vm > cVMax) cVMax = vm; }
        // The count is the smaller of the time-based and distance-based counts, then capped at
        // MAX_FILL; when it is zero, cT0 records that time asked for none and cD0 that distance
        // ruled them out.
        int nFill   = Math.min(Math.max(insertCount, 0), maxByDist);
        if (nFill > MAX_FILL) nFill = MAX_FILL;
        if (nFill <= 0) { if (insertCount <= 0) cT0++; else cD0++; return; }
        // Counters only: fills with zero brightness are split by speed, and a null velocity counts
        // as fast.
        if (brightness <= 0f) { cDim++; float v = vel==null?-1f:(float)Math.sqrt(vel.x*vel.x+vel.y*vel.y); if (v>=0f && v<=15f) cSlow++; else cDimFast++; }

        // Insert points evenly along the segment; each new point's elapsed
        // time is scaled by the fraction of the segment still ahead of it.
        float x0 = prev.x, y0 = prev.y;
        float dx = pos.x - x0, dy = pos.y - y0;
        IN_FILL.set(Boolean.TRUE);
        try {
            for (int i = 1; i <= nFill; i++) {
                // t stays strictly between 0 and 1, e.g. nFill=3 gives 0.25, 0.5 and 0.75, so no
                // inserted point lands on prev or pos.
                float t = (float) i / (nFill + 1);
                float ix = x0 + dx * t, iy = y0 + dy * t;
                // The size before addPoint shows which list entries this call appended; -1 skips
                // the fix-up when the list is missing.
                int before = c.points == null ? -1 : c.points.size();
                ce.addPoint(id, new Vector2f(ix, iy), vel, brightness);
                List after = c.points;
                if (after != null && before >= 0 && after.size() > before) {
                    boolean matched = false;
                    for (int j = before; j < after.size(); j++) {
                        Object added = after.get(j);
                        if (added instanceof ContrailEngineV2.ContrailPoint) {
                            ContrailEngineV2.ContrailPoint cp = (ContrailEngineV2.ContrailPoint) added;
                            // An appended point within 1e-3 of the requested position gets elapsed
                            // dtSpan*(1-t), so with dtSpan=0.05 the point at t=0.25 reads 0.0375,
                            // older the nearer it sits to prev.
                            if (cp.point != null && Math.abs(cp.point.x - ix) < 1e-3f && Math.abs(cp.point.y - iy) < 1e-3f) {
                                cp.elapsed = dtSpan * (1f - t);
                                matched = true;
                            } else {
                                // Any other appended point gets the same value plus 2% of dtSpan,
                                // capped at dtSpan.
                                float fat = dtSpan * (1f - t) + dtSpan * 0.02f;
                                cp.elapsed = Math.min(dtSpan, fat);
                            }
                        }
                    }
                    if (!matched && VERBOSE) {
                        System.err.println("[astats][dtsub][warn] 未匹配到插值点 i=" + i + " new=" + (after.size()-before));
                    }
                }
            }
        } finally {
            // Cleared in finally so an exception cannot leave the guard set and disable
            // interpolate on this thread.
            IN_FILL.remove();
        }
        sFilledCalls++;
        sFilledPoints += nFill;
        cFill += nFill;
        if (VERBOSE) {
            System.err.println("[astats][dtsub] filled " + nFill + " pts, dist=" + distL +
                    " dtSpan=" + dtSpan + " duration=" + duration +
                    " calls=" + sFilledCalls + " total=" + sFilledPoints);
        }
    }

    /**
     * Clears the whole map, dropping every carry, once it holds more than ACCUM_LIMIT contrails;
     * entries are never removed one by one.
     */
    private static void pruneAccum() {
        try {
            if (ACCUM.size() > ACCUM_LIMIT) {
                ACCUM.clear();
                if (VERBOSE) System.err.println("[astats][dtsub] ACCUM 超上限，已清空（防泄漏）");
            }
        } catch (Throwable ignored) {}
    }

    private static float distSq(Vector2f a, Vector2f b) {
        float dx = a.x - b.x, dy = a.y - b.y;
        return dx*dx + dy*dy;
    }

    public static int maxFill() { return MAX_FILL; }
    /**
     * Clears the fill totals as well as the diagnostic counters.
     */
    public static void resetStats() { sFilledCalls = 0; sFilledPoints = 0; resetContrailCounters(); }

    private static long sFilledCalls  = 0;
    private static long sFilledPoints = 0;
    public static long filledCalls()  { return sFilledCalls; }
    public static long filledPoints() { return sFilledPoints; }

    /**
     * Diagnostic counters; -1 marks a float with no sample yet, which the report prints as "-" or
     * "?".
     */
    private static long cCall, cNoC, cNoPts, cGate3, cT0, cD0, cFill, cDim;
    private static float cG3Max = -1f, cPassMin = -1f, cPassMax = -1f;
    private static long cBCnt, cBNz; private static float cBMax = -1f, cBSum = 0f; private static float cVMax = -1f; private static long cSlow, cDimFast;
    private static float cMinSegSeen = -1f;

    /**
     * Copies every counter before resetting, so each returned line covers only the calls since the
     * previous take; cMinSegSeen is not reset and shows the last value seen.
     */
    public static String takeContrailReport() {
        long calls=cCall,noC=cNoC,noPts=cNoPts,gate3=cGate3,t0=cT0,d0=cD0,fill=cFill,dim=cDim; float g3max=cG3Max,pmin=cPassMin,pmax=cPassMax,ms=cMinSegSeen; long bCount=cBCnt,bNonZero=cBNz; float bMax=cBMax,bSum=cBSum; float vmx=cVMax; long slow=cSlow, fast=cDimFast;
        resetContrailCounters();
        StringBuilder sb = new StringBuilder(96);
        sb.append("contrail call=").append(calls)
          .append(" noC=").append(noC)
          .append(" noPts=").append(noPts)
          .append(" gate3=").append(gate3)
          .append(" t0=").append(t0)
          .append(" d0=").append(d0)
          .append(" fill=").append(fill)
          .append(" dim=").append(dim)
          .append(" slow=").append(slow)
          .append(" fast=").append(fast);
        appendTail(sb, ms, g3max, pmin, pmax);
        appendBright(sb, bCount,bNonZero,bMax,bSum,vmx);
        return sb.toString();
    }

    /**
     * Same format as takeContrailReport, but reads the live counters without resetting them.
     */
    private static String formatContrailLine() {
        StringBuilder sb = new StringBuilder(96);
        sb.append("contrail call=").append(cCall)
          .append(" noC=").append(cNoC)
          .append(" noPts=").append(cNoPts)
          .append(" gate3=").append(cGate3)
          .append(" t0=").append(cT0)
          .append(" d0=").append(cD0)
          .append(" fill=").append(cFill)
          .append(" dim=").append(cDim)
          .append(" slow=").append(cSlow)
          .append(" fast=").append(cDimFast);
        appendTail(sb, cMinSegSeen, cG3Max, cPassMin, cPassMax);
        appendBright(sb, cBCnt, cBNz, cBMax, cBSum, cVMax);
        return sb.toString();
    }

    private static void appendBright(StringBuilder sb, long bCount, long bNonZero, float bMax, float bSum, float vmx) {
        sb.append(" bmax=").append(bMax<0f?"-":fmt3(bMax));
        // bavg is the brightness sum divided by the sample count, shown as "-" when there are no
        // samples.
        sb.append(" bavg=").append(bCount<=0?"-":fmt3(bSum/bCount));
        sb.append(" bnz=").append(bNonZero).append('/').append(bCount);
        sb.append(" vmax=").append(vmx<0f?"-":fmt2(vmx));
    }

    private static void appendTail(StringBuilder sb, float ms, float g3max, float pmin, float pmax) {
        sb.append("; minSeg=").append(ms<0f?"?":fmt2(ms));
        sb.append(" g3max=").append(g3max<0f?"-":fmt2(g3max));
        // The pass range is the shortest and longest distances that got past the minSeg gate.
        if (pmin<0f) sb.append(" pass=none"); else sb.append(" pass=").append(fmt2(pmin)).append("..").append(fmt2(pmax));
    }

    public static String contrailReport() {
        return formatContrailLine();
    }

    private static void resetContrailCounters() {
        cCall=cNoC=cNoPts=cGate3=cT0=cD0=cFill=cDim=0;
        cG3Max=cPassMin=cPassMax=-1f; cBCnt=cBNz=0; cBMax=-1f; cBSum=0f; cVMax=-1f; cSlow=cDimFast=0;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
     */
    private static String fmt3(float v) { return String.format(java.util.Locale.ROOT, "%.3f", v); }
    private static String fmt2(float v) { return String.format(java.util.Locale.ROOT, "%.2f", v); }
}
