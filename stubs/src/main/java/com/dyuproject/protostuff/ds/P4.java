// Stand-in for the serialization library's P4 (the library is not served).
package com.dyuproject.protostuff.ds;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.Schema;

import java.io.IOException;
import java.util.HashMap;

/**
 * Range param on a fixed32 value.
 */
public final class P4 implements Message<P4>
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

    public boolean desc;

    public int limit;

    public int start;

    public int end = -1;

    public byte[] startKey;

    public P4()
    {
        
    }

    public P4(int start)
    {
        this.start = start;
    }

    // message method

    public Schema<P4> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<P4> SCHEMA = new Schema<P4>()
    {
        // schema methods

        public P4 newMessage()
        {
            return new P4();
        }

        public Class<P4> typeClass()
        {
            return P4.class;
        }

        public String messageName()
        {
            return P4.class.getSimpleName();
        }

        public String messageFullName()
        {
            return P4.class.getName();
        }

        public boolean isInitialized(P4 message)
        {
            return true;
        }

        public void mergeFrom(Input input, P4 message) throws IOException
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
                        message.start = input.readFixed32();
                        break;
                    case FN_END:
                        message.end = input.readFixed32();
                        break;
                    case FN_START_KEY:
                        message.startKey = input.readByteArray();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, P4 message) throws IOException
        {
            if(message.desc) {
                output.writeBool(FN_DESC, message.desc, false);
            }
            
            if(message.limit != 0) {
                output.writeFixed32(FN_LIMIT, message.limit, false);
            }
            
            output.writeFixed32(FN_START, message.start, false);

            if(message.end != -1) {
                output.writeFixed32(FN_END, message.end, false);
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
            Input input, Output output, Schema<P4> wrappedSchema) throws IOException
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
            case FN_START: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            case FN_END: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            case FN_START_KEY: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<P4> PIPE_SCHEMA = 
            new Pipe.Schema<P4>(P4.SCHEMA)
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
                        P4.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<P4> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<P4> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
}
