package astats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each test class runs in its own JVM (reuseForks=false), so the switches are set here first. */
class StepMergeProbeTest {

    private static final float DT = 1f / 60f;

    @BeforeAll
    static void switches() {
        System.setProperty("astats.stepmerge", "true");
        System.setProperty("astats.dtsub", "true");
        System.setProperty("astats.merge.economy", "true");
    }

    @Test
    void aMergedFrameAdvancesTheEconomyOnceAndTakesStartANewWindow() {
        StepMergeProbe.resetStepWindow();
        StepMergeProbe.takeAdvanceEntryRatio();
        StepMergeProbe.onLoopCount(3, DT);
        float[] dts = new float[3];
        for (int i = 0; i < 3; i++) {
            StepMergeProbe.onAdvanceEntry(DT);
            dts[i] = StepMergeProbe.stepDt(DT, MergeSwitches.ECONOMY);
        }
        assertEquals(DT * 3, dts[0], 1e-6f);
        assertEquals(-1f, dts[1]);
        assertEquals(-1f, dts[2]);
        // Scripts are not merged: every iteration runs with its own dt.
        assertEquals(DT, StepMergeProbe.stepDt(DT, MergeSwitches.SCRIPTS));
        // Entity merge is off, so the smooth modules take one step however many loops merged.
        assertEquals(1, StepMergeProbe.beginSubsteps());
        assertEquals(3, StepMergeProbe.currentEconCalls());
        assertEquals(2, StepMergeProbe.currentEconSkipped());
        assertEquals(1, StepMergeProbe.currentEconAdvanced());
        assertEquals("advEntry=3/0", StepMergeProbe.takeAdvanceEntryRatio());
        assertEquals("advEntry=0/0", StepMergeProbe.takeAdvanceEntryRatio());
        assertEquals(3, StepMergeProbe.takeLoopCount());
        StepMergeProbe.resetStepWindow();
        assertEquals(0, StepMergeProbe.currentEconCalls());
    }

    @Test
    void aFrameWithNoIterationsStillCountsAsOneLoop() {
        StepMergeProbe.onLoopCount(0, DT);
        assertEquals(1, StepMergeProbe.loopCount());
        assertEquals(1, StepMergeProbe.substepCount());
        assertEquals(DT, StepMergeProbe.stepDt(DT, MergeSwitches.ECONOMY));
    }
}
