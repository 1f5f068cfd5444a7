package collections;

import androidx.collection.SimpleArrayMap;

/**
 * A small map that keeps its keys and values in arrays.
 */
public final class SimpleMap extends SimpleArrayMap<Object, Object> {
}
