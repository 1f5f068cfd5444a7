/*
 * Tests the spring step and the frame dispatcher under Robolectric. computeState is checked
 * against closed-form results for each damping ratio. The other tests install a fresh
 * AnimationHandler, add animations straight into its callback list and run doFrame by hand after
 * moving the clock. They cover a first frame that only records a time, a normal step, a start that
 * jumps to a pending target, a target change split across one frame, and a settled spring that
 * ends and leaves the list.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import property.AnimatableProperty;

import viewsupport.FrameScheduler;

@RunWith(RobolectricTestRunner.class)
public class SpringTest {
    private AnimationHandler handler;

    /**
     * The 0.01 position and 0.5 velocity thresholds decide when the dispatcher treats a spring as
     * settled.
     */
    static SpringForce spring(double dampingRatio, double naturalFrequency, float finalPosition) {
        SpringForce spring = new SpringForce(finalPosition);
        spring.dampingRatio = dampingRatio;
        spring.naturalFrequency = naturalFrequency;
        spring.positionThreshold = 0.01;
        spring.velocityThreshold = 0.5;
        return spring;
    }

    @Test
    public void computeStateSolvesEachDampingRegime() {
        // The expected value follows from the SpringForce defaults, moving at rest from 0 toward 1
        // for 50 ms.
        MotionState under = new SpringForce(1f).computeState(0, 0, 50);
        assertEquals(0.82226, under.position, 1e-4);
        // This is critical damping with ratio 1 and frequency 10 over 100 ms, which is 0.1 s.
        // Position is 1 − (1 + 10·0.1)·e^−1 = 1 − 2/e ≈ 0.26424, and velocity is 10·e^−1 ≈
        // 3.67879, so the step time is taken in milliseconds.
        MotionState critical = spring(1, 10, 1f).computeState(0, 0, 100);
        assertEquals(0.26424, critical.position, 1e-4);
        assertEquals(3.67879, critical.velocity, 1e-4);
        // Ratio 2 gives the real roots −20 ± 10√3, about −2.68 and −37.32. At 0.1 s the slow root
        // dominates, so the spring has reached only about 0.178.
        MotionState over = spring(2, 10, 1f).computeState(0, 0, 100);
        assertEquals(0.17774, over.position, 1e-4);
        assertEquals(2.13909, over.velocity, 1e-4);
    }

    @Test
    public void computeStateNeedsFinalPosition() {
        assertThrows(IllegalStateException.class, () -> new SpringForce().computeState(0, 0, 16));
    }

    @Before
    public void registerHandler() {
        // With the shadow choreographer paused, frames run only when a test idles the looper or
        // calls doFrame.
        ShadowChoreographer.setPaused(true);
        handler = new AnimationHandler();
        AnimationHandler.localHandler.set(handler);
        // The scheduler's callbackHost is the handler's commitCallback holder, which is how the
        // dispatcher reaches this handler.
        handler.frameScheduler = new FrameScheduler(handler.commitCallback);
    }

    /**
     * Adds the animation already marked running and skips any start path. Its spring has damping
     * 0.5 and frequency 38.7 toward finalPosition.
     */
    DynamicAnimation register(float value, float finalPosition) {
        AnimatableProperty property = new AnimatableProperty();
        property.value = value;
        DynamicAnimation animation = new DynamicAnimation(property, spring(0.5, 38.7, finalPosition));
        animation.running = true;
        handler.animationCallbacks.add(animation);
        return animation;
    }

    /**
     * The clock moves first and the frame time argument is 0. The asserts compare lastUpdateTime
     * with SystemClock.uptimeMillis, so steps are timed by that clock and not by the argument.
     */
    void frame(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        handler.frameScheduler.frameCallback.doFrame(0);
    }

    @Test
    public void firstFrameOnlyRecordsThenSpringStepsAndFramesGoOn() {
        DynamicAnimation animation = register(10f, 100f);
        frame(0);
        assertEquals(SystemClock.uptimeMillis(), animation.lastUpdateTime);
        assertEquals(10f, animation.value, 0f);
        assertEquals(10f, animation.property.value, 0f);

        // 16 ms later the step must match computeState from 10 at rest over 16 ms, and that value
        // is also written into the property.
        frame(16);
        MotionState expected = spring(0.5, 38.7, 100f).computeState(10, 0, 16);
        assertEquals(expected.position, animation.value, 1e-4);
        assertEquals(expected.position, animation.property.value, 1e-4);
        assertEquals(expected.velocity, animation.velocity, 1e-3);

        // The dispatcher posted itself again, so the next frame steps the spring without a call.
        long stepped = animation.lastUpdateTime;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(animation.lastUpdateTime > stepped);
    }

    @Test
    public void pendingStartJumpsToPendingTargetAndEnds() {
        DynamicAnimation animation = register(0f, 100f);
        frame(0);
        // A pending start with target 50 ends the animation on the next frame at 50, instead of
        // stepping toward 100.
        animation.startPending = true;
        animation.pendingFinalPosition = 50f;
        frame(16);
        assertEquals(50f, animation.property.value, 0f);
        assertEquals(50.0, animation.spring.finalPosition, 0);
        assertEquals(Float.MAX_VALUE, animation.pendingFinalPosition, 0f);
        assertFalse(animation.startPending || animation.running);
        // Ending resets lastUpdateTime to 0 and removes the animation from the callback list.
        assertEquals(0L, animation.lastUpdateTime);
        assertTrue(handler.animationCallbacks.isEmpty());
    }

    @Test
    public void targetChangedMidFlightSplitsTheStep() {
        DynamicAnimation animation = register(0f, 100f);
        frame(0);
        animation.pendingFinalPosition = 200f;
        frame(17);
        // The 17 ms frame splits into two 8 ms halves, since 17 / 2 is 8 in integer arithmetic.
        // The first half steps toward the old target 100; the second steps from that state toward
        // 200.
        SpringForce twin = spring(0.5, 38.7, 100f);
        MotionState half = twin.computeState(0, 0, 8);
        float position = half.position;
        twin.finalPosition = 200;
        MotionState expected = twin.computeState(position, half.velocity, 8);
        assertEquals(expected.position, animation.value, 1e-4);
        assertEquals(200.0, animation.spring.finalPosition, 0);
        assertEquals(Float.MAX_VALUE, animation.pendingFinalPosition, 0f);
    }

    @Test
    public void settledSpringSnapsEndsAndItsSlotIsCompacted() {
        // 99.999 is 0.001 from the target, inside the 0.01 threshold, and it starts at rest, below
        // the 0.5 threshold.
        DynamicAnimation settling = register(99.999f, 100f);
        DynamicAnimation moving = register(0f, 100f);
        // A delay entry 1000 ms ahead in animationMap keeps moving from even being recorded on the
        // first frame.
        handler.animationMap.put(moving, SystemClock.uptimeMillis() + 1000);
        frame(0);
        assertEquals(0L, moving.lastUpdateTime);
        frame(16);
        assertEquals(100f, settling.property.value, 0f);
        assertEquals(0f, settling.velocity, 0f);
        assertFalse(settling.running || settling.active);
        // The ended slot is dropped and the list compacted in the same frame, leaving needsCleanup
        // false and no map entry.
        assertEquals(List.of(moving), handler.animationCallbacks);
        assertFalse(handler.needsCleanup);
        assertNull(handler.animationMap.get(settling));
    }
}
