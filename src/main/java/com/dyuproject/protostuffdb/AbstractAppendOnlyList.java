/*
 * Base for a list that only grows, kept as an outer array of segment arrays of a fixed size. An
 * index i lives in segment i / segmentSize at offset i % segmentSize, and the outer array doubles
 * when it fills up. Subclasses supply size, add, fill and clear, with a Listener that can create
 * item arrays and assign indexes.
 */
package com.dyuproject.protostuffdb;

import java.util.Arrays;

/**
 * A list that only grows, stored in segments of a fixed size.
 */
public abstract class AbstractAppendOnlyList<E>
{
    public interface Listener<E>
    {
        E[] newArray(int size);

        void assignIndexTo(E item, int index);
    }

    final int segmentSize;
    final Listener<E> listener;
    /**
     * Starts with room for 8 segments; appendTo grows it.
     */
    Object[] segments = new Object[8];
    int segmentsLen;

    AbstractAppendOnlyList(int segmentSize, Listener<E> listener)
    {
        this.segmentSize = segmentSize;
        this.listener = listener;
    }

    /**
     * Grows only when index equals the current length, so callers append at segmentsLen; the
     * caller must store the returned array, e.g. length 8 at index 8 becomes 16.
     */
    static Object[] appendTo(Object[] segments, int index, Object segment)
    {
        if (index == segments.length)
            segments = Arrays.copyOf(segments, index * 2);
        segments[index] = segment;
        return segments;
    }

    void set(int segmentIdx, int offset, E item)
    {
        ((Object[])segments[segmentIdx])[offset] = item;
    }

    @SuppressWarnings("unchecked")
    public E get(int index)
    {
        // No check against size: with segmentSize 32, index 70 reads segment 2 at offset 6.
        return (E)((Object[])segments[index / segmentSize])[index % segmentSize];
    }

    public abstract int size();

    public abstract int add(E item);

    abstract int fill(E item);

    public abstract void clear();
}
