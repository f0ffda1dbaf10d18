// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign;

/** The campaign screen: one advance per rendered frame, looping the engine when fast-forwarding. */
public class CampaignState {
    public static long frame;

    public void advance(float amount) {
        frame++;
        CampaignEngine engine = CampaignEngine.getInstance();
        int n = engine.getIterationsThisFrame();
        for (int i = 0; i < n; i++) {
            engine.setFastForwardIteration(i > 0);
            engine.advance(amount);
        }
        engine.setFastForwardIteration(false);
    }
}
