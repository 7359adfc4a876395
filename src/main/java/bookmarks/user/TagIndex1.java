/*
 * Defines a stored entity that links a bookmark entry key to a tag id. Alongside it are its
 * protostuff schemas, the entity metadata that declares one secondary index over tag1Id and
 * entryKey, and a PList message holding a list of such entities. The key and ts fields are filled
 * through setKey, setTs or provide, while entryKey and tag1Id are the payload that validation and
 * writeTo require. EM ties the pipe schema, KIND and FN_KEY to the index definition, marks only
 * tag1Id as mutable, and supplies field types for the two indexed fields. CAS support comes from
 * override, which registers no-op ops for ts and tag1Id, and from mergeFrom(CAS, Query), which
 * copies an applied tag1Id op back into the object.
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
import com.dyuproject.protostuff.ds.prk.b4.KbP4;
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
public final class TagIndex1 
implements Message<TagIndex1>, Entity<TagIndex1>
{

    /**
     * KIND is passed to EntityMetadata below; LAST_FN equals the highest field number, FN_TAG1_ID.
     */
    public static final int KIND = 21, LAST_FN = 4;

    public static final int FN_KEY = 1;
    public static final int FN_TS = 2;
    
    /**
     * The referenced entry key.
     */
    public static final int FN_ENTRY_KEY = 3;
    
    /**
     * The referenced tag id.
     */
    public static final int FN_TAG1_ID = 4;
    
    public static final int VO_TAG1_ID = 4;
    
    public static final int VO_ENTRY_KEY = 14;
    
    /**
     * Used by both newIndex and $$TAG1_ID__ENTRY_KEY, so a single constant names the index in both
     * places.
     */
    public static final int IDX_TAG1_ID__ENTRY_KEY = 225;

    /**
     * A no-op op on field 2; override adds it to a MultiCAS together with NOOP_TAG1_ID.
     */
    public static final CAS.Fixed64Op NOOP_TS = CAS.Fixed64Op.asNoop(FN_TS);
    
    static final String ENTRY_KEY_REQUIRED_ERR_MESSAGE = "Entry Key is required.";

    static final String ENTRY_KEY_KEY_ERR_MESSAGE = "Entry Key is invalid.";

    static final String TAG1_ID_REQUIRED_ERR_MESSAGE = "Tag1 Id is required.";

    /**
     * key and ts are optional on the wire: writeTo skips key when it is null and ts when it is 0.
     */
    public byte[] key;

    public long ts;

    public byte[] entryKey;

    /**
     * Boxed so that a missing value is null, which isInitialized passes to verifyNotNull and
     * writeTo rejects.
     */
    public Integer tag1Id;

    public static final CAS.Fixed32Op NOOP_TAG1_ID = CAS.Fixed32Op.asNoop(FN_TAG1_ID);

    /**
     * Adds the two no-op ops to the given MultiCAS in order, ts then tag1Id, and returns what
     * addOp returns, so calls can chain.
     */
    public static MultiCAS override(MultiCAS mc)
    {
        return mc
                .addOp(NOOP_TS)
                .addOp(NOOP_TAG1_ID);
    }
    
    public TagIndex1()
    {
        
    }

    public TagIndex1(byte[] entryKey,
    Integer tag1Id)
    {
        this.entryKey = entryKey;
        this.tag1Id = tag1Id;
    }
    
    /**
     * Resets key to null, stores the timestamp and returns this. Until a key is set again, writeTo
     * omits field 1 and writes ts only when it is non-zero.
     */
    public TagIndex1 provide(final long ts)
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
    
    public EntityMetadata<TagIndex1> em()
    {
        return EM;
    }

    // message method

    public Schema<TagIndex1> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<TagIndex1> SCHEMA = new Schema<TagIndex1>()
    {
        // schema methods

        public TagIndex1 newMessage()
        {
            return new TagIndex1();
        }

        public Class<TagIndex1> typeClass()
        {
            return TagIndex1.class;
        }

        public String messageName()
        {
            return TagIndex1.class.getSimpleName();
        }

        public String messageFullName()
        {
            return TagIndex1.class.getName();
        }

        public boolean isInitialized(TagIndex1 message)
        {
            // Only entryKey gets a format check, against BookmarkEntry.KIND and only once it is
            // non-null. tag1Id is checked for presence alone, with no verifyId call as in
            // ReplaceTag.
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
                    
            // Returns true regardless of what the checks above found.
            return true;
        }

        public void mergeFrom(Input input, TagIndex1 message) throws IOException
        {
            // A 0 field number ends the read. key and ts are read as well as the payload fields,
            // so all four written fields come back.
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
                        message.tag1Id = input.readFixed32();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, TagIndex1 message) throws IOException
        {
            if(message.key != null) {
                output.writeByteArray(FN_KEY, message.key, false);
            }
            
            // A ts of 0 is not written, and mergeFrom then leaves ts at its default of 0, so the
            // value still comes back as 0.
            if(message.ts != 0L) {
                output.writeFixed64(FN_TS, message.ts, false);
            }
            
            // entryKey and tag1Id are required. Because key and ts are written first, a missing
            // entryKey throws after those fields have already reached output.
            if(message.entryKey == null)
                throw new UninitializedMessageException("entryKey", message);
            output.writeByteArray(FN_ENTRY_KEY, message.entryKey, false);

            if(message.tag1Id == null)
                throw new UninitializedMessageException("tag1Id", message);
            output.writeFixed32(FN_TAG1_ID, message.tag1Id, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY:  return "key";
                case FN_TS:  return "ts";
                case FN_ENTRY_KEY:  return "entryKey";
                case FN_TAG1_ID:  return "tag1Id";
                default:  return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // An unknown or null name yields 0 through the null-tolerant HashMap lookup.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }

        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("key", FN_KEY);
            fieldMap.put("ts", FN_TS);
            fieldMap.put("entryKey", FN_ENTRY_KEY);
            fieldMap.put("tag1Id", FN_TAG1_ID);
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<TagIndex1> wrappedSchema) throws IOException
    {
        switch(fieldNumber)
        {
            // key and entryKey are copied as raw byte ranges (false means not a string); ts and
            // tag1Id are decoded and re-encoded with the same fixed width.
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
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<TagIndex1> PIPE_SCHEMA = 
            new Pipe.Schema<TagIndex1>(TagIndex1.SCHEMA)
    {
        protected void transfer(Pipe pipe, Input input, Output output) throws IOException
        {
            for(int number = input.readFieldNumber(wrappedSchema);; 
                    number = input.readFieldNumber(wrappedSchema))
            {
                switch(number)
                {
                    case 0:
                        return;
                    default:
                        // Every non-zero number goes to transferField, whose default case handles
                        // numbers outside 1 to 4.
                        TagIndex1.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<TagIndex1> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<TagIndex1> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }

    /**
     * Applies a CAS result to this object. getAppliedOp is asked for the op on field 4, and only
     * if one exists is its getSV() value copied into tag1Id; all other fields are left as they
     * are.
     */
    public void mergeFrom(final CAS cas, final CAS.Query query)
    {
        final CAS.Fixed32Op tag1IdOp = (CAS.Fixed32Op)query.getAppliedOp(
                TagIndex1.FN_TAG1_ID, cas);
        
        if(tag1IdOp != null)
            this.tag1Id = tag1IdOp.getSV();
    }
    
    public static final EntityMetadata<TagIndex1> EM = 
            new EntityMetadata<TagIndex1>(TagIndex1.PIPE_SCHEMA, 
                    KIND, FN_KEY, EntityType.DEFAULT, 
                    null, 0, 0, null)
    {
        @Override
        public EntityMetadata.Index newIndex()
        {
            // Declares one index, IDX_TAG1_ID__ENTRY_KEY, over tag1Id followed by entryKey; the
            // field numbers are passed negated.
            return EntityMetadata.Index.newBuilder(this)
                    .add(IDX_TAG1_ID__ENTRY_KEY, -FN_TAG1_ID, -FN_ENTRY_KEY, 
                            128, 0)
                    .build();
        }
        
        @Override
        public boolean isMutable(int field)
        {
            // Reports tag1Id as the only mutable field, the same field that mergeFrom(CAS, Query)
            // updates.
            return field == FN_TAG1_ID;
        }

        @Override
        public WireFormat.FieldType getFieldType(int field)
        {
            // Types are given only for the two indexed fields; key, ts and any other number return
            // null.
            switch(field)
            {
                case TagIndex1.FN_TAG1_ID:
                    return WireFormat.FieldType.FIXED32;
                case TagIndex1.FN_ENTRY_KEY:
                    return WireFormat.FieldType.BYTES;
                default:
                    return null;
            }
        }
    };
    
    public static KeyBuilder $$TAG1_ID__ENTRY_KEY(KeyBuilder kb, 
            int tag1Id, byte[] entryKey, int entryKeyOffset)
    {
        // Builds a key for the tag1Id/entryKey index by handing the index id, the tag id, the
        // entry key bytes starting at entryKeyOffset, and EM to KbP4.byP4K together with kb.
        return KbP4.byP4K(IDX_TAG1_ID__ENTRY_KEY, tag1Id, 
                entryKey, entryKeyOffset, EM, kb);
    }
    
    public static final class PList implements Message<PList>
    {
    
        /**
         * Primitive list.
         */
        public static final int FN_P = 1;
    
        /**
         * Null until the first addP call or the first field 1 read; both create the ArrayList
         * lazily.
         */
        public List<TagIndex1> p;
    
        public PList()
        {
            
        }
    
        // message method
    
        public Schema<PList> cachedSchema()
        {
            return SCHEMA;
        }
    
        public void addP(TagIndex1 p)
        {
            if(this.p == null)
                this.p = new ArrayList<TagIndex1>();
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
    
            // Runs no checks: any list, including a null one or one holding null elements, counts
            // as initialized.
            public boolean isInitialized(PList message)
            {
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
                                message.p = new ArrayList<TagIndex1>();
                            // Each occurrence of field 1 is a separate nested TagIndex1, appended
                            // in input order. Passing null to mergeObject has a new message
                            // created from the given schema.
                            message.p.add(input.mergeObject(null, TagIndex1.getSchema()));
                            break;
    
                        default:
                            input.handleUnknownField(number, this);
                    }   
                }
            }
    
    
            public void writeTo(Output output, PList message) throws IOException
            {
                // A null list writes nothing, and null elements are skipped, so reading back
                // yields a shorter list without them. For example, [a, null, b] is written as two
                // entries and read back as [a, b].
                if(message.p != null)
                {
                    for(TagIndex1 p : message.p)
                    {
                        if(p != null)
                            output.writeObject(FN_P, p, TagIndex1.getSchema(), true);
                    }
                }
            }
    
            public String getFieldName(int number)
            {
                return number == FN_P ? "p" : null;
            }
    
            public int getFieldNumber(String name)
            {
                // Switches on length first, so only the one-character name "p" maps to 1 and every
                // other name maps to 0.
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
                // The nested entity is streamed through the pipe with TagIndex1's pipe schema, and
                // the true flag marks field 1 as repeated.
                case FN_P: // basic
                    // repeated msg
                    output.writeObject(fieldNumber, pipe, TagIndex1.getPipeSchema(), true);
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
                for(int number = input.readFieldNumber(wrappedSchema);; 
                        number = input.readFieldNumber(wrappedSchema))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        default:
                        // Uses the same end rule as the other loops: 0 returns, and anything else
                        // goes to transferField.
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
