/*
 * Keeps one animation registry per thread in a ThreadLocal slot: the running animations list, a
 * map of animations to delayed start times, a flag marking null gaps to purge, and a lazily built
 * frame scheduler.
 */
package app.animation;

import collections.SimpleMap;

import java.util.ArrayList;

import support.Holder;
import viewsupport.FrameScheduler;

public final class AnimationHandler {  public static final ThreadLocal localHandler;
    public FrameScheduler frameScheduler;
    public final SimpleMap animationMap;
    public final ArrayList animationCallbacks;
    public final Holder commitCallback;  public boolean needsCleanup;

    public AnimationHandler() {
        this.animationMap = new SimpleMap();
        this.animationCallbacks = new ArrayList();
        this.needsCleanup = false;
        this.commitCallback = new Holder(13, this);
    }

    static {
        localHandler = new ThreadLocal<>();
    }
}
