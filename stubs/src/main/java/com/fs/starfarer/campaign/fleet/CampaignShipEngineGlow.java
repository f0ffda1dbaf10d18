// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.fleet;

import com.fs.graphics.util.Fader;

public class CampaignShipEngineGlow {
    private final Fader accelFader = new Fader(0.5f);

    public Fader getAccelFader() {
        return accelFader;
    }
}
