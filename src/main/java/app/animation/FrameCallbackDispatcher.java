/*
 * Advances registered spring animations by one display frame. On each Choreographer frame it reads
 * the AnimationHandler held in its scheduler's callback host and skips animations whose delayed
 * start has not passed. It steps the rest through their SpringForce by elapsed uptime, publishes
 * each new value and retires animations that settle. Retired entries become null slots that are
 * purged after the pass, and the callback then reposts itself while any animation remains.
 */
package app.animation;

import android.os.SystemClock;
import android.view.Choreographer;

import collections.SimpleMap;

import java.util.ArrayList;

import support.Holder;
import viewsupport.FrameScheduler;

public final class FrameCallbackDispatcher implements Choreographer.FrameCallback {
    public final FrameScheduler owner;

    public FrameCallbackDispatcher(FrameScheduler scheduler) {
        this.owner = scheduler;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        AnimationHandler animationHandler = (AnimationHandler) ((Holder) this.owner.callbackHost).target;
        long uptimeMillis = SystemClock.uptimeMillis();
        ArrayList animations = animationHandler.animationCallbacks;
        long existingTuneTime = SystemClock.uptimeMillis();
        for (int i = 0; i < animations.size(); i++) {
            DynamicAnimation animation = (DynamicAnimation) animations.get(i);
            // Null slots are animations retired earlier in this or a previous pass and not yet
            // purged.
            if (animation == null) {
                continue;
            }
            SimpleMap map = animationHandler.animationMap;
            Long startTime = (Long) map.getOrDefault(animation, null);
            // A start time at or after now means the animation is still delayed and waits for a
            // later frame; once it has passed, the entry is dropped so the check is not repeated.
            if (startTime != null) {
                if (startTime >= existingTuneTime) {
                    continue;
                }
                map.remove(animation);
            }
            long lastUpdateTime = animation.lastUpdateTime;
            boolean finished = false;
            // A zero lastUpdateTime marks the first frame since start. Only the clock is recorded
            // and the current value published, so no step is taken with an unknown delta.
            if (lastUpdateTime == 0L) {
                animation.lastUpdateTime = uptimeMillis;
                animation.updateValue(animation.value);
            } else {
                long deltaTime = uptimeMillis - lastUpdateTime;
                animation.lastUpdateTime = uptimeMillis;
                // A pending start skips to the end: the target, updated from any pending final
                // position, becomes the value, velocity drops to zero and the animation finishes
                // this frame.
                if (animation.startPending) {
                    float pendingPosition = animation.pendingFinalPosition;
                    if (pendingPosition != Float.MAX_VALUE) {
                        animation.spring.finalPosition = (double) pendingPosition;
                        animation.pendingFinalPosition = Float.MAX_VALUE;
                    }
                    animation.value = (float) animation.spring.finalPosition;
                    animation.velocity = 0.0f;
                    finished = true;
                    animation.startPending = false;
                } else {
                    if (animation.pendingFinalPosition != Float.MAX_VALUE) {
                        SpringForce spring = animation.spring;
                        double previousPosition = spring.finalPosition;
                        // A target changed mid-flight is blended by running half the frame toward
                        // the old target and half toward the new one. With a 17 ms delta each half
                        // is 8 ms, so integer division drops 1 ms.
                        long halfDelta = deltaTime / 2L;
                        MotionState animationState = spring.computeState((double) animation.value, (double) animation.velocity, halfDelta);
                        SpringForce spring2 = animation.spring;
                        spring2.finalPosition = (double) animation.pendingFinalPosition;
                        animation.pendingFinalPosition = Float.MAX_VALUE;
                        // The first result's fields are read into arguments before this call,
                        // which matters because computeState returns the same output object each
                        // time.
                        MotionState animationState2 = spring2.computeState((double) animationState.position, (double) animationState.velocity, halfDelta);
                        animation.value = animationState2.position;
                        animation.velocity = animationState2.velocity;
                    } else {
                        MotionState animationState3 = animation.spring.computeState((double) animation.value, (double) animation.velocity, deltaTime);
                        animation.value = animationState3.position;
                        animation.velocity = animationState3.velocity;
                    }
                    // Clamps the value into the float range; -3.4028235E38f is the negative of
                    // Float.MAX_VALUE, so infinities become the finite extremes.
                    float clamped = Math.max(animation.value, -3.4028235E38f);
                    animation.value = clamped;
                    animation.value = Math.min(clamped, Float.MAX_VALUE);
                    float velocity = animation.velocity;
                    float value = animation.value;
                    SpringForce spring3 = animation.spring;
                    // The animation counts as settled only when both speed and distance to target
                    // fall below the spring's thresholds; the value then snaps exactly onto the
                    // target.
                    if (((double) Math.abs(velocity)) < spring3.velocityThreshold
                            && ((double) Math.abs(value - ((float) spring3.finalPosition))) < spring3.positionThreshold) {
                        animation.value = (float) animation.spring.finalPosition;
                        animation.velocity = 0.0f;
                        finished = true;
                    }
                }
                float clamped2 = Math.max(animation.value, -3.4028235E38f);
                animation.value = clamped2;
                animation.value = Math.min(clamped2, Float.MAX_VALUE);
                animation.updateValue(animation.value);
                // On finish the animation is unregistered from this thread's handler, which is
                // created if the thread has none.
                if (finished) {
                    ArrayList endListeners = animation.endListeners;
                    animation.running = false;
                    ThreadLocal threadLocal = AnimationHandler.localHandler;
                    if (threadLocal.get() == null) {
                        threadLocal.set(new AnimationHandler());
                    }
                    AnimationHandler localHandler = (AnimationHandler) threadLocal.get();
                    localHandler.animationMap.remove(animation);
                    ArrayList callbacks = localHandler.animationCallbacks;
                    int index = callbacks.indexOf(animation);
                    if (index >= 0) {
                        // The slot is nulled rather than removed so the outer loop's index still
                        // lines up with the list; needsCleanup asks for the purge after the pass.
                        callbacks.set(index, null);
                        localHandler.needsCleanup = true;
                    }
                    // Resetting to zero sends the next start through the first-frame path above.
                    animation.lastUpdateTime = 0L;
                    animation.active = false;
                    for (int j = 0; j < endListeners.size(); j++) {
                        if (endListeners.get(j) != null) {
                            // any registered end listener fails the cast to the listener type
                            throw new ClassCastException();
                        }
                    }
                    // Walks backward so removing index j does not shift entries yet to be visited.
                    for (int j = endListeners.size() - 1; j >= 0; j--) {
                        if (endListeners.get(j) == null) {
                            endListeners.remove(j);
                        }
                    }
                }
            }
        }
        if (animationHandler.needsCleanup) {
            for (int i = animations.size() - 1; i >= 0; i--) {
                if (animations.get(i) == null) {
                    animations.remove(i);
                }
            }
            animationHandler.needsCleanup = false;
        }
        // Choreographer frame callbacks fire once, so the dispatcher posts itself again while
        // animations remain, building the scheduler around commitCallback on first use.
        if (animations.size() > 0) {
            if (animationHandler.frameScheduler == null) {
                animationHandler.frameScheduler = new FrameScheduler(animationHandler.commitCallback);
            }
            FrameScheduler scheduler = animationHandler.frameScheduler;
            ((Choreographer) scheduler.choreographer).postFrameCallback((FrameCallbackDispatcher) scheduler.frameCallback);
        }
    }
}
