// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign;

import java.io.Serializable;

/** An entity on a circle: currAngle turns 360 degrees every orbitalPeriod days. */
public class CircularOrbitPointDown implements Serializable {
    private final float radius;
    private float orbitalPeriod;
    private float currAngle;

    public CircularOrbitPointDown(float radius, float orbitalPeriod, float angle) {
        this.radius = radius;
        this.orbitalPeriod = orbitalPeriod;
        this.currAngle = angle;
    }

    public void setPeriod(float period) {
        orbitalPeriod = period;
    }

    public void advance(float days) {
        currAngle = (currAngle + 360f * days / orbitalPeriod) % 360f;
    }

    public float getAngle() {
        return currAngle;
    }
}
