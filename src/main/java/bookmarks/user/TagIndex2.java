/*
 * TagIndex2 is a database entity that links a bookmark entry key to a pair of tag ids, and it
 * keeps one composite index over tag1Id, tag2Id and entryKey. SCHEMA encodes and decodes whole
 * objects, while PIPE_SCHEMA copies the same fields from one stream to another through
 * transferField without building objects. EM registers the entity under KIND with that index, the
 * per-field mutability rules and the wire types. The key and ts fields are set through provide,
 * setKey and setTs, and mergeFrom(CAS, Query) copies updated tag ids back into the object. PList
 * wraps a repeated list of these records.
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
import com.dyuproject.protostuff.ds.prk.b4.KbP44;
import com.dyuproject.protostuffdb.Entity;
import com.dyuproject.protostuffdb.EntityMetadata;
import com.dyuproject.protostuffdb.EntityType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class TagIndex2 implements Message<TagIndex2>, Entity<TagIndex2>
{
    /**
     * Entity kind that is passed to the EM constructor below.
     */
    public static final int KIND = 22;
    
    /**
     * Equals the highest field number declared below (FN_TAG2_ID = 5).
     */
    public static final int LAST_FN = 5;

    /**
     * Wire tags shared by mergeFrom, writeTo, transferField, getFieldName and EM; numbers 1 and 2
     * hold the storage key and timestamp, and 3 to 5 hold the payload.
     */
    public static final int FN_KEY = 1;
    public static final int FN_TS = 2;
    public static final int FN_ENTRY_KEY = 3;
    public static final int FN_TAG1_ID = 4;
    public static final int FN_TAG2_ID = 5;

    public static final int VO_TAG2_ID = 4;
    public static final int VO_TAG1_ID = 9;
    public static final int VO_ENTRY_KEY = 19;
    /**
     * Index id used both by newIndex and by the key builder at the end of the class, so the two
     * must agree.
     */
    public static final int IDX_TAG1_ID__TAG2_ID__ENTRY_KEY = 225;
    
    /**
     * One no-op compare-and-set op per CAS-capable field, each built from that field's number.
     */
    public static final CAS.Fixed64Op NOOP_TS                 = CAS.Fixed64Op.asNoop(FN_TS);
    public static final CAS.Fixed32Op NOOP_TAG1_ID            = CAS.Fixed32Op.asNoop(FN_TAG1_ID);
    public static final CAS.Fixed32Op NOOP_TAG2_ID            = CAS.Fixed32Op.asNoop(FN_TAG2_ID);
    
    /**
     * Appends all three no-op ops to the given MultiCAS and returns it, so calls can be chained.
     */
    public static MultiCAS override(MultiCAS mc)
    {
        return mc.addOp(NOOP_TS)
                .addOp(NOOP_TAG1_ID)
                .addOp(NOOP_TAG2_ID);
    }

    
    /**
     * Messages passed to RpcValidation by SCHEMA.isInitialized.
     */
    static final String ENTRY_KEY_REQUIRED_ERR_MESSAGE = "Entry Key is required.";
    static final String ENTRY_KEY_KEY_ERR_MESSAGE = "Entry Key is invalid.";
    static final String TAG1_ID_REQUIRED_ERR_MESSAGE = "Tag1 Id is required.";
    static final String TAG2_ID_REQUIRED_ERR_MESSAGE = "Tag2 Id is required.";

    /**
     * Both are optional on the wire: writeTo emits key only when it is non-null and ts only when
     * it is non-zero.
     */
    public byte[] key;
    public long ts;


    
    // fields
    
    public byte[] entryKey;
    /**
     * Boxed so that an unset value can be seen; writeTo throws when either tag id is null.
     */
    public Integer tag1Id;
    public Integer tag2Id;
    
    // constructors
    
    public TagIndex2()
    {
        
    }
    
    /**
     * Stores the given array reference as is, so later changes to the caller's array show through
     * in entryKey.
     */
    public TagIndex2(byte[] entryKey, Integer tag1Id, Integer tag2Id)
    {
        this.entryKey = entryKey;
        this.tag1Id = tag1Id;
        this.tag2Id = tag2Id;
    }
    
    /**
     * Clears key and sets ts, then returns this for chaining; with key null, writeTo leaves field
     * 1 out until setKey is called.
     */
    public TagIndex2 provide(long ts)
    {
        this.key = null;
        this.ts = ts;
        return this;
    }
    
    @Override
    public byte[] getKey()
    {
        return key;
    }

    @Override
    public void setKey(byte[] key)
    {
        this.key = key;
    }

    public long getTs()
    {
        return ts;
    }

    @Override
    public void setTs(long ts)
    {
        this.ts = ts;
    }

    @Override
    public EntityMetadata<TagIndex2> em()
    {
        return EM;
    }
    
    @Override
    public Schema<TagIndex2> cachedSchema()
    {
        return SCHEMA;
    }
    
    // schema methods
    
    static final Schema<TagIndex2> SCHEMA = new Schema<TagIndex2>()
    {
        public TagIndex2 newMessage()
        {
            return new TagIndex2();
        }
        
        public Class<TagIndex2> typeClass()
        {
            return TagIndex2.class;
        }
        
        public String messageName()
        {
            return TagIndex2.class.getSimpleName();
        }
        
        public String messageFullName()
        {
            return TagIndex2.class.getName();
        }
        
        // verifyKey only runs when verifyNotNull returns true, so a null entryKey is not also
        // checked against BookmarkEntry.KIND. The results of the later checks are ignored, and the
        // method returns true whenever every call returns normally.
        public boolean isInitialized(TagIndex2 message)
        {
            if(RpcValidation.verifyNotNull(ENTRY_KEY_REQUIRED_ERR_MESSAGE, message.entryKey))
                RpcValidation.verifyKey(ENTRY_KEY_KEY_ERR_MESSAGE, message.entryKey, 
                        BookmarkEntry.KIND);
                
            RpcValidation.verifyNotNull(TAG1_ID_REQUIRED_ERR_MESSAGE, 
                    message.tag1Id);
            
            RpcValidation.verifyNotNull(TAG2_ID_REQUIRED_ERR_MESSAGE, 
                    message.tag2Id);
            
            return true;
        }
        
        public void mergeFrom(Input input, TagIndex2 message) throws IOException
        {
            // readFieldNumber yields 0 at the end of the message, which ends the loop through case
            // 0; fields that repeat overwrite earlier values.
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
                        message.ts = input.readFixed64();
                        break;
                    case FN_ENTRY_KEY:
                        message.entryKey = input.readByteArray();
                        break;
                    case FN_TAG1_ID:
                        // readFixed32 returns an int, which is autoboxed into the Integer field.
                        message.tag1Id = input.readFixed32();
                        break;
                    case FN_TAG2_ID:
                        message.tag2Id = input.readFixed32();
                        break;
                    default:
                        // Unknown tags are passed back to the input to handle against this schema.
                        input.handleUnknownField(number, this);
                }   
            }
        }
        

        // key and ts are written first, so if a required payload field is null, those two may
        // already be on the output before the exception is thrown.
        public void writeTo(Output output, TagIndex2 message) throws IOException
        {
            if(message.key != null)
                output.writeByteArray(FN_KEY, message.key, false);
            if(message.ts != 0)
                output.writeFixed64(FN_TS, message.ts, false);
            
            if(message.entryKey == null)
                throw new UninitializedMessageException("entryKey", message);
            output.writeByteArray(FN_ENTRY_KEY, message.entryKey, false);

            if(message.tag1Id == null)
                throw new UninitializedMessageException("tag1Id", message);
            output.writeFixed32(FN_TAG1_ID, message.tag1Id, false);

            if(message.tag2Id == null)
                throw new UninitializedMessageException("tag2Id", message);
            output.writeFixed32(FN_TAG2_ID, message.tag2Id, false);
        }
        
        // Returns null for any number outside 1 to 5.
        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY: return "key";
                case FN_TS: return "ts";
                case FN_ENTRY_KEY: return "entryKey";
                case FN_TAG1_ID: return "tag1Id";
                case FN_TAG2_ID: return "tag2Id";
                default: return null;
            }
        }
        
        // Looks the name up in fieldMap and returns 0 when it is not there, e.g. "tagId" gives 0
        // and "tag1Id" gives 4.
        public int getFieldNumber(String name)
        {
            Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
        
        // Instance initializer that fills the map once, when the anonymous schema object is
        // created.
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("key", FN_KEY);
            fieldMap.put("ts", FN_TS);
            fieldMap.put("entryKey", FN_ENTRY_KEY);
            fieldMap.put("tag1Id", FN_TAG1_ID);
            fieldMap.put("tag2Id", FN_TAG2_ID);
        }
    };
    
    /**
     * Byte fields are copied as raw byte ranges without building an array, while fixed-width
     * fields are read and written again under the same number.
     */
    public static void transferField(int number, Pipe pipe, Input input, 
            Output output, Schema<TagIndex2> wrappedSchema) throws IOException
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
            default:
                input.handleUnknownField(number, wrappedSchema);
                break;
        }
    }
    
    static final Pipe.Schema<TagIndex2> PIPE_SCHEMA = 
            new Pipe.Schema<TagIndex2>(SCHEMA)
    {
        protected void transfer(Pipe pipe, Input input, Output output) 
                throws IOException
        {
            // The loop stops when readFieldNumber returns 0, so each field in the stream is sent
            // through transferField exactly once.
            for(int number = input.readFieldNumber(wrappedSchema); number != 0; 
                    number = input.readFieldNumber(wrappedSchema))
            {
                transferField(number, pipe, input, output, wrappedSchema);
            }
        }
    };
    
    public static Schema<TagIndex2> getSchema() 
    {
        return SCHEMA;
    }

    public static Pipe.Schema<TagIndex2> getPipeSchema() 
    {
        return PIPE_SCHEMA;
    }

    /**
     * Walks only the first getAppliedFieldCount entries of the applied-field array and copies back
     * values only for the two tag ids; any other applied field, such as ts, leaves this object
     * unchanged.
     */
    public void mergeFrom(final CAS cas, final CAS.Query query)
    {
        int[] appliedFields = query.getAppliedFields();
        int len = query.getAppliedFieldCount();
        for(int i = 0; i < len; i++)
        {
            switch(appliedFields[i])
            {   
                case FN_TAG1_ID:
                    // The raw op for this field is cast to Fixed32Op, and its getSV value becomes
                    // the new tag1Id.
                    tag1Id = ((CAS.Fixed32Op)query.rawOp(FN_TAG1_ID, cas)).getSV();
                    break;
                case FN_TAG2_ID:
                    tag2Id = ((CAS.Fixed32Op)query.rawOp(FN_TAG2_ID, cas)).getSV();
                    break;
            }
        }
    }
    
    /**
     * Built on PIPE_SCHEMA and KIND, with FN_KEY named as the key field and EntityType.DEFAULT as
     * the type.
     */
    public static final EntityMetadata<TagIndex2> EM = 
            new EntityMetadata<TagIndex2>(TagIndex2.PIPE_SCHEMA, KIND, 
                    FN_KEY, EntityType.DEFAULT, null, 
                    0, 0, null)
    {
        public EntityMetadata.Index newIndex()
        {
            // Declares a single index whose fields are ordered tag1Id, tag2Id, entryKey; the
            // builder method at the end of the class takes its arguments in the same order.
            return EntityMetadata.Index.newBuilder(this).add(
                    IDX_TAG1_ID__TAG2_ID__ENTRY_KEY, -FN_TAG1_ID, -FN_TAG2_ID, 
                    -FN_ENTRY_KEY, 128, 0).build();
        }
        
        // Only entryKey is fixed once the entity is stored; every other number, including key, ts
        // and unknown numbers, reports as mutable.
        public boolean isMutable(int field)
        {
            switch(field)
            {
                case FN_ENTRY_KEY:
                    return false;
                default:
                    return true;
            }
        }
        
        // Gives wire types only for the three payload fields; key, ts and any other number fall
        // through to null.
        public WireFormat.FieldType getFieldType(int field)
        {
            switch(field)
            {   
                case FN_ENTRY_KEY:
                    return WireFormat.FieldType.BYTES;
                case FN_TAG1_ID:
                    return WireFormat.FieldType.FIXED32;
                case FN_TAG2_ID:
                    return WireFormat.FieldType.FIXED32;
            }
            
            return null;
        }
    };
    
    /**
     * Carries any number of TagIndex2 messages, each written as repeated field 1.
     */
    public static final class PList implements Message<PList>
    {
        public static final int FN_P = 1;
        
        public List<TagIndex2> p;
        
        /**
         * Creates the list on first use; a null element can be added here, and writeTo skips it.
         */
        public void addP(TagIndex2 p)
        {
            if(this.p == null)
                this.p = new ArrayList<TagIndex2>();
            
            this.p.add(p);
        }
        
        // schema methods

        public Schema<PList> cachedSchema()
        {
            return SCHEMA;
        }

        static final Schema<PList> SCHEMA = new Schema<PList>()
        {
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
                return true;
            }

            public void mergeFrom(Input input, PList message) throws IOException
            {
                for(int number = input.readFieldNumber(this);; number = input
                        .readFieldNumber(this))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        case FN_P:
                            // The list is created lazily, so a message with no field 1 leaves p
                            // null rather than empty.
                            if(message.p == null)
                                message.p = new ArrayList<TagIndex2>();

                            // Each occurrence of field 1 decodes one new TagIndex2 and appends it,
                            // so list order follows stream order.
                            message.p.add(input.mergeObject(null, TagIndex2.getSchema()));
                            break;
                        default:
                            input.handleUnknownField(number, this);
                    }
                }
            }

            public void writeTo(Output output, PList message) throws IOException
            {
                // A null list writes nothing, and null elements are skipped, so decoding the
                // output can give fewer elements than were in the list.
                if(message.p != null)
                {
                    for(TagIndex2 p : message.p)
                    {
                        if(p != null)
                            output.writeObject(FN_P, p, TagIndex2.getSchema(), true);
                    }
                }
            }

            public String getFieldName(int number)
            {
                return number == FN_P ? "p" : null;
            }

            public int getFieldNumber(String name)
            {
                // Only the exact name "p" maps to FN_P, and any other name gives 0.
                return 1 == name.length() && 'p' == name.charAt(0) ? FN_P : 0;
            }
        };

        public static void transferField(int number, Pipe pipe, Input input,
                Output output, Schema<PList> wrappedSchema) throws IOException
        {
            switch(number)
            {
                case FN_P:
                    // Pipes each nested record through TagIndex2's pipe schema instead of decoding
                    // it.
                    output.writeObject(number, pipe, TagIndex2.getPipeSchema(), true);
                    break;
                default:
                    input.handleUnknownField(number, wrappedSchema);
            }
        }

        static final Pipe.Schema<PList> PIPE_SCHEMA = new Pipe.Schema<PList>(
                SCHEMA)
        {
            protected void transfer(Pipe pipe, Input input, Output output)
                    throws IOException
            {
                // Ends at field number 0, like TagIndex2's transfer loop.
                for(int number = input.readFieldNumber(wrappedSchema); number != 0; number = input
                        .readFieldNumber(wrappedSchema))
                {
                    transferField(number, pipe, input, output, wrappedSchema);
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
    
    /**
     * Builds a key for IDX_TAG1_ID__TAG2_ID__ENTRY_KEY, with entryKey read starting at
     * entryKeyOffset. The argument order must follow the index definition in newIndex.
     */
    public static KeyBuilder $$TAG1_ID__TAG2_ID__ENTRY_KEY(KeyBuilder kb, 
            final int tag1Id, final int tag2Id, final byte[] entryKey, 
            final int entryKeyOffset)
    {
        // Passes the index id, both tag ids, entryKey with its offset, EM and the caller's
        // KeyBuilder to KbP44.byP44K and returns its result; the tag ids are primitive ints here,
        // so none of the null checks that writeTo makes apply.
        return KbP44.byP44K(IDX_TAG1_ID__TAG2_ID__ENTRY_KEY, 
                tag1Id, tag2Id, 
                entryKey, entryKeyOffset, EM, kb);
    }
}
