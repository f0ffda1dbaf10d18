package astats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

import astats.transformer.ActiveStatsTransformer;

/** Loads the stand-in stat class through the real transformer and drives it as the game would. */
class ActiveSetPatchTest {

    /** Defines the stand-in's com.fs classes from the patched bytes; the hooks stay shared. */
    static final class PatchingLoader extends ClassLoader {
        private final ActiveStatsTransformer transformer = new ActiveStatsTransformer();

        PatchingLoader() {
            super(ActiveSetPatchTest.class.getClassLoader());
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("com.fs.")) return super.loadClass(name, resolve);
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

    @Test
    void aStatEntersTheActiveSetWithItsFirstTempModAndLeavesWhenTheyAreCleared() throws Exception {
        System.setProperty("astats.mode", "apply");
        System.setProperty("astats.log", System.getProperty("java.io.tmpdir") + "/astats-patch-test.log");
        ActiveStats.init();
        ActiveStatsTransformer.initBaseline();
        Class<?> c = new PatchingLoader().loadClass("com.fs.starfarer.api.combat.MutableStatWithTempMods");
        Object stat = c.getConstructor(float.class).newInstance(10f);
        c.getMethod("addTemporaryModFlat", float.class, String.class, float.class).invoke(stat, 3f, "event0", 5f);
        assertEquals(1, ActiveStats.activeSize());
        c.getMethod("clearTemporaryMods").invoke(stat);
        assertEquals(0, ActiveStats.activeSize());
    }
}
