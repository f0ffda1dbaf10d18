// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.campaign.econ.Economy;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.combat.CombatViewport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The sector: its economy, clock, scripts and the location the player is in. */
public class CampaignEngine implements SectorAPI, Serializable {
    public static final float SECONDS_PER_DAY = 10f;
    private static CampaignEngine instance;

    /** What is in one star system: fleets, orbiting bodies and ring bands. */
    public static class Location implements Serializable {
        public final List<CampaignFleet> fleets = new ArrayList<CampaignFleet>();
        public final List<CircularOrbit> orbits = new ArrayList<CircularOrbit>();
        public final List<CircularOrbitPointDown> pointDownOrbits = new ArrayList<CircularOrbitPointDown>();
        public final List<CircularOrbitWithSpin> spinOrbits = new ArrayList<CircularOrbitWithSpin>();
        public final List<RingBand> ringBands = new ArrayList<RingBand>();
    }

    private final Economy economy = new Economy();
    private final CampaignClock clock = new CampaignClock();
    private final Location currentLocation = new Location();
    private final List<EveryFrameScript> scripts = new ArrayList<EveryFrameScript>();
    private final CampaignUIPersistentData uiData = new CampaignUIPersistentData();
    private CampaignFleet playerFleet;
    private transient CombatViewport viewport;
    private transient boolean fastForwardIteration;
    private int iterationsThisFrame = 1;

    public static CampaignEngine getInstance() {
        return instance;
    }

    public static void setInstance(CampaignEngine engine) {
        instance = engine;
    }

    public Economy getEconomy() {
        return economy;
    }

    public CampaignClock getClock() {
        return clock;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public List<EveryFrameScript> getScripts() {
        return scripts;
    }

    public CampaignFleet getPlayerFleet() {
        return playerFleet;
    }

    public void setPlayerFleet(CampaignFleet fleet) {
        playerFleet = fleet;
        currentLocation.fleets.add(fleet);
    }

    public CampaignUIPersistentData getUIData() {
        return uiData;
    }

    public CombatViewport getViewport() {
        if (viewport == null) viewport = new CombatViewport(1920f * uiData.getCampaignZoom());
        return viewport;
    }

    public boolean isFastForwardIteration() {
        return fastForwardIteration;
    }

    public void setFastForwardIteration(boolean ff) {
        fastForwardIteration = ff;
    }

    /** 1, or the campaign speed-up multiplier while the player holds fast-forward. */
    public int getIterationsThisFrame() {
        return iterationsThisFrame;
    }

    public void setIterationsThisFrame(int n) {
        iterationsThisFrame = n;
    }

    public void advance(float amount) {
        advanceEntities(amount);
        advanceEconomy(amount);
        advanceScripts(amount);
        advanceClock(amount);
    }

    private void advanceEntities(float amount) {
        float days = amount / SECONDS_PER_DAY;
        for (CampaignFleet f : currentLocation.fleets) f.advance(amount);
        for (CircularOrbit o : currentLocation.orbits) o.advance(days);
        for (CircularOrbitPointDown o : currentLocation.pointDownOrbits) o.advance(days);
        for (CircularOrbitWithSpin o : currentLocation.spinOrbits) o.advance(days);
        for (RingBand r : currentLocation.ringBands) r.advance(days);
    }

    private void advanceEconomy(float amount) {
        economy.advance(amount / SECONDS_PER_DAY);
    }

    private void advanceScripts(float amount) {
        for (EveryFrameScript s : scripts) s.advance(amount);
    }

    private void advanceClock(float amount) {
        clock.advance(amount / SECONDS_PER_DAY);
    }
}
