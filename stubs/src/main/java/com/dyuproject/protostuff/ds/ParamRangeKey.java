// Stand-in for the serialization library's ParamRangeKey (the library is not served).
package com.dyuproject.protostuff.ds;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.Schema;

import java.io.IOException;
import java.util.HashMap;

/**
 * Param range key.
 */
public final class ParamRangeKey implements Message<ParamRangeKey>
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
     * Start key.
     */
    public static final int FN_START_KEY = 3;

    /**
     * Parent key.
     */
    public static final int FN_PARENT_KEY = 4;

    public boolean desc;

    public int limit;

    public byte[] startKey;

    public byte[] parentKey;

    public ParamRangeKey()
    {
        
    }

    // message method

    public Schema<ParamRangeKey> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<ParamRangeKey> SCHEMA = new Schema<ParamRangeKey>()
    {
        // schema methods

        public ParamRangeKey newMessage()
        {
            return new ParamRangeKey();
        }

        public Class<ParamRangeKey> typeClass()
        {
            return ParamRangeKey.class;
        }

        public String messageName()
        {
            return ParamRangeKey.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ParamRangeKey.class.getName();
        }

        public boolean isInitialized(ParamRangeKey message)
        {
            return true;
        }

        public void mergeFrom(Input input, ParamRangeKey message) throws IOException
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
                    case FN_START_KEY:
                        message.startKey = input.readByteArray();
                        break;
                    case FN_PARENT_KEY:
                        message.parentKey = input.readByteArray();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, ParamRangeKey message) throws IOException
        {
            if(message.desc) {
                output.writeBool(FN_DESC, message.desc, false);
            }
            
            if(message.limit != 0) {
                output.writeFixed32(FN_LIMIT, message.limit, false);
            }
            
            if(message.startKey != null) {
                output.writeByteArray(FN_START_KEY, message.startKey, false);
            }
            
            if(message.parentKey != null) {
                output.writeByteArray(FN_PARENT_KEY, message.parentKey, false);
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_DESC:  return "desc";
                case FN_LIMIT:  return "limit";
                case FN_START_KEY:  return "startKey";
                case FN_PARENT_KEY:  return "parentKey";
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
            fieldMap.put("startKey", FN_START_KEY);
            fieldMap.put("parentKey", FN_PARENT_KEY);
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<ParamRangeKey> wrappedSchema) throws IOException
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
            case FN_START_KEY: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            case FN_PARENT_KEY: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<ParamRangeKey> PIPE_SCHEMA = 
            new Pipe.Schema<ParamRangeKey>(ParamRangeKey.SCHEMA)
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
                        ParamRangeKey.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<ParamRangeKey> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<ParamRangeKey> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
}
