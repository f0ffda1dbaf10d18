// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.api.combat;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A stat whose temporary modifiers expire after a number of days. */
public class MutableStatWithTempMods extends MutableStat {
    private static final class TempMod implements Serializable {
        float daysLeft;

        TempMod(float days) {
            this.daysLeft = days;
        }
    }

    private final LinkedHashMap<String, TempMod> tempMods = new LinkedHashMap<String, TempMod>();

    public MutableStatWithTempMods(float base) {
        super(base);
    }

    public void addTemporaryModFlat(float days, String id, float value) {
        modifyFlat(id, value);
        tempMods.put(id, new TempMod(days));
    }

    public void addTemporaryModMult(float days, String id, float value) {
        modifyMult(id, value);
        tempMods.put(id, new TempMod(days));
    }

    public void removeTemporaryMod(String id) {
        if (tempMods.remove(id) != null) unmodify(id);
    }

    /** Counts the temporary modifiers down and drops the expired ones. */
    public void advance(float days) {
        Iterator<Map.Entry<String, TempMod>> it = tempMods.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TempMod> e = it.next();
            e.getValue().daysLeft -= days;
            if (e.getValue().daysLeft <= 0f) {
                unmodify(e.getKey());
                it.remove();
            }
        }
    }

    public void clearTemporaryMods() {
        for (String id : tempMods.keySet()) unmodify(id);
        tempMods.clear();
    }
}
