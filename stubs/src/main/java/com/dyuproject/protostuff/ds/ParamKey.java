// Stand-in for the serialization library's ParamKey (the library is not served).
package com.dyuproject.protostuff.ds;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcValidation;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;

import java.io.IOException;

/**
 * Param key.
 */
public final class ParamKey implements Message<ParamKey>
{

    /**
     * Key
     */
    public static final int FN_KEY = 1;

    static final String KEY_REQUIRED_ERR_MESSAGE = "Key is required.";

    public byte[] key;

    public ParamKey()
    {
        
    }

    public ParamKey(byte[] key)
    {
        this.key = key;
    }

    // message method

    public Schema<ParamKey> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<ParamKey> SCHEMA = new Schema<ParamKey>()
    {
        // schema methods

        public ParamKey newMessage()
        {
            return new ParamKey();
        }

        public Class<ParamKey> typeClass()
        {
            return ParamKey.class;
        }

        public String messageName()
        {
            return ParamKey.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ParamKey.class.getName();
        }

        public boolean isInitialized(ParamKey message)
        {
            RpcValidation.verifyNotNull(
                    KEY_REQUIRED_ERR_MESSAGE,
                    message.key);
            
            return true;
        }

        public void mergeFrom(Input input, ParamKey message) throws IOException
        {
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
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, ParamKey message) throws IOException
        {
            if(message.key == null)
                throw new UninitializedMessageException("key", message);
            output.writeByteArray(FN_KEY, message.key, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY:  return "key";
                default:  return null;
            }
        }

        public int getFieldNumber(String name)
        {
            return "key".equals(name) ? FN_KEY : 0;
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<ParamKey> wrappedSchema) throws IOException
    {
        switch(fieldNumber)
        {
            case FN_KEY: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<ParamKey> PIPE_SCHEMA = 
            new Pipe.Schema<ParamKey>(ParamKey.SCHEMA)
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
                        ParamKey.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<ParamKey> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<ParamKey> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
}
