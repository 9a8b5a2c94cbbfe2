/*
 * Holds two values, either of which may be null, as a fixed pair that can serve as a map or set
 * key.
 */
package com.ixnotec.dragon.toolkit.util.internal;

/**
 * Two values held together; equal when both members are equal.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        // Type parameters are erased at run time, so two Pairs of different declared types are
        // equal when their members are equal.
        return ObjectUtils.compareObjects(first, other.first) && ObjectUtils.compareObjects(second, other.second);
    }

    @Override
    public int hashCode() {
        // A null member hashes as 0, in line with equals treating two nulls as equal.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }
}
