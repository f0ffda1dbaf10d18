package astats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fs.starfarer.api.combat.MutableStatWithTempMods;
import com.fs.starfarer.campaign.econ.Market;

import astats.transformer.ActiveStatsTransformer;

/** Loads the stand-in stat class through the real transformer and drives it as the game would. */
class ActiveSetPatchTest {

    /**
     * Defines the stand-in's classes under a package prefix from the patched bytes; the hooks and
     * the other classes stay shared.
     */
    static final class PatchingLoader extends ClassLoader {
        private final ActiveStatsTransformer transformer = new ActiveStatsTransformer();
        private final String prefix;

        PatchingLoader(String prefix) {
            super(ActiveSetPatchTest.class.getClassLoader());
            this.prefix = prefix;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(prefix)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                String internal = name.replace('.', '/');
                try (InputStream in = getParent().getResourceAsStream(internal + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    byte[] patched = transformer.transform(this, internal, null, null, bytes);
                    if (patched != null) bytes = patched;
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }

    @BeforeAll
    static void applyMode() {
        System.setProperty("astats.mode", "apply");
        System.setProperty("astats.log", System.getProperty("java.io.tmpdir") + "/astats-patch-test.log");
        ActiveStats.init();
        ActiveStatsTransformer.initBaseline();
    }

    @Test
    void aStatEntersTheActiveSetWithItsFirstTempModAndLeavesWhenTheyAreCleared() throws Exception {
        Class<?> c = new PatchingLoader("com.fs.").loadClass("com.fs.starfarer.api.combat.MutableStatWithTempMods");
        Object stat = c.getConstructor(float.class).newInstance(10f);
        c.getMethod("addTemporaryModFlat", float.class, String.class, float.class).invoke(stat, 3f, "event0", 5f);
        assertEquals(1, ActiveStats.activeSize());
        c.getMethod("clearTemporaryMods").invoke(stat);
        assertEquals(0, ActiveStats.activeSize());
    }

    @Test
    void aMarketIsSkippedOnceBothEventsOnItsOnlyActiveCommodityExpiredAndWrappedAgainWhenItRegainsOne() throws Exception {
        // Only the commodity class is patched, so the reflection that resolve sets up reaches the
        // stats, the market and the commodity interface that it uses.
        ActiveStats.resolve();
        Market market = new Market("market2");
        Object supplies = new PatchingLoader("com.fs.starfarer.campaign.econ.CommodityOnMarket")
                .loadClass("com.fs.starfarer.campaign.econ.CommodityOnMarket")
                .getConstructor(Market.class, String.class).newInstance(market, "supplies");
        List<Object> list = Collections.singletonList(supplies);
        Method addTradeMod = supplies.getClass().getMethod("addTradeMod", String.class, float.class, float.class);
        addTradeMod.invoke(supplies, "event2", 7f, 1f);
        addTradeMod.invoke(supplies, "event2b", 2f, 1f);
        assertSame(list, ActiveStats.wrapCommodities(market, list));
        // In apply mode the commodity's own advance leaves its stats to tickActive; age them here.
        for (String stat : new String[] {"getTradeMod", "getTradeModPlus"}) {
            ((MutableStatWithTempMods) supplies.getClass().getMethod(stat).invoke(supplies)).advance(2f);
        }
        supplies.getClass().getMethod("reapplyEventMod").invoke(supplies);
        assertTrue(ActiveStats.wrapCommodities(market, list).isEmpty());
        // A new mod on the stat itself brings the commodity back through reapplyEventMod alone.
        ((MutableStatWithTempMods) supplies.getClass().getMethod("getTradeMod").invoke(supplies))
                .addTemporaryModFlat(1f, "event2c", 3f);
        supplies.getClass().getMethod("reapplyEventMod").invoke(supplies);
        assertSame(list, ActiveStats.wrapCommodities(market, list));
    }
}
