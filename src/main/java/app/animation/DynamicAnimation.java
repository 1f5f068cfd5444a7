/*
 * Holds the state of one spring-driven float: its value and velocity, the spring that steps them,
 * flags for a pending start and for running, and the listeners for its end. updateValue copies a
 * stepped value into the shared AnimatableProperty.
 */
package app.animation;

import java.util.ArrayList;

import property.AnimatableProperty;

/**
 * One value driven by a spring. FrameCallbackDispatcher steps it on each frame and updateValue
 * hands the new value to the property. lastUpdateTime is zero until the first frame, and
 * pendingFinalPosition is Float.MAX_VALUE while no new target waits.
 */
public class DynamicAnimation {
    public final AnimatableProperty property;
    public final SpringForce spring;
    public final ArrayList endListeners = new ArrayList();
    public float value;
    public float velocity;
    public float pendingFinalPosition = Float.MAX_VALUE;
    public long lastUpdateTime;
    public boolean startPending;
    public boolean running;
    public boolean active;

    public DynamicAnimation(AnimatableProperty property, SpringForce spring) {
        this.property = property;
        this.spring = spring;
        // Starts from the property's current value, so the first step continues from where the
        // property stands.
        this.value = property.value;
    }

    public void updateValue(float value) {
        this.property.value = value;
    }
}
