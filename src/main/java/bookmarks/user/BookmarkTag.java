/*
 * Defines the bookmark tag as both a protobuf message and a datastore entity, with key, ts, name
 * and id. SCHEMA reads and writes the fields. PIPE_SCHEMA copies them field by field from stored
 * bytes to output through transferField. EM ties the kind to that pipe schema, an index on name
 * and the rule that only name may change. $$NAME builds keys on that name index, and PList is a
 * repeated wrapper that writes its tags through the same schemas.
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
import com.dyuproject.protostuffdb.Entity;
import com.dyuproject.protostuffdb.EntityMetadata;
import com.dyuproject.protostuffdb.EntityType;
import com.dyuproject.protostuffdb.Kb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bookmark tag.
 */
public final class BookmarkTag 
implements Message<BookmarkTag>, Entity<BookmarkTag>
{

    /**
     * KIND is the entity kind given to EM; LAST_FN is the highest field number used.
     */
    public static final int KIND = 10, LAST_FN = 4;

    public static final int FN_KEY = 1;
    public static final int FN_TS = 2;
    
    /**
     * The tag name.
     */
    public static final int FN_NAME = 3;
    
    /**
     * The tag id.
     */
    public static final int FN_ID = 4;
    
    public static final int VO_ID = 4;
    
    /**
     * Index id shared by EM's name index and $$NAME.
     */
    public static final int IDX_NAME = 224;

    /**
     * No-op compare-and-set ops for ts and id; override adds both to a MultiCAS.
     */
    public static final CAS.Fixed64Op NOOP_TS = CAS.Fixed64Op.asNoop(FN_TS);
    
    public static final CAS.Fixed32Op NOOP_ID = CAS.Fixed32Op.asNoop(FN_ID);
    
    /**
     * Message given to RpcValidation when isInitialized checks name.
     */
    static final String NAME_REQUIRED_ERR_MESSAGE = "Name is required.";

    /**
     * The entity key; it is serialized as field 1 when set, and EntityRegistry.TagCache.visit
     * relies on it being the leading field.
     */
    public byte[] key;

    public long ts;

    public String name;

    /**
     * EntityRegistry's cache sets this to the tag's list index plus one; BookmarkEntry tag ids
     * refer to this value.
     */
    public int id;

    /**
     * Appends both no-op ops to mc and returns the same instance for chaining.
     */
    public static MultiCAS override(MultiCAS mc)
    {
        return mc
                .addOp(NOOP_TS)
                .addOp(NOOP_ID);
    }
    
    public BookmarkTag()
    {
        
    }

    public BookmarkTag(String name)
    {
        this.name = name;
    }
    
    /**
     * Readies a tag for insert by clearing any key that came with the request and stamping the
     * timestamp; id is not touched.
     */
    public BookmarkTag provide(final long ts)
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
    
    public EntityMetadata<BookmarkTag> em()
    {
        return EM;
    }

    // message method

    public Schema<BookmarkTag> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<BookmarkTag> SCHEMA = new Schema<BookmarkTag>()
    {
        // schema methods

        public BookmarkTag newMessage()
        {
            return new BookmarkTag();
        }

        public Class<BookmarkTag> typeClass()
        {
            return BookmarkTag.class;
        }

        public String messageName()
        {
            return BookmarkTag.class.getSimpleName();
        }

        public String messageFullName()
        {
            return BookmarkTag.class.getName();
        }

        // Only name is required; it is checked through RpcValidation with
        // NAME_REQUIRED_ERR_MESSAGE, and true is returned after that check.
        public boolean isInitialized(BookmarkTag message)
        {
            RpcValidation.verifyNotNull(
                    NAME_REQUIRED_ERR_MESSAGE,
                    message.name);
                    
            return true;
        }

        public void mergeFrom(Input input, BookmarkTag message) throws IOException
        {
            // Reads field numbers until readFieldNumber returns 0 at the end of input. A later
            // occurrence of a field overwrites an earlier one, and unknown numbers go to
            // handleUnknownField.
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
                    case FN_NAME:
                        message.name = input.readString();
                        break;
                    case FN_ID:
                        message.id = input.readFixed32();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, BookmarkTag message) throws IOException
        {
            // Fields are written in number order; key and ts are skipped at their unset values,
            // null and 0.
            if(message.key != null) {
                output.writeByteArray(FN_KEY, message.key, false);
            }
            
            if(message.ts != 0L) {
                output.writeFixed64(FN_TS, message.ts, false);
            }
            
            // name is mandatory on write: a null name throws UninitializedMessageException instead
            // of producing a message without it.
            if(message.name == null)
                throw new UninitializedMessageException("name", message);
            output.writeString(FN_NAME, message.name, false);

            // id is written even when it is 0.
            output.writeFixed32(FN_ID, message.id, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY:  return "key";
                case FN_TS:  return "ts";
                case FN_NAME:  return "name";
                case FN_ID:  return "id";
                default:  return null;
            }
        }

        // Unknown names map to 0, which no field uses.
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }

        // Filled by the anonymous schema's instance initializer when SCHEMA is created.
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("key", FN_KEY);
            fieldMap.put("ts", FN_TS);
            fieldMap.put("name", FN_NAME);
            fieldMap.put("id", FN_ID);
        }
    };

    /**
     * Copies one field from stored input to output. key and name go across as raw byte ranges,
     * while ts and id are read and rewritten as fixed-width values; unknown numbers go to
     * handleUnknownField.
     */
    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<BookmarkTag> wrappedSchema) throws IOException
    {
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
            case FN_NAME: // basic
                // str
                input.transferByteRangeTo(output, true, fieldNumber, false);
                break;
            case FN_ID: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<BookmarkTag> PIPE_SCHEMA = 
            new Pipe.Schema<BookmarkTag>(BookmarkTag.SCHEMA)
    {
        // Transfers fields until field number 0 marks the end of input.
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
                        BookmarkTag.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<BookmarkTag> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<BookmarkTag> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }

    /**
     * Applies a CAS update to this instance. Only the name op is looked up, since name is the only
     * mutable field, and name is kept when the update has no name op.
     */
    public void mergeFrom(final CAS cas, final CAS.Query query)
    {
        final CAS.StringOp nameOp = (CAS.StringOp)query.getAppliedOp(
                BookmarkTag.FN_NAME, cas);
        
        if(nameOp != null)
            this.name = nameOp.getS();
    }
    
    /**
     * Entity metadata for the tag kind: the key is field FN_KEY, and PIPE_SCHEMA is used to read
     * stored values.
     */
    public static final EntityMetadata<BookmarkTag> EM = 
            new EntityMetadata<BookmarkTag>(BookmarkTag.PIPE_SCHEMA, 
                    KIND, FN_KEY, EntityType.DEFAULT, 
                    null, 0, 0, null)
    {
        @Override
        public EntityMetadata.Index newIndex()
        {
            // A single index on name under IDX_NAME; it backs $$NAME and the duplicate-name check
            // in BookmarkTagOps.
            return EntityMetadata.Index.newBuilder(this)
                    .add(IDX_NAME, FN_NAME, 128, 0, 128)
                    .build();
        }
        
        @Override
        public boolean isMutable(int field)
        {
            return field == FN_NAME;
        }

        @Override
        public WireFormat.FieldType getFieldType(int field)
        {
            // Types for name and id; every other field, including key and ts, gives null.
            switch(field)
            {
                case BookmarkTag.FN_NAME:
                    return WireFormat.FieldType.STRING;
                case BookmarkTag.FN_ID:
                    return WireFormat.FieldType.FIXED32;
                default:
                    return null;
            }
        }
    };
    
    /**
     * Builds an index key on IDX_NAME.
     */
    public static KeyBuilder $$NAME(final KeyBuilder kb, final String value)
    {
        // BookmarkTagOps.exists calls this with a new KeyBuilder to look up a name in the index.
        return Kb.byS(BookmarkTag.IDX_NAME, value, BookmarkTag.EM, kb);
    }
    
    /**
     * List of BookmarkTag.
     */
    public static final class PList implements Message<PList>
    {
    
        /**
         * Primitive list.
         */
        public static final int FN_P = 1;
    
        /**
         * Null until the first addP call or the first parsed element.
         */
        public List<BookmarkTag> p;
    
        public PList()
        {
            
        }
    
        // message method
    
        public Schema<PList> cachedSchema()
        {
            return SCHEMA;
        }
    
        /**
         * Creates the list lazily on the first add.
         */
        public void addP(BookmarkTag p)
        {
            if(this.p == null)
                this.p = new ArrayList<BookmarkTag>();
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
                        // Each occurrence of field 1 parses one nested tag and appends it, so
                        // repeated fields build the list in wire order.
                        case FN_P:
                            if(message.p == null)
                                message.p = new ArrayList<BookmarkTag>();
                            message.p.add(input.mergeObject(null, BookmarkTag.getSchema()));
                            break;
    
                        default:
                            input.handleUnknownField(number, this);
                    }   
                }
            }
    
    
            public void writeTo(Output output, PList message) throws IOException
            {
                // A null list writes nothing, and null elements are skipped.
                if(message.p != null)
                {
                    for(BookmarkTag p : message.p)
                    {
                        if(p != null)
                            output.writeObject(FN_P, p, BookmarkTag.getSchema(), true);
                    }
                }
            }
    
            public String getFieldName(int number)
            {
                return number == FN_P ? "p" : null;
            }
    
            public int getFieldNumber(String name)
            {
                // Matches only the one-character name "p"; any other name gives 0.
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
                // Nested tags are copied through BookmarkTag's pipe schema rather than parsed into
                // objects.
                case FN_P: // basic
                    // repeated msg
                    output.writeObject(fieldNumber, pipe, BookmarkTag.getPipeSchema(), true);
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
                // Reads until field number 0, handing each field to transferField.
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
