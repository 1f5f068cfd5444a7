/*
 * Declares an AnimatableProperty subclass that adds no members of its own.
 */
package app.animation;

import property.AnimatableProperty;

public final class SpringWrapper extends AnimatableProperty {
}
