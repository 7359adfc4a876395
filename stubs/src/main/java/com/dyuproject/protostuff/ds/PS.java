// Stand-in for the serialization library's PS (the library is not served).
package com.dyuproject.protostuff.ds;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcValidation;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Range param on a string value.
 */
public final class PS implements Message<PS>
{

    /**
     * Descending order.
     */
    public static final int FN_DESC = 1;

    /**
     * Limit.
     */
    public static final int FN_LIMIT = 2;

    /**
     * Start.
     */
    public static final int FN_START = 3;

    /**
     * End.
     */
    public static final int FN_END = 4;

    /**
     * Start key.
     */
    public static final int FN_START_KEY = 5;

    static final String START_REQUIRED_ERR_MESSAGE = "Start is required.";

    public boolean desc;

    public int limit;

    public String start;

    public String end = "";

    public byte[] startKey;

    public PS()
    {
        
    }

    public PS(String start)
    {
        this.start = start;
    }

    // message method

    public Schema<PS> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<PS> SCHEMA = new Schema<PS>()
    {
        // schema methods

        public PS newMessage()
        {
            return new PS();
        }

        public Class<PS> typeClass()
        {
            return PS.class;
        }

        public String messageName()
        {
            return PS.class.getSimpleName();
        }

        public String messageFullName()
        {
            return PS.class.getName();
        }

        public boolean isInitialized(PS message)
        {
            RpcValidation.verifyNotNull(
                    START_REQUIRED_ERR_MESSAGE,
                    message.start);
            
            return true;
        }

        public void mergeFrom(Input input, PS message) throws IOException
        {
            for(int number = input.readFieldNumber(this);; 
                number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case FN_DESC:
                        message.desc = input.readBool();
                        break;
                    case FN_LIMIT:
                        message.limit = input.readFixed32();
                        break;
                    case FN_START:
                        message.start = input.readString();
                        break;
                    case FN_END:
                        message.end = input.readString();
                        break;
                    case FN_START_KEY:
                        message.startKey = input.readByteArray();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, PS message) throws IOException
        {
            if(message.desc) {
                output.writeBool(FN_DESC, message.desc, false);
            }
            
            if(message.limit != 0) {
                output.writeFixed32(FN_LIMIT, message.limit, false);
            }
            
            if(message.start == null)
                throw new UninitializedMessageException("start", message);
            output.writeString(FN_START, message.start, false);

            if(message.end != null) {
                output.writeString(FN_END, message.end, false);
            }
            
            if(message.startKey != null) {
                output.writeByteArray(FN_START_KEY, message.startKey, false);
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_DESC:  return "desc";
                case FN_LIMIT:  return "limit";
                case FN_START:  return "start";
                case FN_END:  return "end";
                case FN_START_KEY:  return "startKey";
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
            fieldMap.put("desc", FN_DESC);
            fieldMap.put("limit", FN_LIMIT);
            fieldMap.put("start", FN_START);
            fieldMap.put("end", FN_END);
            fieldMap.put("startKey", FN_START_KEY);
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<PS> wrappedSchema) throws IOException
    {
        switch(fieldNumber)
        {
            case FN_DESC: // normal
                // bool
                output.writeBool(fieldNumber, input.readBool(), false);
                break;
            case FN_LIMIT: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            case FN_START: // basic
                // str
                input.transferByteRangeTo(output, true, fieldNumber, false);
                break;
            case FN_END: // basic
                // str
                input.transferByteRangeTo(output, true, fieldNumber, false);
                break;
            case FN_START_KEY: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<PS> PIPE_SCHEMA = 
            new Pipe.Schema<PS>(PS.SCHEMA)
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
                        PS.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<PS> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<PS> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
}
