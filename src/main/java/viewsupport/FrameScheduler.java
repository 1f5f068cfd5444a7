/*
 * Made once per handler. The Choreographer is fetched at construction, so it belongs to the
 * constructing thread, which must have a Looper. The dispatcher is given this scheduler so that it
 * can reach both the choreographer and callbackHost.
 */
package viewsupport;

import android.view.Choreographer;

import app.animation.FrameCallbackDispatcher;

import support.Holder;

/**
 * Posts the animation frames of one thread: its Choreographer and the dispatcher that runs the
 * AnimationHandler held by callbackHost.
 */
public final class FrameScheduler {
    public final Holder callbackHost;
    public final Choreographer choreographer;
    public final FrameCallbackDispatcher frameCallback;

    public FrameScheduler(Holder callbackHost) {
        this.callbackHost = callbackHost;
        this.choreographer = Choreographer.getInstance();
        this.frameCallback = new FrameCallbackDispatcher(this);
    }
}
