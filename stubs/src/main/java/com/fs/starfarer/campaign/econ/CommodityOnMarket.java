// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.combat.MutableStatWithTempMods;

import java.io.Serializable;

/** One commodity of a market: availability, three trade-mod stats and the event price mod. */
public class CommodityOnMarket implements CommodityOnMarketAPI, Serializable {
    private final Market market;
    private final String id;
    private final MutableStatWithTempMods availableStat = new MutableStatWithTempMods(10f);
    private final MutableStatWithTempMods tradeMod = new MutableStatWithTempMods(0f);
    private final MutableStatWithTempMods tradeModPlus = new MutableStatWithTempMods(0f);
    private final MutableStatWithTempMods tradeModMinus = new MutableStatWithTempMods(0f);
    private float eventMod;

    public CommodityOnMarket(Market market, String id) {
        this.market = market;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public MutableStatWithTempMods getAvailableStat() {
        return availableStat;
    }

    public MutableStatWithTempMods getTradeMod() {
        return tradeMod;
    }

    public MutableStatWithTempMods getTradeModPlus() {
        return tradeModPlus;
    }

    public MutableStatWithTempMods getTradeModMinus() {
        return tradeModMinus;
    }

    public Market getMarket() {
        return market;
    }

    public float getEventMod() {
        return eventMod;
    }

    /** A trade event: a temporary modifier on the trade mod, up or down. */
    public void addTradeMod(String source, float value, float days) {
        (value >= 0f ? tradeModPlus : tradeModMinus).addTemporaryModFlat(days, source, value);
        tradeMod.addTemporaryModFlat(days, source, value);
    }

    public void advance(float days) {
        availableStat.advance(days);
        tradeMod.advance(days);
        tradeModPlus.advance(days);
        tradeModMinus.advance(days);
    }

    /** Recomputes the price modifier from the trade mods. */
    public void reapplyEventMod() {
        eventMod = tradeMod.getModifiedValue() + tradeModPlus.getModifiedValue()
                - tradeModMinus.getModifiedValue();
    }
}
