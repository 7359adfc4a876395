package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.WireFormat;

import java.util.Arrays;

/**
 * What the datastore knows of an entity: its kind, key, rev and updateTs fields, its indexes and
 * which fields an update may change.
 */
public class EntityMetadata<T>
{
    public final Pipe.Schema<T> pipeSchema;
    public final int kind, keyFieldNumber, revFieldNumber, updateTsFieldNumber;
    public final EntityType type;
    public final EntityMetadata<?> parent, root;
    public final Index index;
    public final boolean indexOnFields;

    public EntityMetadata(Pipe.Schema<T> pipeSchema, int kind, int keyFieldNumber,
            EntityType type, EntityMetadata<?> parent, int revFieldNumber,
            int updateTsFieldNumber, Object options)
    {
        this.pipeSchema = pipeSchema;
        this.kind = kind;
        this.keyFieldNumber = keyFieldNumber;
        this.type = type;
        this.parent = parent;
        this.root = parent == null ? this : parent.root;
        this.revFieldNumber = revFieldNumber;
        this.updateTsFieldNumber = updateTsFieldNumber;
        this.index = newIndex();
        this.indexOnFields = index != null;
    }

    public Index newIndex()
    {
        return null;
    }

    public boolean isMutable(int field)
    {
        return false;
    }

    public WireFormat.FieldType getFieldType(int field)
    {
        return null;
    }

    public boolean isDateOrDatetime(int field)
    {
        return false;
    }

    /**
     * Checks a new string value of the field.
     */
    public boolean isValid(int field, String propertyValue)
    {
        return true;
    }

    /**
     * The secondary indexes: each an id and the fields it orders by.
     */
    public static final class Index
    {
        public final int[] ids;
        public final int[][] fields;

        Index(int[] ids, int[][] fields)
        {
            this.ids = ids;
            this.fields = fields;
        }

        public static Builder newBuilder(EntityMetadata<?> em)
        {
            return new Builder();
        }

        public static final class Builder
        {
            private int[] ids = new int[0];
            private int[][] fields = new int[0][];

            /**
             * The fields (negative or not) come first; the options from 128 on are not used here.
             */
            public Builder add(int indexId, int... args)
            {
                int n = 0;
                while (n < args.length && Math.abs(args[n]) < 128)
                    n++;
                final int[] f = new int[n];
                for (int i = 0; i < n; i++)
                    f[i] = Math.abs(args[i]);
                ids = Arrays.copyOf(ids, ids.length + 1);
                ids[ids.length - 1] = indexId;
                fields = Arrays.copyOf(fields, fields.length + 1);
                fields[fields.length - 1] = f;
                return this;
            }

            public Index build()
            {
                return new Index(ids, fields);
            }
        }
    }
}
