/*
 * Defines a storage entity that links one bookmark entry key to three integer tag ids, along with
 * its protostuff serialization, a pipe schema that copies the wire form field by field, and entity
 * metadata declaring one secondary index over tag1, tag2, tag3 and entry key. Values come in
 * through the four-argument constructor or mergeFrom, are checked by isInitialized and written by
 * writeTo. The key and timestamp are set apart from the payload through provide, setKey and setTs.
 * The CAS support works in two steps: override registers no-op ops for ts and the tag ids, and
 * mergeFrom(CAS) copies applied tag values back onto the instance. PList carries many of these
 * entities as repeated field 1.
 */
package bookmarks.user;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.KeyBuilder;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcValidation;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.dyuproject.protostuff.WireFormat;
import com.dyuproject.protostuff.ds.CAS;
import com.dyuproject.protostuff.ds.MultiCAS;
import com.dyuproject.protostuff.ds.prk.b4.KbP444;
import com.dyuproject.protostuffdb.Entity;
import com.dyuproject.protostuffdb.EntityMetadata;
import com.dyuproject.protostuffdb.EntityType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Index entity keyed by tag1, tag2 and tag3 ids plus the entry key.
 */
public final class TagIndex3 implements Message<TagIndex3>, Entity<TagIndex3>
{
    
    
    public static final int KIND = 23;
    
    public static final int LAST_FN = 6;
    
    /**
     * Field numbers 1 to 6 are the wire tags shared by SCHEMA, PIPE_SCHEMA, transferField and EM,
     * so renumbering one means changing every switch that uses it; LAST_FN equals the highest of
     * them.
     */
    public static final int FN_KEY = 1;
    public static final int FN_TS = 2;
    
    public static final int FN_ENTRY_KEY = 3;
    public static final int FN_TAG1_ID = 4;
    public static final int FN_TAG2_ID = 5;
    public static final int FN_TAG3_ID = 6;
    
    public static final int VO_TAG3_ID = 4;
    public static final int VO_TAG2_ID = 9;
    public static final int VO_TAG1_ID = 14;
    public static final int VO_ENTRY_KEY = 24;
    
    public static final int IDX_TAG1_ID__TAG2_ID__TAG3_ID__ENTRY_KEY = 225;
    
    /**
     * Each no-op is bound to its own field number, so a MultiCAS built by override carries one op
     * per field for ts, tag1, tag2 and tag3.
     */
    public static final CAS.Fixed64Op NOOP_TS = CAS.Fixed64Op.asNoop(FN_TS);
    public static final CAS.Fixed32Op NOOP_TAG1_ID = CAS.Fixed32Op.asNoop(FN_TAG1_ID);
    public static final CAS.Fixed32Op NOOP_TAG2_ID = CAS.Fixed32Op.asNoop(FN_TAG2_ID);
    public static final CAS.Fixed32Op NOOP_TAG3_ID = CAS.Fixed32Op.asNoop(FN_TAG3_ID);
    
    /** Adds no-op ops for the ts and tag id fields. */
    public static MultiCAS override(MultiCAS mc)
    {
        // addOp returns the MultiCAS, which lets the four calls chain; entryKey gets no op here,
        // which matches EM.isMutable reporting it as the only immutable field.
        return mc.addOp(NOOP_TS)
                .addOp(NOOP_TAG1_ID)
                .addOp(NOOP_TAG2_ID)
                .addOp(NOOP_TAG3_ID);
    }

    
    static final String ENTRY_KEY_REQUIRED_ERR_MESSAGE = "Entry Key is required.";
    static final String ENTRY_KEY_KEY_ERR_MESSAGE = "Entry Key is invalid.";
    static final String TAG1_ID_REQUIRED_ERR_MESSAGE = "Tag1 Id is required.";
    static final String TAG2_ID_REQUIRED_ERR_MESSAGE = "Tag2 Id is required.";
    static final String TAG3_ID_REQUIRED_ERR_MESSAGE = "Tag3 Id is required.";
    
    /**
     * key is field 1 and is the field EM is told holds the entity key; the tag ids are boxed so
     * null can mean unset, which writeTo rejects with an exception.
     */
    public byte[] key;
    public long ts;
    public byte[] entryKey;
    public Integer tag1Id;
    public Integer tag2Id;
    public Integer tag3Id;


    public TagIndex3()
    {
        
    }
    
    /**
     * Leaves key and ts unset; they are normally filled later through provide or the setters.
     */
    public TagIndex3(byte[] entryKey, Integer tag1Id, Integer tag2Id, Integer tag3Id)
    {
        this.entryKey = entryKey;
        this.tag1Id = tag1Id;
        this.tag2Id = tag2Id;
        this.tag3Id = tag3Id;
    }
    
    public TagIndex3 provide(long ts)
    {
        // Clearing key means an instance reused for a second write does not carry the key of the
        // first; the method returns this so it can be chained.
        this.key = null;
        this.ts = ts;
        return this;
    }
    
    public byte[] getKey()
    {
        return key;
    }

    public void setKey(byte[] key)
    {
        this.key = key;
    }

    public long getTs()
    {
        return ts;
    }

    public void setTs(long ts)
    {
        this.ts = ts;
    }

    public EntityMetadata<TagIndex3> em()
    {
        return EM;
    }

    public Schema<TagIndex3> cachedSchema()
    {
        return SCHEMA;
    }
    
    static final Schema<TagIndex3> SCHEMA = new Schema<TagIndex3>()
    {
        // schema methods

        public TagIndex3 newMessage()
        {
            return new TagIndex3();
        }

        public Class<TagIndex3> typeClass()
        {
            return TagIndex3.class;
        }

        public String messageName()
        {
            return TagIndex3.class.getSimpleName();
        }

        public String messageFullName()
        {
            return TagIndex3.class.getName();
        }

        public boolean isInitialized(TagIndex3 message)
        {
            // verifyKey only runs when the not-null check passes, and it checks the bytes against
            // BookmarkEntry.KIND, so entryKey must be a key of that kind, not of this entity.
            if(RpcValidation.verifyNotNull(ENTRY_KEY_REQUIRED_ERR_MESSAGE, message.entryKey))
                RpcValidation.verifyKey(ENTRY_KEY_KEY_ERR_MESSAGE, message.entryKey, BookmarkEntry.KIND);
            RpcValidation.verifyNotNull(TAG1_ID_REQUIRED_ERR_MESSAGE, message.tag1Id);
            RpcValidation.verifyNotNull(TAG2_ID_REQUIRED_ERR_MESSAGE, message.tag2Id);
            RpcValidation.verifyNotNull(TAG3_ID_REQUIRED_ERR_MESSAGE, message.tag3Id);
            // The method itself returns true whatever the checks found, so any rejection has to
            // come from the RpcValidation calls above.
            return true;
        }

        public void mergeFrom(Input input, TagIndex3 message) throws IOException
        {
            // Reading stops when readFieldNumber returns 0, the end-of-message marker; a field
            // seen twice overwrites the earlier value, and unknown numbers are passed to
            // handleUnknownField.
            for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case FN_KEY:
                        message.key = input.readByteArray();
                        break;
                    case FN_TS:
                        message.ts = input.readFixed64();
                        break;
                    case FN_ENTRY_KEY:
                        message.entryKey = input.readByteArray();
                        break;
                    case FN_TAG1_ID:
                        // readFixed32 yields an int that is autoboxed into the Integer field, so a
                        // decoded tag id is never null.
                        message.tag1Id = input.readFixed32();
                        break;
                    case FN_TAG2_ID:
                        message.tag2Id = input.readFixed32();
                        break;
                    case FN_TAG3_ID:
                        message.tag3Id = input.readFixed32();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, TagIndex3 message) throws IOException
        {
            // key and ts are optional: a null key or a ts of 0 is skipped, and a missing ts reads
            // back as 0 anyway.
            if(message.key != null)
                output.writeByteArray(FN_KEY, message.key, false);
            if(message.ts != 0)
                output.writeFixed64(FN_TS, message.ts, false);
            
            // Required fields are checked one at a time while writing, so with tag2Id null the
            // output already holds key, ts, entryKey and tag1Id when the exception is thrown.
            if(message.entryKey == null)
                throw new UninitializedMessageException("entryKey", message);
            output.writeByteArray(FN_ENTRY_KEY, message.entryKey, false);
            if(message.tag1Id == null)
                throw new UninitializedMessageException("tag1Id", message);
            output.writeFixed32(FN_TAG1_ID, message.tag1Id, false);
            if(message.tag2Id == null)
                throw new UninitializedMessageException("tag2Id", message);
            output.writeFixed32(FN_TAG2_ID, message.tag2Id, false);
            if(message.tag3Id == null)
                throw new UninitializedMessageException("tag3Id", message);
            output.writeFixed32(FN_TAG3_ID, message.tag3Id, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY:
                    return "key";
                case FN_TS:
                    return "ts";
                case FN_ENTRY_KEY:
                    return "entryKey";
                case FN_TAG1_ID:
                    return "tag1Id";
                case FN_TAG2_ID:
                    return "tag2Id";
                case FN_TAG3_ID:
                    return "tag3Id";
                default:
                    return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Unknown names map to 0, which no field uses, so callers can test the result against
            // 0.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }

        // The instance initializer fills the map once, when the single anonymous SCHEMA object is
        // constructed.
        final HashMap<String,Integer> fieldMap = new HashMap<>();
        {
            fieldMap.put("key", FN_KEY);
            fieldMap.put("ts", FN_TS);
            fieldMap.put("entryKey", FN_ENTRY_KEY);
            fieldMap.put("tag1Id", FN_TAG1_ID);
            fieldMap.put("tag2Id", FN_TAG2_ID);
            fieldMap.put("tag3Id", FN_TAG3_ID);
        }
    };
    
    /**
     * Handles one field the same way as a case in PIPE_SCHEMA.transfer: byte fields are copied as
     * raw ranges without decoding, while fixed-width fields are read and then rewritten under the
     * same number.
     */
    public static void transferField(int number, Pipe pipe, Input input, Output output, Schema<TagIndex3> wrappedSchema) throws IOException
    {
        switch(number)
        {
            case FN_KEY:
                input.transferByteRangeTo(output, false, number, false);
                break;
            case FN_TS:
                output.writeFixed64(number, input.readFixed64(), false);
                break;
            case FN_ENTRY_KEY:
                input.transferByteRangeTo(output, false, number, false);
                break;
            case FN_TAG1_ID:
                output.writeFixed32(number, input.readFixed32(), false);
                break;
            case FN_TAG2_ID:
                output.writeFixed32(number, input.readFixed32(), false);
                break;
            case FN_TAG3_ID:
                output.writeFixed32(number, input.readFixed32(), false);
                break;
            default:
                input.handleUnknownField(number, wrappedSchema);
                
        }
    }
    
    static final Pipe.Schema<TagIndex3> PIPE_SCHEMA = new Pipe.Schema<TagIndex3>(SCHEMA)
    {
        protected void transfer(Pipe pipe, Input input, Output output) throws IOException
        {
            // Copies field by field until the 0 end marker; unlike mergeFrom, no TagIndex3
            // instance is built along the way.
            for(int number = input.readFieldNumber(wrappedSchema);; number = input.readFieldNumber(wrappedSchema))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case FN_KEY:
                        input.transferByteRangeTo(output, false, number, false);
                        break;
                    case FN_TS:
                        output.writeFixed64(number, input.readFixed64(), false);
                        break;
                    case FN_ENTRY_KEY:
                        input.transferByteRangeTo(output, false, number, false);
                        break;
                    case FN_TAG1_ID:
                        output.writeFixed32(number, input.readFixed32(), false);
                        break;
                    case FN_TAG2_ID:
                        output.writeFixed32(number, input.readFixed32(), false);
                        break;
                    case FN_TAG3_ID:
                        output.writeFixed32(number, input.readFixed32(), false);
                        break;
                    default:
                        input.handleUnknownField(number, wrappedSchema);
                }
            }
        }
    };
    
    public static Schema<TagIndex3> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<TagIndex3> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
    
    public void mergeFrom(CAS cas, CAS.Query query)
    {
        // Only the first getAppliedFieldCount entries of the array are read; the count, not the
        // array length, bounds the loop.
        int[] appliedFields = query.getAppliedFields();
        for(int i = 0, len = query.getAppliedFieldCount(); i < len; i++)
        {
            // Only tag fields are copied back; an applied ts op or any other field number falls to
            // default and leaves this instance unchanged.
            switch(appliedFields[i])
            {
                case FN_TAG1_ID:
                    tag1Id = ((CAS.Fixed32Op)query.rawOp(FN_TAG1_ID, cas)).getSV();
                    break;
                case FN_TAG2_ID:
                    tag2Id = ((CAS.Fixed32Op)query.rawOp(FN_TAG2_ID, cas)).getSV();
                    break;
                case FN_TAG3_ID:
                    tag3Id = ((CAS.Fixed32Op)query.rawOp(FN_TAG3_ID, cas)).getSV();
                    break;
                default:
            }
        }
    }
    
    
    /**
     * EM is handed the pipe schema, KIND and FN_KEY as the key field; em() returns this same
     * object for every instance.
     */
    public static final EntityMetadata<TagIndex3> EM = new EntityMetadata<TagIndex3>(PIPE_SCHEMA,
            KIND, FN_KEY, EntityType.DEFAULT, null, 0, 0, null)
    {
        public EntityMetadata.Index newIndex()
        {
            // The index lists tag1, tag2, tag3 and entryKey in that order, and uses the same index
            // id and argument order as the $$TAG1_ID__TAG2_ID__TAG3_ID__ENTRY_KEY builder, so the
            // two must change together.
            return EntityMetadata.Index.newBuilder(this)
              .add(IDX_TAG1_ID__TAG2_ID__TAG3_ID__ENTRY_KEY,-FN_TAG1_ID,-FN_TAG2_ID,-FN_TAG3_ID,-FN_ENTRY_KEY,128,0).build();
        }
        
        public boolean isMutable(int field)
        {
            // Every field except entryKey is reported as mutable, including key and ts.
            return field != FN_ENTRY_KEY;
        }
        
        public WireFormat.FieldType getFieldType(int field)
        {
            // Only the four payload fields have a declared type; key, ts and unknown numbers
            // return null.
            switch(field)
            {
                case FN_ENTRY_KEY: return WireFormat.FieldType.BYTES;
                case FN_TAG1_ID: return WireFormat.FieldType.FIXED32;
                case FN_TAG2_ID: return WireFormat.FieldType.FIXED32;
                case FN_TAG3_ID: return WireFormat.FieldType.FIXED32;
                default: return null;
            }
        }
    };
    
    public static KeyBuilder $$TAG1_ID__TAG2_ID__TAG3_ID__ENTRY_KEY(KeyBuilder kb, int tag1Id, int tag2Id, int tag3Id, byte[] entryKey, int entryKeyOffset)
    {
        // Builds a key for the one declared index by delegating to KbP444 with the index id and
        // EM; entryKeyOffset is passed through, so entryKey can sit inside a larger array.
        return KbP444.byP444K(IDX_TAG1_ID__TAG2_ID__TAG3_ID__ENTRY_KEY, tag1Id, tag2Id, tag3Id, entryKey, entryKeyOffset, EM, kb);
    }
    
    /**
     * Wrapper for a list of TagIndex3 entities.
     */
    public static final class PList implements Message<PList>
    {
        /** Field number constant. */
        public static final int FN_P = 1;
        
        /**
         * Null until the first addP or the first decoded element, so an empty list and a missing
         * list both write nothing.
         */
        public List<TagIndex3> p;

        public void addP(TagIndex3 p)
        {
            // The list is created lazily on the first add; a null element is accepted here but
            // skipped by writeTo.
            if(this.p == null)
                this.p = new ArrayList<>();
            
            this.p.add(p);
        }
        
        public Schema<PList> cachedSchema()
        {
            return SCHEMA;
        }
        
        static final Schema<PList> SCHEMA = new Schema<PList>()
        {
            // schema methods

            public PList newMessage()
            {
                return new PList();
            }

            public Class<PList> typeClass()
            {
                return PList.class;
            }

            public String messageName()
            {
                return PList.class.getSimpleName();
            }

            public String messageFullName()
            {
                return PList.class.getName();
            }

            public boolean isInitialized(PList message)
            {
                // PList performs no checks of its own and accepts any list, empty or null.
                return true;
            }

            public void mergeFrom(Input input, PList message) throws IOException
            {
                for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        case FN_P:
                            // Each occurrence of field 1 appends one element; mergeObject is given
                            // null so the schema creates a fresh TagIndex3 for it.
                            if(message.p == null)
                                message.p = new ArrayList<>();
                            message.p.add(input.mergeObject(null, TagIndex3.getSchema()));
                            break;
                        default:
                            input.handleUnknownField(number, this);
                    }
                }
            }


            public void writeTo(Output output, PList message) throws IOException
            {
                if(message.p != null)
                {
                     // Null elements are skipped, so a list of [a, null, b] writes two objects and
                     // reads back as a list of two.
                     for(TagIndex3 p : message.p)
                     {
                         if(p != null)
                             output.writeObject(FN_P, p, TagIndex3.getSchema(), true);
                     }
                }
            }

            public String getFieldName(int number)
            {
                switch(number)
                {
                    case FN_P:
                        return "p";
                    default:
                        return null;
                }
            }

            public int getFieldNumber(String name)
            {
                // Only the exact name "p" maps to FN_P; every other name gives 0.
                return 1 == name.length() 
                        && 'p' == name.charAt(0) ? FN_P : 0;
            }
        };
        
        public static void transferField(int number, Pipe pipe, Input input, Output output, Schema<PList> wrappedSchema) throws IOException
        {
            switch(number)
            {
                case FN_P:
                    // A nested element is piped through TagIndex3's pipe schema, so each inner
                    // message is copied with the same field rules as a standalone TagIndex3.
                    output.writeObject(number, pipe, TagIndex3.getPipeSchema(), true);
                    break;
                default:
                    input.handleUnknownField(number, wrappedSchema);
                    
            }
        }
        
        static final Pipe.Schema<PList> PIPE_SCHEMA = new Pipe.Schema<PList>(SCHEMA)
        {
            protected void transfer(Pipe pipe, Input input, Output output) throws IOException
            {
                for(int number = input.readFieldNumber(wrappedSchema);; number = input.readFieldNumber(wrappedSchema))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        case FN_P:
                            // Same handling as transferField above, run in a loop that stops at
                            // the 0 end marker.
                            output.writeObject(number, pipe, TagIndex3.getPipeSchema(), true);
                            break;
                        default:
                            input.handleUnknownField(number, wrappedSchema);
                    }
                }
            }
        };
        
        public static Schema<PList> getSchema()
        {
            return SCHEMA;
        }

        public static Pipe.Schema<PList> getPipeSchema()
        {
            return PIPE_SCHEMA;
        }
    }
}
