// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.campaign.econ.Economy;

public interface SectorAPI {
    Economy getEconomy();
}
