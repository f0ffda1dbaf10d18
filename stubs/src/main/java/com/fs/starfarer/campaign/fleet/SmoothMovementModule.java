// Stand-in of the host game (not the game itself): only what the agent touches.
package com.fs.starfarer.campaign.fleet;

import org.lwjgl.util.vector.Vector2f;

import java.io.Serializable;

/** Moves a point toward a destination, accelerating up to maxSpeed and braking on arrival. */
public class SmoothMovementModule implements Serializable {
    private final Vector2f location = new Vector2f();
    private final Vector2f velocity = new Vector2f();
    private final Vector2f accelVector = new Vector2f();
    private final Vector2f destination = new Vector2f();
    private final float acceleration;
    private final float maxSpeed;
    private float hardSpeedLimit = -1f;

    public SmoothMovementModule(float x, float y, float maxSpeed, float acceleration) {
        location.set(x, y);
        destination.set(x, y);
        this.maxSpeed = maxSpeed;
        this.acceleration = acceleration;
    }

    public void setDestination(float x, float y) {
        destination.set(x, y);
    }

    public void advance(float amount) {
        float dx = destination.x - location.x, dy = destination.y - location.y;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float want = Math.min(maxSpeed, dist * 2f);
        if (hardSpeedLimit >= 0f) want = Math.min(want, hardSpeedLimit);
        float wx = dist > 0f ? dx / dist * want : 0f, wy = dist > 0f ? dy / dist * want : 0f;
        float ax = wx - velocity.x, ay = wy - velocity.y;
        float a = (float) Math.sqrt(ax * ax + ay * ay);
        float maxA = acceleration * amount;
        if (a > maxA && a > 0f) {
            ax = ax / a * maxA;
            ay = ay / a * maxA;
        }
        accelVector.set(amount > 0f ? ax / amount : 0f, amount > 0f ? ay / amount : 0f);
        velocity.set(velocity.x + ax, velocity.y + ay);
        location.set(location.x + velocity.x * amount, location.y + velocity.y * amount);
    }

    public Vector2f getLocation() {
        return location;
    }

    public Vector2f getVelocity() {
        return velocity;
    }

    public Vector2f getAccelVector() {
        return accelVector;
    }

    public Vector2f getDestination() {
        return destination;
    }

    public float getAcceleration() {
        return acceleration;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public float getHardSpeedLimit() {
        return hardSpeedLimit;
    }
}
