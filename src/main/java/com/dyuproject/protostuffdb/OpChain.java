package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.ds.CAS;

/**
 * Ops can be chained together.  Wraps VisitorSession.
 */
public abstract class OpChain
{
    
    /**
     * A null root lifts the entity-group check on insert, delete and update.
     */
    public final EntityMetadata<?> root;
    public final WriteContext context;
    
    private VisitorSession vs;

    public OpChain(EntityMetadata<?> root, WriteContext context, VisitorSession vs)
    {
        // Checked only when assertions are enabled.
        assert context!=null;
        
        this.root = root;
        this.context = context;
        this.vs = vs;
    }
    
    /**
     * Built on the first call and reused afterwards. The session passed to the constructor is used
     * if it is non-null.
     */
    public final VisitorSession vs()
    {
        final VisitorSession vs = this.vs;
        return vs!=null ? vs : (this.vs = newVisitorSession());
    }
    
    protected abstract VisitorSession newVisitorSession();

    /**
     * Validates that the given key is of the entity's kind before inserting.
     */
    public final <T,P> boolean insertWithKey(byte[] key, T entity, 
            EntityMetadata<T> em, byte[] parentKey, 
            Op<P> nextOp, P param)
    {
        // Kind check comes first, so the private insert never receives a key of another kind.
        KeyUtil.validateSameKind(key, em);
        
        return insert(key, entity, em, parentKey, nextOp, param);
    }
    
    /**
     * The key must be either null or the same kind as the entity (so that validation passes).
     */
    private final <T,P> boolean insert(byte[] key, T entity, 
            EntityMetadata<T> em, byte[] parentKey, 
            Op<P> nextOp, P param)
    {
        // When root is set, every entity written must belong to that root's group.
        if(root!=null && root != em.root)
        {
            // inserting an entity that is not part of the root entity group
            throw DSRuntimeExceptions.invalidArg("Operation not performed " +
                    "within entity group.");
        }

        switch(em.type)
        {
            case DEFAULT:
                if(parentKey!=null)
                    throw DSRuntimeExceptions.invalidArg("parentKey not null");
                break;
            
            case LINKED_CHILD:
                if(parentKey==null)
                    throw DSRuntimeExceptions.invalidArg("parentKey null");
                
                // The parent must be of em.parent's kind, not of the child's kind.
                KeyUtil.validateSameKind(parentKey, em.parent);
                break;
            
            default:
                throw DSRuntimeExceptions.invalidArg("Insert operation not applicable " +
                        "for type: " + em.type);
        }
        
        final int size, eo;
        // Both paths set context.entityOffset, so eo is read only after serialization.
        // serAndIndexCollectOutput is passed on either path.
        if(em.indexOnFields)
        {
            size = context.serAndIndexCollect(entity, em);
            eo = context.entityOffset;
        }
        else
        {
            size = context.ser(entity, em);
            eo = context.entityOffset;
        }
        
        return insert(key, em, parentKey, context.serAndIndexCollectOutput, 
                context.entityBuffer, eo, size, nextOp, param);
    }
    
    
    /**
     * The key must be either null or the same kind as the entity (so that validation passes).
     */
    protected abstract <T,P> boolean insert(byte[] key, 
            EntityMetadata<T> em, byte[] parentKey, 
            SerAndIndexCollectOutput output, 
            byte[] entityValue, int eo, int es, 
            Op<P> nextOp, P param);
    
    
    /**
     * Deletes the given entity by its key.
     */
    @SuppressWarnings("unchecked")
    public final <T,P> boolean deleteWithValue(byte[] value, byte[] key, 
            EntityMetadata<T> em, byte[] parentKey, 
            Op<P> nextOp, P param)
    {
        if(root!=null && root != em.root)
        {
            // deleting an entity that is not part of the root entity group
            throw DSRuntimeExceptions.invalidArg("Operation not performed " +
                    "within entity group.");
        }
        
        switch(em.type)
        {
            case DEFAULT:
                if(parentKey!=null)
                    throw DSRuntimeExceptions.invalidArg("parentKey not null.");
                
                // The key's kind is checked for both types before the subclass deletes.
                KeyUtil.validateSameKind(key, em);
                
                break;
                
            case LINKED_CHILD:
                if(parentKey==null)
                    throw DSRuntimeExceptions.invalidArg("parentKey null.");

                KeyUtil.validateSameKind(key, em);
                KeyUtil.validateSameKind(parentKey, em.parent);

                break;
                
            default:
                throw DSRuntimeExceptions.invalidArg("Delete operation not applicable " +
                        "for type: " + em.type);
        }
        
        return doDeleteWithValue(value, key, em, parentKey, nextOp, param);
    }

    /**
     * The key must be the same kind as the entity (so that validation passes).
     * 
     * Parent must be present when a {@link EntityMetadata#parent} is set.
     */
    protected abstract <T,P> boolean doDeleteWithValue(byte[] value, byte[] key, 
            EntityMetadata<T> em, byte[] parentKey, 
            Op<P> nextOp, P param);
    
    
    /**
     * Updates the value (and indices) for any fields that the {@link CAS} is applied to.
     * 
     * Requires the cas is non null and not empty.
     */
    public final <T,P> boolean updateWithValue(byte[] value, byte[] key, 
            EntityMetadata<T> em, CAS cas, byte[] parentKey, Op<P> nextOp, P param)
    {
        // Same as the full overload with no listener.
        return updateWithValue(value, key, em, cas, null, parentKey, nextOp, param);
    }
    
    /**
     * Updates the value (and indices) for any fields that the {@link CAS} is applied to.
     * 
     * Requires the cas is non null and not empty.
     */
    @SuppressWarnings("unchecked")
    public final <T,P> boolean updateWithValue(byte[] value, byte[] key, 
            EntityMetadata<T> em, CAS cas, CAS.Listener listener, byte[] parentKey, 
            Op<P> nextOp, P param)
    {
        if(root!=null && root != em.root)
        {
            // updating an entity that is not part of the root entity group
            throw DSRuntimeExceptions.invalidArg("Operation not performed " +
                    "within entity group.");
        }
        
        // An empty CAS is rejected before any work. A null cas fails here with a
        // NullPointerException.
        if(cas.isEmpty())
            throw DSRuntimeExceptions.invalidArg("CAS has no operations to perform");
        
        // Any ClassCastException from doUpdate becomes invalidArg naming the schema, including one
        // thrown for reasons other than a CAS mismatch.
        try
        {
            return doUpdate(value, key, em, cas, listener, parentKey, nextOp, param);
        }
        catch(ClassCastException e)
        {
            // not in sync with the schema ClassCastException
            throw DSRuntimeExceptions.invalidArg("CAS fields not in sync with the schema: " + 
                    em.pipeSchema.wrappedSchema.messageFullName());
        }
        
    }
    
    protected abstract <T,P> boolean doUpdate(byte[] value, byte[] key, 
            EntityMetadata<T> em, CAS cas, CAS.Listener listener, byte[] parentKey, 
            Op<P> nextOp, P param);

}
