// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.api;

public interface EveryFrameScript {
    void advance(float amount);
}
