package com.dyuproject.protostuffdb;

/**
 * An append only list.
 */
public final class SerialAppendOnlyList<E> extends AbstractAppendOnlyList<E>
{
    
    /**
     * The number of objects added.
     */
    private volatile int size = 0;
    
    public SerialAppendOnlyList(int segmentSize, Listener<E> listener)
    {
        super(segmentSize, listener);
        
        // The first segment is allocated up front, so the add at index 0 finds a segment.
        segments[0] = listener.newArray(segmentSize);
        segmentsLen = 1;
    }
    
    @Override
    public int size()
    {
        return size;
    }
    
    @Override
    public int add(E item)
    {
        final int index = size;
        
        final int segmentIdx = index / segmentSize;
        final int offset = index % segmentSize;
        
        final int remaining = segmentSize - offset;
        
        // With segmentSize 4, index 3 has remaining 1, so segment 1 is appended before index 4 is
        // needed.
        if(remaining==1)
        {
            // filling the last slot of the segment, so append the next segment ahead
            final Object[] segments = this.segments;
            final Object[] newSegments = appendTo(segments, segmentsLen++, 
                    listener.newArray(segmentSize));
            
            // appendTo may return a new array; the field is replaced only then.
            if(segments!=newSegments)
                this.segments = newSegments;
        }
        
        set(segmentIdx, offset, item);
        
        listener.assignIndexTo(item, index);
        
        // size is incremented after the item is stored and its index assigned, so a reader of the
        // volatile size sees the item stored.
        size++;
            
        return index;
    }
    
    @Override
    int fill(E item)
    {
        return add(item);
    }

    @Override
    public void clear()
    {
        size = 0;
        // The next add starts again at index 0, in a fresh first segment; later segments are
        // appended afresh in place of the old ones.
        segments[0] = listener.newArray(segmentSize);
        segmentsLen = 1;
    }

}
