// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.econ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Market implements Serializable {
    private final String id;
    private final ArrayList<CommodityOnMarket> commodities = new ArrayList<CommodityOnMarket>();

    public Market(String id, String... commodityIds) {
        this.id = id;
        for (String c : commodityIds) commodities.add(new CommodityOnMarket(this, c));
    }

    public String getId() {
        return id;
    }

    public List<CommodityOnMarket> getCommodities() {
        return commodities;
    }

    public void advance(float days) {
        for (CommodityOnMarket c : getCommodities()) {
            c.advance(days);
            c.reapplyEventMod();
        }
    }

    /** Runs once per market when a save is loaded. */
    protected Object readResolve() {
        return this;
    }
}
