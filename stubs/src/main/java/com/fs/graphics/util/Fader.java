// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.graphics.util;

/** A brightness that moves toward 1 or 0 over a fixed time. */
public class Fader {
    private final float seconds;
    private float brightness;
    private boolean in;

    public Fader(float seconds) {
        this.seconds = seconds;
    }

    public void fadeIn() {
        in = true;
    }

    public void fadeOut() {
        in = false;
    }

    public void advance(float amount) {
        float d = amount / seconds;
        brightness = Math.max(0f, Math.min(1f, brightness + (in ? d : -d)));
    }

    public float getBrightness() {
        return brightness;
    }
}
