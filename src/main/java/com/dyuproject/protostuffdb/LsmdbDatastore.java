/*
 * Implements Datastore over a native engine reached through LsmdbJniUtil. Each chain call runs its
 * Op against a new Chain, which records key/value pairs in a list instead of writing. Only when
 * the op returns true is the whole list handed to LsmdbJniUtil.write, so a failed compare-and-set
 * writes nothing. Inserts, deletes and updates write the entity under its stored key along with
 * its affected index entries; updates also re-encode the value field by field. Range visits copy
 * the requested slices and pass the direction and bound inclusiveness to the native visit.
 */
package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.JniStream;
import com.dyuproject.protostuff.KeyBuilder;
import com.dyuproject.protostuff.WireFormat;
import com.dyuproject.protostuff.ds.CAS;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The datastore on the storage engine. Index entries are stored under keys of their own (see
 * KeyBuilder) with an empty value.
 */
public final class LsmdbDatastore extends Datastore
{
    /**
     * The value of every live index entry; a null value in a batch marks a delete instead.
     */
    static final byte[] EMPTY = new byte[0];

    final LsmdbJniUtil.Db db;

    public LsmdbDatastore(File dir) throws IOException
    {
        db = LsmdbJniUtil.open(dir);
    }

    /**
     * The JniStream ties the context to this db; the visits read through stream.db.
     */
    public WriteContext newWriteContext()
    {
        return new WriteContext(new JniStream(db));
    }

    public void close() throws IOException
    {
        LsmdbJniUtil.close(db);
    }

    public <P> boolean chain(Op<P> op, P param, WriteContext context)
    {
        final Chain chain = new Chain(context);
        // On false, nothing recorded in the chain reaches the store.
        if (!op.handle(chain, null, null, 0, 0, param))
            return false;
        LsmdbJniUtil.write(db, chain.batch);
        return true;
    }

    public VisitorSession session(WriteContext context)
    {
        return new LsmdbVisitorSession(context);
    }

    public void backup(String name) throws IOException
    {
        LsmdbJniUtil.backup(db, name);
    }

    /**
     * Ascending from the slice of start (inclusive) to the slice of end (exclusive); the slices
     * are copied because the native visit takes whole arrays.
     */
    static <V> int visitRangeAsc(JniStream stream, boolean b, int limit, Visitor<V> visitor,
            V param, byte[] start, int so, int sl, byte[] end, int eo, int el, boolean keysOnly)
    {
        return LsmdbJniUtil.visit(stream.db, false, Arrays.copyOfRange(start, so, so + sl), true,
                Arrays.copyOfRange(end, eo, eo + el), false, limit, keysOnly, visitor, param);
    }

    /**
     * Descending: the native call starts at end (exclusive) and stops at start (inclusive),
     * covering the same keys as the ascending visit in reverse order.
     */
    static <V> int visitRangeDesc(JniStream stream, boolean b, int limit, Visitor<V> visitor,
            V param, byte[] start, int so, int sl, byte[] end, int eo, int el, boolean keysOnly)
    {
        return LsmdbJniUtil.visit(stream.db, true, Arrays.copyOfRange(end, eo, eo + el), false,
                Arrays.copyOfRange(start, so, so + sl), true, limit, keysOnly, visitor, param);
    }

    /**
     * From after startKey up to end (exclusive).
     */
    static <V> int visitRangeWithIndexKeyAsc(JniStream stream, boolean b, int limit,
            byte[] startKey, Visitor<V> visitor, V param, byte[] end, int eo, int el,
            boolean keysOnly)
    {
        return LsmdbJniUtil.visit(stream.db, false, startKey, false,
                Arrays.copyOfRange(end, eo, eo + el), false, limit, keysOnly, visitor, param);
    }

    /**
     * From before startKey down to start (inclusive).
     */
    static <V> int visitRangeWithIndexKeyDesc(JniStream stream, boolean b, int limit,
            byte[] startKey, Visitor<V> visitor, V param, byte[] start, int so, int sl,
            boolean keysOnly)
    {
        return LsmdbJniUtil.visit(stream.db, true, startKey, false,
                Arrays.copyOfRange(start, so, so + sl), true, limit, keysOnly, visitor, param);
    }

    /**
     * The key of the index entry at position i of the entity's indexes, from its stored value.
     */
    static byte[] indexKey(EntityMetadata<?> em, int i, int[] fields, byte[] value, byte[] key)
    {
        // Layout: the index prefix from begin, each indexed field in order, then the entity key,
        // so two entities with equal field values still get distinct entries.
        final KeyBuilder kb = new KeyBuilder().begin(em.index.ids[i], em);
        for (int f : em.index.fields[i])
        {
            // fields holds three ints per field number: wire type, offset and length. An offset of
            // -1 means the field is absent, which produces a zero number or empty bytes, so an
            // entity without the field still gets an entry.
            final int offset = fields[3 * f + 1], len = offset == -1 ? 0 : fields[3 * f + 2];
            // Little-endian, as protobuf stores fixed32 and fixed64 values.
            final ByteBuffer bb = ByteBuffer.wrap(value, Math.max(offset, 0), len)
                    .order(ByteOrder.LITTLE_ENDIAN);
            final WireFormat.FieldType type = em.getFieldType(f);
            // Fixed numbers are added as ints or longs and a bool as its single byte; every other
            // type is added as its raw bytes.
            if (type == WireFormat.FieldType.FIXED32)
                kb.addInt(len == 0 ? 0 : bb.getInt());
            else if (type == WireFormat.FieldType.FIXED64)
                kb.addLong(len == 0 ? 0 : bb.getLong());
            else if (type == WireFormat.FieldType.BOOL)
                kb.addByte(len == 0 ? 0 : value[offset]);
            else
                kb.add(value, Math.max(offset, 0), len);
            // Strings are followed by a 0 byte, matching Kb.byS on a byte slice.
            if (type == WireFormat.FieldType.STRING)
                kb.addByte(0);
        }
        // The plain entity key, not the stored key of a linked child, ends every index entry.
        return kb.add(key, 0, key.length).copy();
    }

    /**
     * Protobuf base-128 varint: low 7 bits first, with the high bit set on every byte but the
     * last, e.g. 300 writes 0xAC 0x02.
     */
    static void putVarint(ByteBuffer bb, int value)
    {
        for (; value >= 0x80; value >>>= 7)
            bb.put((byte)(value & 0x7F | 0x80));
        bb.put((byte)value);
    }

    /**
     * Protobuf wire types: 5 for fixed32, 1 for fixed64, 0 for bool as a varint, and 2
     * (length-delimited) for everything else.
     */
    static int wireType(CAS.Op op)
    {
        return op instanceof CAS.Fixed32Op ? 5 : op instanceof CAS.Fixed64Op ? 1
                : op instanceof CAS.BoolOp ? 0 : 2;
    }

    /**
     * Collects the writes of one batch: pairs of key and value (null to delete).
     */
    final class Chain extends OpChain
    {
        /**
         * Alternates key and value in write order; a null value means delete.
         */
        final ArrayList<byte[]> batch = new ArrayList<byte[]>();

        Chain(WriteContext context)
        {
            super(null, context, null);
        }

        protected VisitorSession newVisitorSession()
        {
            return new LsmdbVisitorSession(context);
        }

        void put(byte[] key, byte[] value)
        {
            batch.add(key);
            batch.add(value);
        }

        /**
         * An entity without secondary indexes writes no index entries; indexValue is EMPTY to add
         * entries and null to remove them.
         */
        void putIndexes(EntityMetadata<?> em, byte[] value, byte[] key, byte[] indexValue)
        {
            if (!em.indexOnFields)
                return;
            final int[] fields = ValueUtil.fields(value, 0, value.length);
            for (int i = 0; i < em.index.ids.length; i++)
                put(indexKey(em, i, fields, value, key), indexValue);
        }

        /**
         * Only a linked child given a parent is stored under the parent key plus its own;
         * everything else is stored under its own key.
         */
        static byte[] storedKey(byte[] key, EntityMetadata<?> em, byte[] parentKey)
        {
            return em.type == EntityType.LINKED_CHILD && parentKey != null
                    ? KeyUtil.newOneToManyKey(key, parentKey) : key;
        }

        protected <T, P> boolean insert(byte[] key, EntityMetadata<T> em, byte[] parentKey,
                SerAndIndexCollectOutput output, byte[] entityValue, int eo, int es,
                Op<P> nextOp, P param)
        {
            // Copies the serialized slice so that the batch does not hold the caller's buffer.
            final byte[] value = Arrays.copyOfRange(entityValue, eo, eo + es);
            put(storedKey(key, em, parentKey), value);
            putIndexes(em, value, key, EMPTY);
            // A following op sees the new key and value, and a false from it aborts the whole
            // batch.
            return nextOp == null || nextOp.handle(this, key, value, 0, value.length, param);
        }

        protected <T, P> boolean doDeleteWithValue(byte[] value, byte[] key,
                EntityMetadata<T> em, byte[] parentKey, Op<P> nextOp, P param)
        {
            // The old value is needed here to recompute, and so delete, every index entry the
            // entity had.
            put(storedKey(key, em, parentKey), null);
            putIndexes(em, value, key, null);
            return nextOp == null || nextOp.handle(this, key, value, 0, value.length, param);
        }

        /**
         * Compare-and-set: each op's expected bytes must equal the field's current bytes, or the
         * method returns false before anything is recorded.
         */
        protected <T, P> boolean doUpdate(byte[] value, byte[] key, EntityMetadata<T> em,
                CAS cas, CAS.Listener listener, byte[] parentKey, Op<P> nextOp, P param)
        {
            // Splits the old value into per-field payloads and wire types for field numbers 1 to
            // 63; the new value is rebuilt only from these slots.
            final int[] fields = ValueUtil.fields(value, 0, value.length);
            final byte[][] payloads = new byte[64][];
            final int[] wireTypes = new int[64];
            for (int f = 1; f < 64; f++)
            {
                final int offset = fields[3 * f + 1];
                wireTypes[f] = fields[3 * f];
                if (offset != -1)
                    payloads[f] = Arrays.copyOfRange(value, offset, offset + fields[3 * f + 2]);
            }
            final CAS.Query query = new CAS.Query();
            final boolean[] changed = new boolean[64];
            for (CAS.Op op : cas.ops())
            {
                if (op.noop)
                    continue;
                final int f = op.field;
                // Field numbers outside 1-63, the key field and fields the metadata does not mark
                // mutable throw instead of returning false.
                if (f <= 0 || f >= 64 || f == em.keyFieldNumber || !em.isMutable(f))
                    throw DSRuntimeExceptions.invalidArg("Field not mutable: "
                            + em.pipeSchema.wrappedSchema.getFieldName(f));
                // An absent field compares as empty for length-delimited ops and as zero bytes of
                // the expected length for fixed and bool ops, so an all-zero expectation matches
                // an unset field.
                final byte[] current = payloads[f] != null ? payloads[f]
                        : new byte[wireType(op) == 2 ? 0 : op.cBytes().length];
                if (!Arrays.equals(current, op.cBytes()))
                    return false;
                // A string that fails the entity's isValid check makes the update return false
                // rather than throw.
                if (op instanceof CAS.StringOp
                        && !em.isValid(f, ((CAS.StringOp)op).getS()))
                    return false;
                payloads[f] = op.sBytes();
                wireTypes[f] = wireType(op);
                changed[f] = true;
                // The query passed to the listener names every changed field; rev and updateTs
                // also carry their new values.
                query.add(f, null);
            }
            final int rev = em.revFieldNumber, updateTs = em.updateTsFieldNumber;
            if (rev != 0)
            {
                // rev counts updates: an unset rev reads as 0 and becomes 1, and a stored 4
                // becomes 5.
                final int old = payloads[rev] == null ? 0 : ValueUtil.readFixed32(payloads[rev], 0);
                final CAS.Fixed32Op op = new CAS.Fixed32Op(rev, old, old + 1);
                payloads[rev] = op.sBytes();
                wireTypes[rev] = 5;
                changed[rev] = true;
                query.add(rev, op);
            }
            if (updateTs != 0)
            {
                // Set to the wall-clock milliseconds of this update, whatever the entity held
                // before.
                final CAS.Fixed64Op op = new CAS.Fixed64Op(updateTs, 0,
                        System.currentTimeMillis());
                payloads[updateTs] = op.sBytes();
                wireTypes[updateTs] = 1;
                changed[updateTs] = true;
                query.add(updateTs, op);
            }
            // Sized as the old value plus 16 bytes for each of 64 field slots; new payloads that
            // exceed it throw BufferOverflowException.
            final ByteBuffer bb = ByteBuffer.allocate(value.length + 64 * 16);
            for (int f = 1; f < 64; f++)
            {
                if (payloads[f] == null)
                    continue;
                // The tag is the field number shifted left by 3, OR the wire type, e.g. a string
                // in field 2 gives 0x12; length-delimited payloads get a varint length first.
                putVarint(bb, f << 3 | wireTypes[f]);
                if (wireTypes[f] == 2)
                    putVarint(bb, payloads[f].length);
                bb.put(payloads[f]);
            }
            final byte[] newValue = Arrays.copyOf(bb.array(), bb.position());
            // Only indexes with at least one changed field, including rev or updateTs, are
            // rewritten: the old entry, computed from the old offsets, is deleted and the new
            // entry added.
            if (em.indexOnFields)
            {
                final int[] newFields = ValueUtil.fields(newValue, 0, newValue.length);
                for (int i = 0; i < em.index.ids.length; i++)
                {
                    boolean moved = false;
                    for (int f : em.index.fields[i])
                        moved |= changed[f];
                    if (!moved)
                        continue;
                    put(indexKey(em, i, fields, value, key), null);
                    put(indexKey(em, i, newFields, newValue, key), EMPTY);
                }
            }
            put(storedKey(key, em, parentKey), newValue);
            // The listener runs while the chain is still being built, before LsmdbJniUtil.write is
            // called.
            if (listener != null)
                listener.onApply(key, newValue, cas, query);
            // A following op sees the re-encoded value, not the old one.
            return nextOp == null || nextOp.handle(this, key, newValue, 0, newValue.length, param);
        }
    }
}
