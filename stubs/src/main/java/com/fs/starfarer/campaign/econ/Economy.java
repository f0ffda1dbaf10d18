// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.econ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Economy implements Serializable {
    private final ArrayList<Market> markets = new ArrayList<Market>();

    public List<Market> getMarkets() {
        return markets;
    }

    public void addMarket(Market m) {
        markets.add(m);
    }

    /** amount is in days. */
    public void advance(float days) {
        for (Market m : markets) m.advance(days);
    }
}
