// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.fleet;

import com.fs.starfarer.api.combat.MutableStat;
import org.lwjgl.util.vector.Vector2f;

import java.io.Serializable;

/** A fleet: a movement and a facing module, a view per member, and an engine contrail. */
public class CampaignFleet implements Serializable {
    /** The fleet's stats; getAccelerationMult scales its acceleration. */
    public static class Stats implements Serializable {
        private final MutableStat accelerationMult = new MutableStat(1f);

        public MutableStat getAccelerationMult() {
            return accelerationMult;
        }
    }

    private final String id;
    private final int members;
    private final SmoothMovementModule movementModule;
    private final SmoothFacingModule facingModule = new SmoothFacingModule(120f);
    private final Stats stats = new Stats();
    private final Vector2f location = new Vector2f();
    private transient CampaignFleetView fleetView;
    private transient ContrailEngineV2 contrails;

    public CampaignFleet(String id, int members, float x, float y, float maxSpeed) {
        this.id = id;
        this.members = members;
        this.movementModule = new SmoothMovementModule(x, y, maxSpeed, maxSpeed);
        location.set(x, y);
    }

    public void setMoveDestination(float x, float y) {
        movementModule.setDestination(x, y);
    }

    public void advance(float amount) {
        movementModule.advance(amount);
        Vector2f v = movementModule.getVelocity();
        if (v.x * v.x + v.y * v.y > 1f) {
            facingModule.setTargetFacing((float) Math.toDegrees(Math.atan2(v.y, v.x)));
        }
        facingModule.advance(amount);
        location.set(movementModule.getLocation());
        Vector2f a = movementModule.getAccelVector();
        boolean accelerating = a.x * a.x + a.y * a.y > 1f;
        for (CampaignFleetMemberView view : getFleetView().getViews()) view.advance(amount, accelerating);
        ContrailEngineV2 engine = getContrails();
        engine.advance(amount);
        engine.addPoint(id, new Vector2f(location), new Vector2f(v), accelerating ? 1f : 0.5f);
    }

    public Vector2f getLocation() {
        return location;
    }

    public Vector2f getVelocity() {
        return movementModule.getVelocity();
    }

    public SmoothMovementModule getMovementModule() {
        return movementModule;
    }

    public Vector2f getMoveDestination() {
        return movementModule.getDestination();
    }

    public float getFacing() {
        return facingModule.getFacing();
    }

    public Stats getStats() {
        return stats;
    }

    /** The battle the fleet is in; the stand-in has none. */
    public Object getBattle() {
        return null;
    }

    public CampaignFleetView getFleetView() {
        if (fleetView == null) fleetView = new CampaignFleetView(members);
        return fleetView;
    }

    public ContrailEngineV2 getContrails() {
        if (contrails == null) contrails = new ContrailEngineV2(5f, 3f);
        return contrails;
    }
}
