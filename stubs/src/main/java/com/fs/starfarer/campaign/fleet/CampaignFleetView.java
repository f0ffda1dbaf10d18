// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.fleet;

import java.util.ArrayList;
import java.util.List;

public class CampaignFleetView {
    private final List<CampaignFleetMemberView> views = new ArrayList<CampaignFleetMemberView>();

    public CampaignFleetView(int members) {
        for (int i = 0; i < members; i++) views.add(new CampaignFleetMemberView());
    }

    public List<CampaignFleetMemberView> getViews() {
        return views;
    }
}
