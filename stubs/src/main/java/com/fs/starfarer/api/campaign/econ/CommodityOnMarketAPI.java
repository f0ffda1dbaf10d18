// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.combat.MutableStatWithTempMods;
import com.fs.starfarer.campaign.econ.Market;

public interface CommodityOnMarketAPI {
    MutableStatWithTempMods getAvailableStat();

    MutableStatWithTempMods getTradeMod();

    MutableStatWithTempMods getTradeModPlus();

    MutableStatWithTempMods getTradeModMinus();

    void reapplyEventMod();

    Market getMarket();
}
