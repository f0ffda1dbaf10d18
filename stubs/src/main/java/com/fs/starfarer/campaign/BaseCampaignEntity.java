// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign;

import org.lwjgl.util.vector.Vector2f;

import java.io.Serializable;

public class BaseCampaignEntity implements Serializable {
    protected String name;
    protected boolean expired;
    protected String lightColor;
    protected String customDescriptionId;
    protected String id;
    protected float tOn;
    protected float facing;
    protected boolean freeTransfer;
    protected Vector2f loc = new Vector2f();
    protected Vector2f vel = new Vector2f();
    protected BaseCampaignEntity focus;

    public BaseCampaignEntity(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Vector2f getLocation() {
        return loc;
    }
}
