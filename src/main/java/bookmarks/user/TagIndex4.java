/*
 * Defines a stored entity that links one bookmark entry key to four tag ids, with its own key and
 * a timestamp, plus the metadata needed to persist and index it. SCHEMA reads and writes all seven
 * fields. Validation requires the entry key, checked against BookmarkEntry.KIND, and all four tag
 * ids. PIPE_SCHEMA streams the same fields between an Input and an Output without building an
 * object. EM binds PIPE_SCHEMA to KIND and the key field, declares one index over the four tag ids
 * followed by the entry key, and treats the entry key as the only immutable field. override and
 * mergeFrom(CAS, Query) handle CAS operations on the tag ids, and the nested PList carries a
 * repeated list of these entities.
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
import com.dyuproject.protostuff.ds.prk.b4.KbP4444;
import com.dyuproject.protostuffdb.Entity;
import com.dyuproject.protostuffdb.EntityMetadata;
import com.dyuproject.protostuffdb.EntityType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tag index.
 */
public final class TagIndex4 
implements Message<TagIndex4>, Entity<TagIndex4>
{

    /**
     * KIND is the entity kind handed to EM; LAST_FN equals the highest field number, FN_TAG4_ID.
     */
    public static final int KIND = 24, LAST_FN = 7;

    public static final int FN_KEY = 1;
    public static final int FN_TS = 2;
    
    /**
     * The referenced entry key.
     */
    public static final int FN_ENTRY_KEY = 3;
    
    /**
     * The first tag id.
     */
    public static final int FN_TAG1_ID = 4;
    
    /**
     * The second tag id.
     */
    public static final int FN_TAG2_ID = 5;
    
    /**
     * The third tag id.
     */
    public static final int FN_TAG3_ID = 6;
    
    /**
     * The fourth tag id.
     */
    public static final int FN_TAG4_ID = 7;
    
    public static final int VO_TAG4_ID = 4;
    
    public static final int VO_TAG3_ID = 9;
    
    public static final int VO_TAG2_ID = 14;
    
    public static final int VO_TAG1_ID = 19;
    
    public static final int VO_ENTRY_KEY = 29;
    
    /**
     * Id of the single index declared in EM.newIndex and passed first to the key builder.
     */
    public static final int IDX_TAG1_ID__TAG2_ID__TAG3_ID__TAG4_ID__ENTRY_KEY = 225;

    /**
     * No-op CAS operations for ts and each tag id, added together by override; the tag ids use
     * Fixed32Op to match their fixed32 encoding, ts uses Fixed64Op.
     */
    public static final CAS.Fixed64Op NOOP_TS = CAS.Fixed64Op.asNoop(FN_TS);
    
    public static final CAS.Fixed32Op NOOP_TAG1_ID = CAS.Fixed32Op.asNoop(FN_TAG1_ID);
    
    public static final CAS.Fixed32Op NOOP_TAG2_ID = CAS.Fixed32Op.asNoop(FN_TAG2_ID);
    
    public static final CAS.Fixed32Op NOOP_TAG3_ID = CAS.Fixed32Op.asNoop(FN_TAG3_ID);
    
    public static final CAS.Fixed32Op NOOP_TAG4_ID = CAS.Fixed32Op.asNoop(FN_TAG4_ID);
    
    static final String ENTRY_KEY_REQUIRED_ERR_MESSAGE = "Entry Key is required.";

    static final String ENTRY_KEY_KEY_ERR_MESSAGE = "Entry Key is invalid.";

    static final String TAG1_ID_REQUIRED_ERR_MESSAGE = "Tag1 Id is required.";

    static final String TAG2_ID_REQUIRED_ERR_MESSAGE = "Tag2 Id is required.";

    static final String TAG3_ID_REQUIRED_ERR_MESSAGE = "Tag3 Id is required.";

    static final String TAG4_ID_REQUIRED_ERR_MESSAGE = "Tag4 Id is required.";

    /**
     * Entity key, registered as the key field in EM; optional on the wire, since writeTo skips it
     * when null.
     */
    public byte[] key;

    /**
     * Primitive, so 0 doubles as unset: writeTo omits ts when it is 0, and reading that message
     * back leaves the default 0, so the value still round-trips.
     */
    public long ts;

    /**
     * Required, and validated as a key of BookmarkEntry.KIND; EM.isMutable returns false only for
     * this field.
     */
    public byte[] entryKey;

    /**
     * Boxed so that a missing tag id is null rather than 0; all four tag ids are required by
     * isInitialized and by writeTo.
     */
    public Integer tag1Id;

    public Integer tag2Id;

    public Integer tag3Id;

    public Integer tag4Id;

    public static MultiCAS override(MultiCAS mc)
    {
        // Adds no-op ops for ts and all four tag ids and returns the result of the chain; the
        // entry key gets no op, in line with EM, which reports it as immutable.
        return mc
                .addOp(NOOP_TS)
                .addOp(NOOP_TAG1_ID)
                .addOp(NOOP_TAG2_ID)
                .addOp(NOOP_TAG3_ID)
                .addOp(NOOP_TAG4_ID);
    }
    
    public TagIndex4()
    {
        
    }

    /**
     * Fills the entry key and tag ids only, leaving key null and ts 0; provide or the setters
     * supply those.
     */
    public TagIndex4(byte[] entryKey,
    Integer tag1Id,
    Integer tag2Id,
    Integer tag3Id,
    Integer tag4Id)
    {
        this.entryKey = entryKey;
        this.tag1Id = tag1Id;
        this.tag2Id = tag2Id;
        this.tag3Id = tag3Id;
        this.tag4Id = tag4Id;
    }
    
    /**
     * Works on this same instance rather than a copy: key is cleared and ts replaced, so
     * afterwards writeTo emits no field 1 and, for a non-zero ts, field 2 carries the new value.
     */
    public TagIndex4 provide(final long ts)
    {
        this.key = null;
        this.ts = ts;
        return this;
    }

    // entity methods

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
    
    public EntityMetadata<TagIndex4> em()
    {
        return EM;
    }

    // message method

    public Schema<TagIndex4> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<TagIndex4> SCHEMA = new Schema<TagIndex4>()
    {
        // schema methods

        public TagIndex4 newMessage()
        {
            return new TagIndex4();
        }

        public Class<TagIndex4> typeClass()
        {
            return TagIndex4.class;
        }

        public String messageName()
        {
            return TagIndex4.class.getSimpleName();
        }

        public String messageFullName()
        {
            return TagIndex4.class.getName();
        }

        public boolean isInitialized(TagIndex4 message)
        {
            // verifyKey runs only when verifyNotNull returns true for entryKey; the tag id checks
            // run unconditionally.
            if(RpcValidation.verifyNotNull(
                    ENTRY_KEY_REQUIRED_ERR_MESSAGE,
                    message.entryKey))
            {
                RpcValidation.verifyKey(
                        ENTRY_KEY_KEY_ERR_MESSAGE, 
                        message.entryKey, BookmarkEntry.KIND);
            }
            RpcValidation.verifyNotNull(
                    TAG1_ID_REQUIRED_ERR_MESSAGE,
                    message.tag1Id);
            RpcValidation.verifyNotNull(
                    TAG2_ID_REQUIRED_ERR_MESSAGE,
                    message.tag2Id);
            RpcValidation.verifyNotNull(
                    TAG3_ID_REQUIRED_ERR_MESSAGE,
                    message.tag3Id);
            RpcValidation.verifyNotNull(
                    TAG4_ID_REQUIRED_ERR_MESSAGE,
                    message.tag4Id);
                    
            // The method returns true on every path, so the results of these checks are not
            // carried by the return value.
            return true;
        }

        public void mergeFrom(Input input, TagIndex4 message) throws IOException
        {
            // Loops until readFieldNumber returns 0 at end of message; a field seen twice keeps
            // its last value, and unknown numbers go to handleUnknownField.
            for(int number = input.readFieldNumber(this);; 
                number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case FN_KEY:
                        message.key = input.readByteArray();
                        break;
                    case FN_TS:
                        // readFixed64 pairs with the writeFixed64 in writeTo, eight bytes each
                        // way.
                        message.ts = input.readFixed64();
                        break;
                    case FN_ENTRY_KEY:
                        message.entryKey = input.readByteArray();
                        break;
                    case FN_TAG1_ID:
                        // Each tag id is auto-boxed, so any decoded int, 0 included, counts as
                        // present.
                        message.tag1Id = input.readFixed32();
                        break;
                    case FN_TAG2_ID:
                        message.tag2Id = input.readFixed32();
                        break;
                    case FN_TAG3_ID:
                        message.tag3Id = input.readFixed32();
                        break;
                    case FN_TAG4_ID:
                        message.tag4Id = input.readFixed32();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, TagIndex4 message) throws IOException
        {
            // Fields are written in ascending field-number order; key and ts are optional and
            // skipped when null or 0.
            if(message.key != null) {
                output.writeByteArray(FN_KEY, message.key, false);
            }
            
            if(message.ts != 0L) {
                output.writeFixed64(FN_TS, message.ts, false);
            }
            
            // Each required check sits just before its own write, so with tag3Id null, the key,
            // ts, entry key, tag1Id and tag2Id are already written when the exception naming
            // "tag3Id" is thrown.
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

            if(message.tag4Id == null)
                throw new UninitializedMessageException("tag4Id", message);
            output.writeFixed32(FN_TAG4_ID, message.tag4Id, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY:  return "key";
                case FN_TS:  return "ts";
                case FN_ENTRY_KEY:  return "entryKey";
                case FN_TAG1_ID:  return "tag1Id";
                case FN_TAG2_ID:  return "tag2Id";
                case FN_TAG3_ID:  return "tag3Id";
                case FN_TAG4_ID:  return "tag4Id";
                default:  return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Looks the name up in fieldMap; an unknown or null name yields 0, since HashMap
            // accepts a null key.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }

        // Filled by the instance initializer below while the anonymous schema object is being
        // constructed, so all seven names are present before SCHEMA can be used.
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("key", FN_KEY);
            fieldMap.put("ts", FN_TS);
            fieldMap.put("entryKey", FN_ENTRY_KEY);
            fieldMap.put("tag1Id", FN_TAG1_ID);
            fieldMap.put("tag2Id", FN_TAG2_ID);
            fieldMap.put("tag3Id", FN_TAG3_ID);
            fieldMap.put("tag4Id", FN_TAG4_ID);
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<TagIndex4> wrappedSchema) throws IOException
    {
        // Byte fields are moved as raw byte ranges, with false meaning not a UTF-8 string.
        // Fixed-width fields are read and rewritten under the same field number.
        switch(fieldNumber)
        {
            case FN_KEY: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            case FN_TS: // normal
                // fixed64
                output.writeFixed64(fieldNumber, input.readFixed64(), false);
                break;
            case FN_ENTRY_KEY: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            case FN_TAG1_ID: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            case FN_TAG2_ID: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            case FN_TAG3_ID: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            case FN_TAG4_ID: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<TagIndex4> PIPE_SCHEMA = 
            new Pipe.Schema<TagIndex4>(TagIndex4.SCHEMA)
    {
        protected void transfer(Pipe pipe, Input input, Output output) throws IOException
        {
            // Field number 0 ends the transfer; every other number, known or not, is routed
            // through transferField.
            for(int number = input.readFieldNumber(wrappedSchema);; 
                    number = input.readFieldNumber(wrappedSchema))
            {
                switch(number)
                {
                    case 0:
                        return;
                    default:
                        TagIndex4.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<TagIndex4> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<TagIndex4> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }

    /**
     * Copies into this entity the value from getSV of each applied tag id op, cast to
     * CAS.Fixed32Op. Any other applied field, ts included, falls to the default case and changes
     * nothing, so key, ts and entryKey are never touched here.
     */
    public void mergeFrom(final CAS cas, final CAS.Query query)
    {
        // Reads only the first getAppliedFieldCount entries of this array, not its full length.
        final int[] appliedFields = query.getAppliedFields();
        for(int i = 0, len = query.getAppliedFieldCount(); i < len; i++)
        {
            switch(appliedFields[i])
            {
                case FN_TAG1_ID:
                    tag1Id = ((CAS.Fixed32Op)query.rawOp(
                            TagIndex4.FN_TAG1_ID, cas)).getSV();
                    break;
                case FN_TAG2_ID:
                    tag2Id = ((CAS.Fixed32Op)query.rawOp(
                            TagIndex4.FN_TAG2_ID, cas)).getSV();
                    break;
                case FN_TAG3_ID:
                    tag3Id = ((CAS.Fixed32Op)query.rawOp(
                            TagIndex4.FN_TAG3_ID, cas)).getSV();
                    break;
                case FN_TAG4_ID:
                    tag4Id = ((CAS.Fixed32Op)query.rawOp(
                            TagIndex4.FN_TAG4_ID, cas)).getSV();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Registers PIPE_SCHEMA with KIND and FN_KEY as the key field; the remaining constructor
     * arguments are null or 0.
     */
    public static final EntityMetadata<TagIndex4> EM = 
            new EntityMetadata<TagIndex4>(TagIndex4.PIPE_SCHEMA, 
                    KIND, FN_KEY, EntityType.DEFAULT, 
                    null, 0, 0, null)
    {
        @Override
        public EntityMetadata.Index newIndex()
        {
            // Declares the one index, listing the four tag ids and then the entry key; the key
            // builder below takes its arguments in this same order.
            return EntityMetadata.Index.newBuilder(this)
                    .add(IDX_TAG1_ID__TAG2_ID__TAG3_ID__TAG4_ID__ENTRY_KEY, 
                            -FN_TAG1_ID, -FN_TAG2_ID, -FN_TAG3_ID, -FN_TAG4_ID, -FN_ENTRY_KEY, 
                            128, 0)
                    .build();
        }
        
        @Override
        public boolean isMutable(int field)
        {
            // Only the entry key is immutable; key, ts, the tag ids and any number outside the
            // schema return true.
            switch(field)
            {
                case FN_ENTRY_KEY:
                    return false;
                default:
                    return true;
            }
        }

        @Override
        public WireFormat.FieldType getFieldType(int field)
        {
            // Gives a type only for the five indexed fields, bytes for the entry key and fixed32
            // for each tag id; key, ts and any other number give null.
            switch(field)
            {
                case TagIndex4.FN_ENTRY_KEY:
                    return WireFormat.FieldType.BYTES;
                case TagIndex4.FN_TAG1_ID:
                    return WireFormat.FieldType.FIXED32;
                case TagIndex4.FN_TAG2_ID:
                    return WireFormat.FieldType.FIXED32;
                case TagIndex4.FN_TAG3_ID:
                    return WireFormat.FieldType.FIXED32;
                case TagIndex4.FN_TAG4_ID:
                    return WireFormat.FieldType.FIXED32;
                default:
                    return null;
            }
        }
    };
    
    /**
     * Builds a key for IDX_TAG1_ID__TAG2_ID__TAG3_ID__TAG4_ID__ENTRY_KEY.
     */
    public static KeyBuilder $$TAG1_ID__TAG2_ID__TAG3_ID__TAG4_ID__ENTRY_KEY(KeyBuilder kb, 
            int tag1Id, int tag2Id, int tag3Id, int tag4Id, byte[] entryKey, int entryKeyOffset)
    {
        // Passes the index id, the four tag ids in index order, the entry key with its start
        // offset, EM and kb to KbP4444.byP4444K, and returns that call's result.
        return KbP4444.byP4444K(IDX_TAG1_ID__TAG2_ID__TAG3_ID__TAG4_ID__ENTRY_KEY, 
                tag1Id, tag2Id, tag3Id, tag4Id, 
                entryKey, entryKeyOffset, EM, kb);
    }
    
    /**
     * List of TagIndex4.
     */
    public static final class PList implements Message<PList>
    {
    
        /**
         * Primitive list.
         */
        public static final int FN_P = 1;
    
        /**
         * Null until the first addP or decoded element; writeTo writes nothing for a null or empty
         * list.
         */
        public List<TagIndex4> p;
    
        public PList()
        {
            
        }
    
        // message method
    
        public Schema<PList> cachedSchema()
        {
            return SCHEMA;
        }
    
        public void addP(TagIndex4 p)
        {
            // Creates the list on first use; null elements are accepted here, but writeTo skips
            // them.
            if(this.p == null)
                this.p = new ArrayList<TagIndex4>();
            this.p.add(p);
        }
    
        // schema methods
    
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
                // Returns true without checking the contained TagIndex4 elements.
                return true;
            }
    
            public void mergeFrom(Input input, PList message) throws IOException
            {
                for(int number = input.readFieldNumber(this);; 
                    number = input.readFieldNumber(this))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        case FN_P:
                            if(message.p == null)
                                message.p = new ArrayList<TagIndex4>();
                            // Each occurrence of field 1 is one nested message; mergeObject with
                            // null builds a new TagIndex4 through its schema, and appending keeps
                            // the elements in wire order.
                            message.p.add(input.mergeObject(null, TagIndex4.getSchema()));
                            break;
    
                        default:
                            input.handleUnknownField(number, this);
                    }   
                }
            }
    
    
            public void writeTo(Output output, PList message) throws IOException
            {
                // The true flag marks field 1 as repeated, one nested message per non-null
                // element; a list [a, null, b] writes two messages.
                if(message.p != null)
                {
                    for(TagIndex4 p : message.p)
                    {
                        if(p != null)
                            output.writeObject(FN_P, p, TagIndex4.getSchema(), true);
                    }
                }
            }
    
            public String getFieldName(int number)
            {
                return number == FN_P ? "p" : null;
            }
    
            public int getFieldNumber(String name)
            {
                // Switches on length first; only the one-character name "p" reaches FN_P, and
                // every other name falls through to 0.
                final int len = name.length();
                switch(len)
                {
                    case 1:
                    {
                        final char c0 = name.charAt(0);
                        if(c0 != 'p') 
                            break;
                        return FN_P;
                    }
                }
                
                return 0;
            }
        };
    
        public static void transferField(int fieldNumber, Pipe pipe, 
                Input input, Output output, Schema<PList> wrappedSchema) throws IOException
        {
            switch(fieldNumber)
            {
                case FN_P: // basic
                    // repeated msg
                    output.writeObject(fieldNumber, pipe, TagIndex4.getPipeSchema(), true);
                    break;
                default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
            }
        }
    
        static final Pipe.Schema<PList> PIPE_SCHEMA = 
                new Pipe.Schema<PList>(PList.SCHEMA)
        {
            protected void transfer(Pipe pipe, Input input, Output output) throws IOException
            {
                // Field number 0 ends the transfer; every other number is passed to
                // PList.transferField.
                for(int number = input.readFieldNumber(wrappedSchema);; 
                        number = input.readFieldNumber(wrappedSchema))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        default:
                        PList.transferField(number, pipe, input, output, wrappedSchema);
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
