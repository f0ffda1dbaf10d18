// Stand-in of the host game (not the game itself): a small main loop that drives the classes the agent touches.
package stubs;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.campaign.BaseCampaignEntity;
import com.fs.starfarer.campaign.CampaignEngine;
import com.fs.starfarer.campaign.CampaignState;
import com.fs.starfarer.campaign.CircularOrbit;
import com.fs.starfarer.campaign.CircularOrbitPointDown;
import com.fs.starfarer.campaign.CircularOrbitWithSpin;
import com.fs.starfarer.campaign.RingBand;
import com.fs.starfarer.campaign.econ.CommodityOnMarket;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.campaign.save.CampaignGameManager;

import java.io.File;
import java.io.Serializable;

/**
 * Usage: GameMain FRAMES. Builds a small sector, runs FRAMES campaign frames at 1/60 s each
 * (fast-forwarding three loops a frame in every other stretch of 60 frames), saves and loads
 * once half way, and exits. It prints nothing: the agent's log tells what happened.
 */
public final class GameMain {
    private static final float FRAME = 1f / 60f;

    /** A script that counts the seconds it was advanced. */
    static final class Timer implements EveryFrameScript, Serializable {
        float seconds;

        public void advance(float amount) {
            seconds += amount;
        }
    }

    private GameMain() {
    }

    public static void main(String[] args) throws Exception {
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 600;
        CampaignEngine engine = new CampaignEngine();
        CampaignEngine.setInstance(engine);
        String[] goods = {"food", "fuel", "metals", "supplies"};
        for (int m = 0; m < 3; m++) {
            Market market = new Market("market" + m, goods);
            engine.getEconomy().addMarket(market);
            // One trade event per market, lasting 2 + m days; market0 also gets a short one.
            market.getCommodities().get(m).addTradeMod("event" + m, 5f + m, 2f + m);
            market.getCommodities().get(0).getAvailableStat().addTemporaryModMult(1f + m, "shortage", 0.5f);
        }
        CommodityOnMarket fuel = engine.getEconomy().getMarkets().get(0).getCommodities().get(1);
        fuel.addTradeMod("raid", -3f, 0.5f);

        CampaignFleet player = new CampaignFleet("player", 4, 0f, 0f, 300f);
        player.setMoveDestination(4000f, 1500f);
        engine.setPlayerFleet(player);
        engine.getScripts().add(new Timer());
        CampaignEngine.Location here = engine.getCurrentLocation();
        here.orbits.add(new CircularOrbit(900f, 30f, 0f));
        here.pointDownOrbits.add(new CircularOrbitPointDown(1200f, 45f, 90f));
        here.spinOrbits.add(new CircularOrbitWithSpin(600f, 20f, 180f));
        BaseCampaignEntity star = new BaseCampaignEntity("star", "Star");
        here.ringBands.add(new RingBand("ring0", star, 2000f, 300f, 120f));
        // A ring band made with no orbit time: its angle turns non-finite on the first advance.
        here.ringBands.add(new RingBand("ring1", star, 2500f, 300f, 0f));

        CampaignState state = new CampaignState();
        File save = File.createTempFile("standin-save", ".bin");
        save.deleteOnExit();
        for (int f = 1; f <= frames; f++) {
            CampaignEngine.getInstance().setIterationsThisFrame((f / 60) % 2 == 1 ? 3 : 1);
            state.advance(FRAME);
            if (f == frames / 3) {
                // A bad script sets an orbit's period to NaN.
                CampaignEngine.getInstance().getCurrentLocation().orbits.get(0).setPeriod(Float.NaN);
            }
            if (f == frames / 2) {
                CampaignGameManager manager = new CampaignGameManager();
                try {
                    manager.save(save);
                } catch (Exception e) {
                    // A failed save leaves the game running, as in the game.
                }
                manager.load(save);
            }
            Thread.sleep(2);
        }
    }
}
