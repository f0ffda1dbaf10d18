package astats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each test class runs in its own JVM (reuseForks=false), so the settings are read here first. */
class AstatsConfigTest {

    @BeforeAll
    static void settings() throws IOException {
        File f = File.createTempFile("astats", ".properties");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write("mode=apply\nindex.keys=event0\ndiag.orbit=yes\ndiag.timing=yes\n");
        }
        System.setProperty("astats.config", f.getAbsolutePath());
        System.setProperty("astats.mode", "off");
        System.setProperty("astats.stepmerge", "true");
    }

    @Test
    void propertyWinsOverFileAndUnsetKeysKeepTheirDefault() {
        assertEquals("off", AstatsConfig.get("mode", "verify"));
        assertEquals("property", AstatsConfig.sourceOf("mode"));
        assertEquals("event0", AstatsConfig.get("index.keys", ""));
        assertEquals("file", AstatsConfig.sourceOf("index.keys"));
        assertTrue(AstatsConfig.getBoolean("stepmerge", false));
        assertEquals("default", AstatsConfig.sourceOf("dtsub"));
        assertTrue(AstatsConfig.getBoolean("dtsmooth.wallclock", true));
        assertTrue(AstatsConfig.startupLine().contains("keys=5 (file=3 property=2)"),
                AstatsConfig.startupLine());
        assertTrue(AstatsConfig.detailLine().contains("mode=off(property)"), AstatsConfig.detailLine());
    }

    @Test
    void aBooleanSetToAnotherWordKeepsItsDefaultAndIsReported() {
        assertFalse(AstatsConfig.getBoolean("diag.orbit", false));
        assertTrue(AstatsConfig.getBoolean("diag.orbit", true));
        assertTrue(AstatsConfig.detailLine().contains("MALFORMED:diag.orbit"), AstatsConfig.detailLine());
        // Nothing read diag.timing before the report, and it is marked all the same.
        assertTrue(AstatsConfig.detailLine().contains("MALFORMED:diag.timing"), AstatsConfig.detailLine());
    }
}
