// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.combat;

public class CombatViewport {
    private final float visibleWidth;

    public CombatViewport(float visibleWidth) {
        this.visibleWidth = visibleWidth;
    }

    public float getVisibleWidth() {
        return visibleWidth;
    }
}
