// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.campaign.CampaignEngine;

public final class Global {
    private Global() {
    }

    public static SectorAPI getSector() {
        return CampaignEngine.getInstance();
    }
}
