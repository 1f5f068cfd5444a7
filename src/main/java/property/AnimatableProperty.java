/*
 * A plain mutable float that an animation writes and any holder of the same instance reads.
 */
package property;

/**
 * The float that an animation writes on each frame and its caller reads.
 */
public class AnimatableProperty {
    public float value;
}
