// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.api.combat;

import java.io.Serializable;
import java.util.HashMap;

/** A value with flat, percent and multiplier modifiers keyed by source id. */
public class MutableStat implements Serializable {
    private final float base;
    private final HashMap<String, Float> flatMods = new HashMap<String, Float>();
    private final HashMap<String, Float> percentMods = new HashMap<String, Float>();
    private final HashMap<String, Float> multMods = new HashMap<String, Float>();

    public MutableStat(float base) {
        this.base = base;
    }

    public HashMap<String, Float> getFlatMods() {
        return flatMods;
    }

    public HashMap<String, Float> getPercentMods() {
        return percentMods;
    }

    public HashMap<String, Float> getMultMods() {
        return multMods;
    }

    public void modifyFlat(String id, float value) {
        flatMods.put(id, value);
    }

    public void modifyPercent(String id, float value) {
        percentMods.put(id, value);
    }

    public void modifyMult(String id, float value) {
        multMods.put(id, value);
    }

    public void unmodify(String id) {
        flatMods.remove(id);
        percentMods.remove(id);
        multMods.remove(id);
    }

    public void unmodifyAll() {
        flatMods.clear();
        percentMods.clear();
        multMods.clear();
    }

    public float getModifiedValue() {
        float flat = 0f, percent = 0f, mult = 1f;
        for (float v : flatMods.values()) flat += v;
        for (float v : percentMods.values()) percent += v;
        for (float v : multMods.values()) mult *= v;
        return (base + flat) * (1f + percent / 100f) * mult;
    }

    /** Runs after a load has filled the maps without any modify call. */
    protected Object readResolve() {
        return this;
    }
}
