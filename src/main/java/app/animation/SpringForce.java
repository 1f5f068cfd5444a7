/*
 * Solves the damped spring equation in closed form to give position and velocity after a time
 * step. Roots or the damped frequency are computed once, on the first computeState call. Each call
 * then picks the over-damped, critically damped or under-damped formula from dampingRatio and
 * writes the answer into one reused MotionState.
 */
package app.animation;

public final class SpringForce {
    public double positionThreshold;
    public double velocityThreshold;
    public double dampedRoot1;
    public double dampedRoot2;
    public double dampedFrequency;
    /**
     * The default frequency is sqrt(1500), about 38.73 per second; with ratio 0.5 the under-damped
     * branch applies, so the motion overshoots and oscillates.
     */
    public double naturalFrequency = Math.sqrt(1500.0);
    public double dampingRatio = 0.5;
    public boolean initialized = false;
    public double finalPosition;
    public final MotionState outputState;

    public SpringForce() {
        // Double.MAX_VALUE marks an unset target; computeState throws until finalPosition is set.
        this.finalPosition = Double.MAX_VALUE;
        this.outputState = new MotionState(0);
    }

    public SpringForce(float position) {
        this.outputState = new MotionState(0);
        this.finalPosition = (double) position;
    }

    public final MotionState computeState(double position, double velocity, long deltaMillis) {
        // Because initialized stays true, changing dampingRatio or naturalFrequency after the
        // first step does not recompute the roots or damped frequency.
        if (!this.initialized) {
            if (this.finalPosition == Double.MAX_VALUE) {
                throw new IllegalStateException("Error: Final position of the spring must be set before the animation starts");
            }
            double ratio = this.dampingRatio;
            double frequency = this.naturalFrequency;
            if (ratio > 1.0) {
                this.dampedRoot1 = (Math.sqrt(ratio * ratio - 1.0) * frequency) + ((-ratio) * frequency);
                this.dampedRoot2 = ((-ratio) * frequency) - (Math.sqrt(ratio * ratio - 1.0) * frequency);
            } else if (ratio >= 0.0 && ratio < 1.0) {
                // With the defaults, dampedFrequency = sqrt(1 - 0.25) * 38.73, about 33.54.
                this.dampedFrequency = Math.sqrt(1.0 - ratio * ratio) * frequency;
            }
            this.initialized = true;
        }
        // Milliseconds become seconds, so a 16 ms frame gives t = 0.016.
        double time = ((double) deltaMillis) / 1000.0;
        // Works relative to the target, which is added back at the end, so each formula decays
        // toward zero displacement.
        double displacement = position - this.finalPosition;
        double ratio = this.dampingRatio;
        double newDisplacement;
        double newVelocity;
        if (ratio > 1.0) {
            // over-damped
            double root1 = this.dampedRoot1;
            double root2 = this.dampedRoot2;
            // The coefficients fit the two exponentials to the start conditions: their sum equals
            // the displacement and their root-weighted sum equals the velocity.
            double coefficient1 = ((root2 * displacement) - velocity) / (root2 - root1);
            double coefficient2 = displacement - coefficient1;
            // Math.pow with 2.718281828459045, Euler's number, is e raised to the given power.
            newDisplacement = (Math.pow(2.718281828459045, root1 * time) * coefficient1) + (Math.pow(2.718281828459045, root2 * time) * coefficient2);
            newVelocity = (Math.pow(2.718281828459045, root1 * time) * (coefficient1 * root1)) + (Math.pow(2.718281828459045, root2 * time) * (coefficient2 * root2));
        } else if (ratio == 1.0d) {
            // critically damped
            double frequency = this.naturalFrequency;
            double slope = (frequency * displacement) + velocity;
            double linear = (slope * time) + displacement;
            newDisplacement = Math.pow(2.718281828459045, (-frequency) * time) * linear;
            double decayed = Math.pow(2.718281828459045, (-frequency) * time) * linear;
            newVelocity = (Math.pow(2.718281828459045, (-frequency) * time) * slope) + (decayed * (-frequency));
        } else {
            // under-damped
            double inverseFrequency = 1.0d / this.dampedFrequency;
            double frequency = this.naturalFrequency;
            double sineCoefficient = ((ratio * frequency * displacement) + velocity) * inverseFrequency;
            double decay = Math.pow(2.718281828459045, (-ratio) * frequency * time);
            double cosineTerm = Math.cos(this.dampedFrequency * time) * displacement;
            newDisplacement = ((Math.sin(this.dampedFrequency * time) * sineCoefficient) + cosineTerm) * decay;
            double damped = this.dampedFrequency;
            double sineTerm = Math.sin(damped * time) * ((-damped) * displacement);
            newVelocity = (((Math.cos(damped * time) * (sineCoefficient * damped)) + sineTerm) * decay) + ((-frequency) * newDisplacement * ratio);
        }
        // The same outputState is returned on every call, so callers must read it before calling
        // again.
        this.outputState.position = (float) (newDisplacement + this.finalPosition);
        this.outputState.velocity = (float) newVelocity;
        return this.outputState;
    }
}
