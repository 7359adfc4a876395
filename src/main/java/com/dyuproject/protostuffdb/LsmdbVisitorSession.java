/*
 * Serves the read and visit operations of a VisitorSession through the JniStream taken from a
 * WriteContext. Single-key reads go through LsmdbJniUtil.get, and existence and prefix lookups go
 * through iget. Batch reads first write a get header and then every key into the stream, and
 * multiGetKV consumes them up to the stream's limit. Kind and range visits check the entity type,
 * the parent key and the key kinds first. They then pick an ascending or descending LsmdbDatastore
 * call, using boundary keys built by KeyUtil.
 */
package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.JniStream;
import com.dyuproject.protostuff.KeyBuilder;

import java.util.List;

public final class LsmdbVisitorSession extends VisitorSession
{
    
    final WriteContext context;
    /**
     * This is the same instance as context.stream, so every request below is written into the
     * context's shared stream.
     */
    final JniStream stream;

    LsmdbVisitorSession(WriteContext context)
    {
        this.context = context;
        this.stream = context.stream;
    }
    
    void close()
    {
        LsmdbJniUtil.close(stream, 0);
    }

    @Override
    public byte[] rawGet(byte[] key, int koffset, int klen)
    {
        // Reads one value for the slice key[koffset, koffset+klen) with no kind check; the typed
        // get below validates kinds before reaching rawGet.
        return LsmdbJniUtil.get(stream, false, 0, 
                key, koffset, klen, null);
    }
    
    /**
     * Returns true if a value exists for the key (or the key prefix).
     */
    @Override
    public boolean exists(boolean prefix, KeyBuilder kb, boolean pop)
    {
        // Passes flag 32 only when a prefix match is asked for, else 0; with pop the length is
        // kb.popLen() instead of kb.len(). No HasKV is given, so only the boolean result matters.
        return LsmdbJniUtil.iget(stream, prefix ? 32 : 0, 
                kb.buf(), kb.offset(), pop ? kb.popLen() : kb.len(), 
                null, false, false, false);
    }
    
    /**
     * Gets the first entry matching the key prefix and passes it to the given {@link HasKV}.
     */
    @Override
    public boolean pget(final HasKV kv, final boolean includeValue,
            final boolean extractEntityKey, final KeyBuilder kb, final boolean pop)
    {
        // Always passes the flag 32 that exists uses for prefix lookups, and hands kv plus the
        // includeValue and extractEntityKey choices to iget so it can fill kv from the first
        // match.
        return LsmdbJniUtil.iget(stream, 32,
                kb.buf(), kb.offset(), pop ? kb.popLen() : kb.len(), 
                kv, includeValue, true, extractEntityKey);
    }

    @Override
    public <T> byte[] get(byte[] key,
            EntityMetadata<T> em, byte[] parentKey)
    {
        // Only DEFAULT and LINKED_CHILD entities can be read; any other type fails with
        // invalidArg.
        switch(em.type)
        {
            case DEFAULT:
                // A DEFAULT entity has no parent, so a non-null parentKey is rejected before the
                // key's kind is checked.
                if(parentKey!=null)
                    throw DSRuntimeExceptions.parentNotNull(key);
                
                KeyUtil.validateSameKind(key, em);
                
                return rawGet(key);
            
            case LINKED_CHILD:
                KeyUtil.validateSameKind(key, em);

                // Without a parent the child key is read as is; with one, both keys are
                // kind-checked and the read uses the key that newOneToManyKey combines from them.
                if(parentKey==null)
                {
                    return rawGet(key);
                }
                KeyUtil.validateSameKind(parentKey, em.parent);
                return rawGet(KeyUtil.newOneToManyKey(key, parentKey));
            
            default:
                throw DSRuntimeExceptions.invalidArg("Get operation not applicable " +
                        "for type: " + em.type);
        }
    }
    
    /**
     * Applies the visitor to the results of the multi-gets.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <V> int visitKeys(final List<byte[]> keys, final boolean reverse, 
            final boolean extractEntityKey, Visitor<V> visitor, V param)
    {
        // A null or empty list is rejected before anything is written to the stream.
        if(keys==null || keys.isEmpty())
            throw DSRuntimeExceptions.invalidArg("keys (list) empty");
        
        LsmdbJniUtil.writeHeaderGet(stream, 0);
        
        // the entity key is the trailing 9 bytes
        int ko = 0;
        // ko and kl persist across iterations. With extractEntityKey only ko changes and kl stays
        // 9, so a 20-byte key writes bytes 11 to 19. Otherwise only kl changes and ko stays 0, so
        // the whole key is written.
        int kl = 9;
        
        if(reverse)
        {
            // Walks the list from the end: with 3 keys, len becomes 1, 2, 3, giving indices 2, 1,
            // 0, and the loop ends once len is 3.
            for(int i=keys.size(),len=0;len++<i;)
            {
                final byte[] key = keys.get(i - len);
                if(extractEntityKey)
                    ko = key.length - 9;
                else
                    kl = key.length;
                
                stream.$writeK(key, ko, kl);
            }
        }
        else
        {
            for(int i=0,len=keys.size();i<len;i++)
            {
                final byte[] key = keys.get(i);
                if(extractEntityKey)
                    ko = key.length - 9;
                else
                    kl = key.length;
                
                stream.$writeK(key, ko, kl);
            }
        }
        
        // Use the real limit based on all that was written so far.
        return LsmdbJniUtil.multiGetKV(stream.limit(), visitor, param);
    }
    
    /**
     * Applies the visitor to the results of the multi-gets.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <V> int visitHasKeys(final List<? extends HasKey> keys, final boolean reverse, 
            final boolean extractEntityKey, Visitor<V> visitor, V param)
    {
        // Encodes the request the same way as visitKeys, but each key comes from HasKey.getKey(),
        // which is called once per element.
        if(keys==null || keys.isEmpty())
            throw DSRuntimeExceptions.invalidArg("keys (list) empty");
        
        LsmdbJniUtil.writeHeaderGet(stream, 0);
        
        // the entity key is the trailing 9 bytes
        int ko = 0;
        int kl = 9;
        
        if(reverse)
        {
            // Same reverse walk as in visitKeys: index size-1 first, down to 0.
            for(int i=keys.size(),len=0;len++<i;)
            {
                final byte[] key = keys.get(i - len).getKey();
                if(extractEntityKey)
                    ko = key.length - 9;
                else
                    kl = key.length;
                
                stream.$writeK(key, ko, kl);
            }
        }
        else
        {
            for(int i=0,len=keys.size();i<len;i++)
            {
                final byte[] key = keys.get(i).getKey();
                if(extractEntityKey)
                    ko = key.length - 9;
                else
                    kl = key.length;
                
                stream.$writeK(key, ko, kl);
            }
        }
        
        // Use the real limit based on all that was written so far.
        return LsmdbJniUtil.multiGetKV(stream.limit(), visitor, param);
    }
    

    /**
     * Returns the number of entities visited.  Uses the kind's range keys as boundaries.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T,V> int visitKind(EntityMetadata<T> em, int limit, boolean reverse, 
            byte[] startKey, byte[] parentKey, 
            Visitor<V> visitor, V param)
    {
        // Only DEFAULT and LINKED_CHILD kinds can be visited; other types fail with invalidArg.
        switch(em.type)
        {
            case DEFAULT:
            {
                if(parentKey!=null)
                    throw DSRuntimeExceptions.parentNotNull(null);
                
                // Without startKey the whole kind is visited between newEntityRangeKeyStart and
                // newEntityRangeKeyEnd; reverse only picks the descending call instead of the
                // ascending one.
                if(startKey==null)
                {
                    byte[] start = KeyUtil.newEntityRangeKeyStart(em.kind);
                    byte[] end = KeyUtil.newEntityRangeKeyEnd(em.kind);
                    
                    return reverse ? 
                            LsmdbDatastore.visitRangeDesc(stream, false, limit, visitor, param, 
                                start, 0, start.length, 
                                end, 0, end.length, false) : 
                            LsmdbDatastore.visitRangeAsc(stream, false, limit, visitor, param, 
                                start, 0, start.length, 
                                end, 0, end.length, false);
                }
                
                // With startKey the visit runs from that key toward one boundary: down to the
                // kind's range start when reversed, up to its range end otherwise, so only that
                // boundary key is built.
                KeyUtil.validateSameKind(startKey, em);
                
                if(reverse)
                {
                    byte[] start = KeyUtil.newEntityRangeKeyStart(em.kind);
                    
                    return LsmdbDatastore.visitRangeWithIndexKeyDesc(stream, false, limit, startKey, visitor, param, 
                            start, 0, start.length, false);
                }
                
                byte[] end = KeyUtil.newEntityRangeKeyEnd(em.kind);
                
                return LsmdbDatastore.visitRangeWithIndexKeyAsc(stream, false, limit, startKey, visitor, param, 
                        end, 0, end.length, false);
            }
            
            case LINKED_CHILD:
            {
                // A linked child is listed only under a parent, so parentKey is required and must
                // match the parent metadata's kind.
                if(parentKey==null)
                    throw DSRuntimeExceptions.parentNull(null);
                
                KeyUtil.validateSameKind(parentKey, em.parent);
                
                // Without startKey the range is bounded by the link range keys built from the kind
                // and parentKey.
                if(startKey==null)
                {
                    byte[] start = KeyUtil.newLinkRangeKeyStart(em.kind, parentKey);
                    byte[] end = KeyUtil.newLinkRangeKeyEnd(em.kind, parentKey);
                    
                    return reverse ? 
                            LsmdbDatastore.visitRangeDesc(stream, false, limit, visitor, param, 
                                start, 0, start.length, 
                                end, 0, end.length, false) : 
                            LsmdbDatastore.visitRangeAsc(stream, false, limit, visitor, param, 
                                start, 0, start.length, 
                                end, 0, end.length, false);
                }
                
                // startKey is checked as this entity's kind before newLinkIndexKey turns it into
                // the position inside the parent's link range.
                KeyUtil.validateSameKind(startKey, em);
                
                // startKey applies to the index key
                byte[] index = KeyUtil.newLinkIndexKey(em.kind, parentKey, startKey);
                
                if(reverse)
                {
                    byte[] start = KeyUtil.newLinkRangeKeyStart(em.kind, parentKey);
                    
                    // reverse from index to start
                    return LsmdbDatastore.visitRangeWithIndexKeyDesc(stream, false, limit, index, visitor, param, 
                            start, 0, start.length, false);
                }
                
                byte[] end = KeyUtil.newLinkRangeKeyEnd(em.kind, parentKey);
                
                // ascend from index to end
                return LsmdbDatastore.visitRangeWithIndexKeyAsc(stream, false, limit, index, visitor, param, 
                        end, 0, end.length, false);
            }
            
            // Other entity types have no range to visit here.
            default:
                throw DSRuntimeExceptions.invalidArg("Visit operation not applicable " +
                        "for type: " + em.type);
        }
    }
    
    /**
     * Returns the number of entities visited.  Uses the start and end key as range boundaries.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <V> int visitRange(boolean keysOnly, 
            int limit, boolean reverse, byte[] startKey, 
            Visitor<V> visitor, V param, 
            byte[] start, int startOffset, int startLen, 
            byte[] end, int endOffset, int endLen)
    {
        // Without startKey the caller's raw span from start to end is visited directly, with
        // keysOnly passed through.
        if(startKey==null)
        {
            return reverse ? 
                    LsmdbDatastore.visitRangeDesc(stream, false, limit, visitor, param, 
                        start, startOffset, startLen, 
                        end, endOffset, endLen, keysOnly) : 
                    LsmdbDatastore.visitRangeAsc(stream, false, limit, visitor, param, 
                        start, startOffset, startLen, 
                        end, endOffset, endLen, keysOnly);
        }
        
        // startKey must satisfy start <= startKey < end; a startKey equal to start passes, while
        // one equal to end fails the second check with the same message.
        if(ValueUtil.compare(startKey, 0, startKey.length, 
                start, startOffset, startLen) < 0)
            throw DSRuntimeExceptions.invalidArg("rawStartKey not in range.");

        if(ValueUtil.compare(startKey, 0, startKey.length, 
                end, endOffset, endLen) >= 0)
            throw DSRuntimeExceptions.invalidArg("rawStartKey not in range.");
        
        // Descending from startKey stops at start and ascending stops at end, so each direction
        // receives only its far boundary.
        if(reverse)
        {    
            return LsmdbDatastore.visitRangeWithIndexKeyDesc(stream, false, limit, startKey, visitor, param, 
                    start, startOffset, startLen, keysOnly);
        }
        
        return LsmdbDatastore.visitRangeWithIndexKeyAsc(stream, false, limit, startKey, visitor, param, 
                end, endOffset, endLen, keysOnly);
    }
}
