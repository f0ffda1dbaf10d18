// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign;

import java.io.Serializable;

public class CampaignClock implements Serializable {
    public static final long MS_PER_DAY = 86_400_000L;
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void advance(float days) {
        timestamp += (long) (days * MS_PER_DAY);
    }
}
