// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.fleet;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Trails behind moving things: a point is added once the mover is minSegLength past the last one. */
public class ContrailEngineV2 {
    public static class Contrail {
        public List<ContrailPoint> points = new ArrayList<ContrailPoint>();
        public float minSegLength;
        public float duration;

        Contrail(float minSegLength, float duration) {
            this.minSegLength = minSegLength;
            this.duration = duration;
        }
    }

    public static class ContrailPoint {
        public Vector2f point;
        /** Seconds since the point was laid. */
        public float elapsed;
        public float brightness;

        ContrailPoint(Vector2f point, float brightness) {
            this.point = point;
            this.brightness = brightness;
        }
    }

    private final Map<Object, Contrail> contrails = new HashMap<Object, Contrail>();
    private final float minSegLength;
    private final float duration;

    public ContrailEngineV2(float minSegLength, float duration) {
        this.minSegLength = minSegLength;
        this.duration = duration;
    }

    public Map<Object, Contrail> getContrails() {
        return contrails;
    }

    public void addPoint(Object id, Vector2f pos, Vector2f vel, float brightness) {
        Contrail c = contrails.get(id);
        if (c == null) {
            c = new Contrail(minSegLength, duration);
            contrails.put(id, c);
        }
        if (!c.points.isEmpty()) {
            Vector2f last = c.points.get(c.points.size() - 1).point;
            float dx = pos.x - last.x, dy = pos.y - last.y;
            if (dx * dx + dy * dy < c.minSegLength * c.minSegLength) return;
        }
        c.points.add(new ContrailPoint(new Vector2f(pos), brightness));
    }

    /** Ages every point and drops those older than the contrail's duration. */
    public void advance(float amount) {
        for (Contrail c : contrails.values()) {
            Iterator<ContrailPoint> it = c.points.iterator();
            while (it.hasNext()) {
                ContrailPoint p = it.next();
                p.elapsed += amount;
                if (p.elapsed > c.duration) it.remove();
            }
        }
    }
}
