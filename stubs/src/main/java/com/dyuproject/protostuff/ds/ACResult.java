// Stand-in for the serialization library's ACResult (the library is not served).
package com.dyuproject.protostuff.ds;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcValidation;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Autocomplete result.
 */
public final class ACResult implements Message<ACResult>
{

    /**
     * Name.
     */
    public static final int FN_NAME = 1;

    /**
     * Value.
     */
    public static final int FN_VALUE = 2;

    /**
     * Id.
     */
    public static final int FN_ID = 3;

    /**
     * Type.
     */
    public static final int FN_TYPE = 4;

    static final String NAME_REQUIRED_ERR_MESSAGE = "Name is required.";

    static final String VALUE_REQUIRED_ERR_MESSAGE = "Value is required.";

    public String name;

    public byte[] value;

    public int id;

    public int type;

    public ACResult()
    {
        
    }

    public ACResult(String name,
    byte[] value)
    {
        this.name = name;
        this.value = value;
    }

    // message method

    public Schema<ACResult> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<ACResult> SCHEMA = new Schema<ACResult>()
    {
        // schema methods

        public ACResult newMessage()
        {
            return new ACResult();
        }

        public Class<ACResult> typeClass()
        {
            return ACResult.class;
        }

        public String messageName()
        {
            return ACResult.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ACResult.class.getName();
        }

        public boolean isInitialized(ACResult message)
        {
            RpcValidation.verifyNotNull(
                    NAME_REQUIRED_ERR_MESSAGE,
                    message.name);
            RpcValidation.verifyNotNull(
                    VALUE_REQUIRED_ERR_MESSAGE,
                    message.value);
            
            return true;
        }

        public void mergeFrom(Input input, ACResult message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; 
                number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case FN_NAME:
                        message.name = input.readString();
                        break;
                    case FN_VALUE:
                        message.value = input.readByteArray();
                        break;
                    case FN_ID:
                        message.id = input.readFixed32();
                        break;
                    case FN_TYPE:
                        message.type = input.readFixed32();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, ACResult message) throws IOException
        {
            if(message.name == null)
                throw new UninitializedMessageException("name", message);
            output.writeString(FN_NAME, message.name, false);

            if(message.value == null)
                throw new UninitializedMessageException("value", message);
            output.writeByteArray(FN_VALUE, message.value, false);

            if(message.id != 0) {
                output.writeFixed32(FN_ID, message.id, false);
            }
            
            if(message.type != 0) {
                output.writeFixed32(FN_TYPE, message.type, false);
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_NAME:  return "name";
                case FN_VALUE:  return "value";
                case FN_ID:  return "id";
                case FN_TYPE:  return "type";
                default:  return null;
            }
        }

        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }

        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("name", FN_NAME);
            fieldMap.put("value", FN_VALUE);
            fieldMap.put("id", FN_ID);
            fieldMap.put("type", FN_TYPE);
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<ACResult> wrappedSchema) throws IOException
    {
        switch(fieldNumber)
        {
            case FN_NAME: // basic
                // str
                input.transferByteRangeTo(output, true, fieldNumber, false);
                break;
            case FN_VALUE: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            case FN_ID: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            case FN_TYPE: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<ACResult> PIPE_SCHEMA = 
            new Pipe.Schema<ACResult>(ACResult.SCHEMA)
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
                        ACResult.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<ACResult> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<ACResult> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
    
    /**
     * List of ACResult.
     */
    public static final class PList implements Message<PList>
    {
    
        /**
         * Primitive list.
         */
        public static final int FN_P = 1;
    
        public List<ACResult> p;
    
        public PList()
        {
            
        }
    
        // message method
    
        public Schema<PList> cachedSchema()
        {
            return SCHEMA;
        }
    
        public void addP(ACResult p)
        {
            if(this.p == null)
                this.p = new ArrayList<ACResult>();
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
                                message.p = new ArrayList<ACResult>();
                            message.p.add(input.mergeObject(null, ACResult.getSchema()));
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
                    for(ACResult p : message.p)
                    {
                        if(p != null)
                            output.writeObject(FN_P, p, ACResult.getSchema(), true);
                    }
                }
            }
    
            public String getFieldName(int number)
            {
                return number == 1 ? "p" : null;
            }
    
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
                    output.writeObject(fieldNumber, pipe, ACResult.getPipeSchema(), true);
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
