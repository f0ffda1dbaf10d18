package astats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the stand-in game with the packaged agent jar, as the README's start command does, and
 * reads the agent's log for the lines that each patch family's hooks write.
 */
class AgentIT {

    private static final String[] ALL_ON = {"mode=apply", "stepmerge=true", "entitymerge=true",
            "dtsub=true", "dtsub.smooth=true", "index.enabled=true", "index.keys=event0,shortage",
            "diag.timing=true", "diag.motion=true", "diag.orbit=true", "diag.ringband=true"};

    private static String applied;

    @BeforeAll
    static void runTheGameWithEverySwitchOn() throws Exception {
        applied = run(ALL_ON);
    }

    static String run(String... settings) throws Exception {
        File log = File.createTempFile("astats-it", ".log");
        log.deleteOnExit();
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (String s : settings) cmd.add("-Dastats." + s);
        cmd.add("-Dastats.log=" + log.getAbsolutePath());
        cmd.add("-javaagent:target/astats.jar");
        cmd.add("-cp");
        cmd.add("target/game-standin.jar");
        cmd.add("stubs.GameMain");
        cmd.add("600");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    private static long sum(String log, String regex) {
        Matcher m = Pattern.compile(regex).matcher(log);
        long n = 0;
        while (m.find()) n += Long.parseLong(m.group(1));
        return n;
    }

    @Test
    void theSummaryShowsEveryEnabledPatchApplied() {
        assertTrue(applied.contains("[astats][config]"), applied);
        assertTrue(applied.contains("init mode=apply"), applied);
        assertTrue(applied.contains("WARN:clock=clock_int_truncation_1to3_ticks"), applied);
        assertTrue(applied.contains("10/10"), applied);
        assertFalse(applied.contains("SKIPPED"), applied);
        assertFalse(applied.contains("left unpatched"), applied);
    }

    @Test
    void stepMergeSkipsTheRepeatedEconomyAndSubstepsTheSmoothModules() {
        assertTrue(applied.contains("loopN=3"), applied);
        assertTrue(sum(applied, " skip=\\d+ merged=(\\d+)") > 0, applied);
        assertTrue(sum(applied, "econSkip=(\\d+)") > 0, applied);
        assertTrue(substepsExceedCalls(applied), applied);
    }

    private static boolean substepsExceedCalls(String log) {
        Matcher m = Pattern.compile("substep=(\\d+)/(\\d+)").matcher(log);
        boolean more = false;
        while (m.find()) more |= Long.parseLong(m.group(1)) > Long.parseLong(m.group(2));
        return more;
    }

    @Test
    void smoothSubstepsFollowTheirOwnSwitchAndStepMergeOffDisablesEntityMerge() throws Exception {
        String smooth = run("mode=apply", "stepmerge=true", "entitymerge=true", "dtsub.smooth=true",
                "diag.motion=true");
        assertTrue(substepsExceedCalls(smooth), smooth);
        String off = run("mode=apply", "stepmerge=false", "entitymerge=true", "diag.motion=true");
        assertTrue(off.contains("(entity merge)         : DISABLED(stepmerge=false)"), off);
        assertFalse(off.contains("effLegacy=0"), off);
    }

    @Test
    void theCampaignTimingWindowsCoverTheEngineAndItsScripts() {
        assertTrue(applied.contains("[cetiming] win=1 frames=120"), applied);
        assertTrue(applied.contains("[cetiming-script] win=1 kinds=1 GameMain$Timer"), applied);
    }

    @Test
    void contrailPointsReachTheHelperAndGapsAreFilled() {
        assertTrue(sum(applied, "contrail call=(\\d+)") > 0, applied);
        assertTrue(sum(applied, " fill=(\\d+)") > 0, applied);
    }

    @Test
    void modifierKeysReachTheStatIndex() {
        assertTrue(sum(applied, "index\\.touch=(\\d+)") > 0, applied);
    }

    @Test
    void aNanOrbitPeriodIsReportedWhereItIsSet() {
        assertTrue(applied.contains("[orbit] setPeriod(NaN)"), applied);
        assertTrue(applied.contains("at stubs.GameMain.main"), applied);
    }

    @Test
    void aRingBandWithANonFiniteAngleIsDumpedAtSave() {
        assertTrue(applied.contains("[ringband]   angle              = NaN"), applied);
    }

    @Test
    void loadingASaveOpensTheReloadWindow() {
        assertTrue(applied.contains("[load] beginWorldLoad()"), applied);
        assertTrue(applied.contains("reload window closed with only 3 markets"), applied);
    }

    @Test
    void offOrDisabledLeavesTheGameUntouched() throws Exception {
        for (String setting : new String[] {"mode=off", "enabled=false"}) {
            String log = run("mode=apply", "diag.orbit=true", setting);
            assertTrue(log.contains("disabled"), log);
            assertFalse(log.contains("patched"), log);
            assertFalse(log.contains("[orbit]"), log);
        }
    }
}
