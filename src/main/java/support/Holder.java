/*
 * Tags an object with an int kind so that one class can carry different targets.
 */
package support;

import android.view.View;

/**
 * Holds one object for a caller that knows its kind: type 13 holds an AnimationHandler for the
 * frame dispatcher, and the view constructor holds the view whose window a bars controller drives.
 */
public final class Holder {
    public final int type;
    public final Object target;

    public Holder(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    public Holder(View view) {
        // The view constructor always uses kind 0.
        this(0, view);
    }
}
