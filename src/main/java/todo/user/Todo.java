package todo.user;

import com.dyuproject.protostuff.Input;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Todo.
 */
public final class Todo 
implements Message<Todo>, Entity<Todo>
{

    /**
     * KIND goes into the first byte of each entity key and picks the LAST_TS slot, so it must stay
     * below 256. With kind 1 and ts 0x0102, WriteContext.fillEntityKey yields the 9-byte key 01 00
     * 00 00 00 00 00 01 02. LAST_FN is the highest field number used.
     */
    public static final int KIND = 1, LAST_FN = 4;

    /**
     * Field 1 holds the entity key and field 2 the timestamp; EM names FN_KEY as the key field.
     */
    public static final int FN_KEY = 1;
    public static final int FN_TS = 2;
    
    /**
     * The title.
     */
    public static final int FN_TITLE = 3;
    
    /**
     * Whether it is done.
     */
    public static final int FN_COMPLETED = 4;

    public static final CAS.Fixed64Op NOOP_TS = CAS.Fixed64Op.asNoop(FN_TS);
    
    static final String TITLE_REQUIRED_ERR_MESSAGE = "Title is required.";

    public byte[] key;

    public long ts;

    public String title;

    public boolean completed;

    /**
     * Appends NOOP_TS to mc and returns the same MultiCAS, so calls can be chained.
     */
    public static MultiCAS override(MultiCAS mc)
    {
        return mc
                .addOp(NOOP_TS);
    }
    
    public Todo()
    {
        
    }

    public Todo(String title)
    {
        this.title = title;
    }
    
    public Todo provide(final long ts)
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
    
    public EntityMetadata<Todo> em()
    {
        return EM;
    }

    // message method

    public Schema<Todo> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<Todo> SCHEMA = new Schema<Todo>()
    {
        // schema methods

        public Todo newMessage()
        {
            return new Todo();
        }

        public Class<Todo> typeClass()
        {
            return Todo.class;
        }

        public String messageName()
        {
            return Todo.class.getSimpleName();
        }

        public String messageFullName()
        {
            return Todo.class.getName();
        }

        // Returns true once RpcValidation.verifyNotNull has checked title with
        // TITLE_REQUIRED_ERR_MESSAGE; writeTo separately throws if title is null.
        public boolean isInitialized(Todo message)
        {
            RpcValidation.verifyNotNull(
                    TITLE_REQUIRED_ERR_MESSAGE,
                    message.title);
                    
            return true;
        }

        public void mergeFrom(Input input, Todo message) throws IOException
        {
            // Reads field numbers until 0 marks the end. A field seen twice keeps its last value,
            // and numbers other than 1 to 4 go to handleUnknownField.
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
                    case FN_TITLE:
                        message.title = input.readString();
                        break;
                    case FN_COMPLETED:
                        message.completed = input.readBool();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, Todo message) throws IOException
        {
            // Writes fields in number order; key is omitted when null and ts when 0, so a written
            // value may lack them.
            if(message.key != null) {
                output.writeByteArray(FN_KEY, message.key, false);
            }
            
            if(message.ts != 0L) {
                output.writeFixed64(FN_TS, message.ts, false);
            }
            
            // title is required: a null title stops serialization with
            // UninitializedMessageException, after key and ts may already have been written.
            if(message.title == null)
                throw new UninitializedMessageException("title", message);
            output.writeString(FN_TITLE, message.title, false);

            // completed is always written, even when false, so every value written here carries
            // field 4.
            output.writeBool(FN_COMPLETED, message.completed, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY:  return "key";
                case FN_TS:  return "ts";
                case FN_TITLE:  return "title";
                case FN_COMPLETED:  return "completed";
                default:  return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Looks names up in fieldMap; an unknown name gives 0, which is not a field number.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }

        // Filled by the instance initializer below when SCHEMA is built, before any lookup.
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("key", FN_KEY);
            fieldMap.put("ts", FN_TS);
            fieldMap.put("title", FN_TITLE);
            fieldMap.put("completed", FN_COMPLETED);
        }
    };

    /**
     * Copies one field from input to output for PIPE_SCHEMA. key and title are moved as byte
     * ranges, with the second argument true only for the string title, while ts and completed are
     * read and written back as values.
     */
    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<Todo> wrappedSchema) throws IOException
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
            case FN_TITLE: // basic
                // str
                input.transferByteRangeTo(output, true, fieldNumber, false);
                break;
            case FN_COMPLETED: // normal
                // bool
                output.writeBool(fieldNumber, input.readBool(), false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<Todo> PIPE_SCHEMA = 
            new Pipe.Schema<Todo>(Todo.SCHEMA)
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
                        Todo.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<Todo> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<Todo> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }

    /**
     * Applies a compare-and-set update. Only the op recorded for FN_COMPLETED is looked up, cast
     * to BoolOp, and its getS value stored; with no such op, completed stays as it was.
     */
    public void mergeFrom(final CAS cas, final CAS.Query query)
    {
        final CAS.BoolOp completedOp = (CAS.BoolOp)query.getAppliedOp(
                Todo.FN_COMPLETED, cas);
        
        if(completedOp != null)
            this.completed = completedOp.getS();
    }
    
    /**
     * Uses PIPE_SCHEMA, kind 1 and field 1 as the key field; the other arguments are left as null
     * or 0.
     */
    public static final EntityMetadata<Todo> EM = 
            new EntityMetadata<Todo>(Todo.PIPE_SCHEMA, 
                    KIND, FN_KEY, EntityType.DEFAULT, 
                    null, 0, 0, null)
    {
        // Reports only field 4, completed, as mutable, which matches mergeFrom(CAS, Query)
        // applying only that field.
        @Override
        public boolean isMutable(int field)
        {
            return field == FN_COMPLETED;
        }

        // Gives the field type of the two data fields; key, ts and any other number return null.
        @Override
        public WireFormat.FieldType getFieldType(int field)
        {
            switch(field)
            {
                case Todo.FN_TITLE:
                    return WireFormat.FieldType.STRING;
                case Todo.FN_COMPLETED:
                    return WireFormat.FieldType.BOOL;
                default:
                    return null;
            }
        }
    };
    
    /**
     * List of Todo.
     */
    public static final class PList implements Message<PList>
    {
    
        /**
         * Primitive list.
         */
        public static final int FN_P = 1;
    
        public List<Todo> p;
    
        public PList()
        {
            
        }
    
        // message method
    
        public Schema<PList> cachedSchema()
        {
            return SCHEMA;
        }
    
        /**
         * Creates the list on first use, so p stays null until an element is added.
         */
        public void addP(Todo p)
        {
            if(this.p == null)
                this.p = new ArrayList<Todo>();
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
                        case FN_P:
                            if(message.p == null)
                                message.p = new ArrayList<Todo>();
                            message.p.add(input.mergeObject(null, Todo.getSchema()));
                            break;
    
                        default:
                            input.handleUnknownField(number, this);
                    }   
                }
            }
    
    
            // Writes each non-null element as a repeated field 1; a null or empty list writes
            // nothing.
            public void writeTo(Output output, PList message) throws IOException
            {
                if(message.p != null)
                {
                    for(Todo p : message.p)
                    {
                        if(p != null)
                            output.writeObject(FN_P, p, Todo.getSchema(), true);
                    }
                }
            }
    
            public String getFieldName(int number)
            {
                return number == FN_P ? "p" : null;
            }
    
            // Only the one-character name "p" maps to FN_P; any other name gives 0.
            public int getFieldNumber(String name)
            {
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
                    output.writeObject(fieldNumber, pipe, Todo.getPipeSchema(), true);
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
