// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign;

import java.io.ObjectStreamException;

/** A ring of dust around its focus; angle turns once every orbitDays days. */
public class RingBand extends BaseCampaignEntity {
    private float bandWidthInTexture = 256f;
    private int bandIndex;
    private String color = "white";
    private float bandWidthInEngine;
    private float orbitDays;
    private float middleRadius;
    private float angle;
    private String category = "misc";
    private String key;
    private boolean spiral;
    private float minSpiralRadius;
    private float spiralFactor = 1f;

    public RingBand(String id, BaseCampaignEntity focus, float middleRadius, float width, float orbitDays) {
        super(id, "ring " + id);
        this.key = id;
        this.focus = focus;
        this.middleRadius = middleRadius;
        this.bandWidthInEngine = width;
        this.orbitDays = orbitDays;
    }

    public void advance(float days) {
        angle = (angle + 360f * days / orbitDays) % 360f;
        loc.set(focus.getLocation().x + middleRadius * (float) Math.cos(Math.toRadians(angle)),
                focus.getLocation().y + middleRadius * (float) Math.sin(Math.toRadians(angle)));
    }

    /** Saves write the ring band through here. */
    protected Object writeReplace() throws ObjectStreamException {
        return this;
    }
}
