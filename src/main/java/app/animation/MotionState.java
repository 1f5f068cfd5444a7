/*
 * Result of SpringForce.computeState; the tests compare its two fields with an animation's value
 * and velocity.
 */
package app.animation;

/**
 * A spring's position and velocity after one step.
 */
public final class MotionState {
    public float position;
    public float velocity;

    public MotionState(float position) {
        this.position = position;
    }
}
