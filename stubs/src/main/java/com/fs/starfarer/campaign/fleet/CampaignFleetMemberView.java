// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.fleet;

public class CampaignFleetMemberView {
    private final CampaignShipEngineGlow engineGlow = new CampaignShipEngineGlow();

    public void advance(float amount, boolean accelerating) {
        if (accelerating) engineGlow.getAccelFader().fadeIn();
        else engineGlow.getAccelFader().fadeOut();
        engineGlow.getAccelFader().advance(amount);
    }
}
