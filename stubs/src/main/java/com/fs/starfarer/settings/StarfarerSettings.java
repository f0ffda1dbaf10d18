// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.settings;

import java.util.HashMap;
import java.util.Map;

public final class StarfarerSettings {
    private static final Map<String, Float> FLOATS = new HashMap<String, Float>();

    static {
        FLOATS.put("campaignSpeedupMult", 3f);
    }

    private StarfarerSettings() {
    }

    public static float getFloat(String key) {
        Float v = FLOATS.get(key);
        return v == null ? 0f : v;
    }
}
