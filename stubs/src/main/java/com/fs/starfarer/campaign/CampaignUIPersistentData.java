// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign;

import java.io.Serializable;

public class CampaignUIPersistentData implements Serializable {
    private float campaignZoom = 1.5f;

    public float getCampaignZoom() {
        return campaignZoom;
    }
}
