// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.fleet;

import java.io.Serializable;

/** Turns a facing toward a target angle at a fixed rate in degrees per second. */
public class SmoothFacingModule implements Serializable {
    private float facing;
    private float targetFacing;
    private final float turnRate;

    public SmoothFacingModule(float turnRate) {
        this.turnRate = turnRate;
    }

    public void setTargetFacing(float angle) {
        targetFacing = angle;
    }

    public void advance(float amount) {
        float d = ((targetFacing - facing) % 360f + 540f) % 360f - 180f;
        float step = turnRate * amount;
        facing = (facing + Math.max(-step, Math.min(step, d)) + 360f) % 360f;
    }

    public float getFacing() {
        return facing;
    }
}
