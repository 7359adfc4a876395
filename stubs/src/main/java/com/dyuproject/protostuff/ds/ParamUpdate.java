// Stand-in for the serialization library's ParamUpdate (the library is not served).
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
 * Param update.
 */
public final class ParamUpdate implements Message<ParamUpdate>
{

    /**
     * The entity key.
     */
    public static final int FN_KEY = 1;

    /**
     * The ops to apply.
     */
    public static final int FN_MC = 2;

    static final String KEY_REQUIRED_ERR_MESSAGE = "Key is required.";

    static final String MC_REQUIRED_ERR_MESSAGE = "Mc is required.";

    public byte[] key;

    public MultiCAS mc;

    public ParamUpdate()
    {
        
    }

    public ParamUpdate(byte[] key,
    MultiCAS mc)
    {
        this.key = key;
        this.mc = mc;
    }

    // message method

    public Schema<ParamUpdate> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<ParamUpdate> SCHEMA = new Schema<ParamUpdate>()
    {
        // schema methods

        public ParamUpdate newMessage()
        {
            return new ParamUpdate();
        }

        public Class<ParamUpdate> typeClass()
        {
            return ParamUpdate.class;
        }

        public String messageName()
        {
            return ParamUpdate.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ParamUpdate.class.getName();
        }

        public boolean isInitialized(ParamUpdate message)
        {
            RpcValidation.verifyNotNull(
                    KEY_REQUIRED_ERR_MESSAGE,
                    message.key);
            RpcValidation.verifyNotNull(
                    MC_REQUIRED_ERR_MESSAGE,
                    message.mc);
            
            return true;
        }

        public void mergeFrom(Input input, ParamUpdate message) throws IOException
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
                    case FN_MC:
                        message.mc = input.mergeObject(message.mc, MultiCAS.getSchema());
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, ParamUpdate message) throws IOException
        {
            if(message.key == null)
                throw new UninitializedMessageException("key", message);
            output.writeByteArray(FN_KEY, message.key, false);

            if(message.mc == null)
                throw new UninitializedMessageException("mc", message);
            output.writeObject(FN_MC, message.mc, MultiCAS.getSchema(), false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY:  return "key";
                case FN_MC:  return "mc";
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
            fieldMap.put("key", FN_KEY);
            fieldMap.put("mc", FN_MC);
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<ParamUpdate> wrappedSchema) throws IOException
    {
        switch(fieldNumber)
        {
            case FN_KEY: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            case FN_MC: // basic
                // msg
                output.writeObject(fieldNumber, 
                        input.mergeObject(null, MultiCAS.getSchema()), 
                        MultiCAS.getSchema(), false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<ParamUpdate> PIPE_SCHEMA = 
            new Pipe.Schema<ParamUpdate>(ParamUpdate.SCHEMA)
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
                        ParamUpdate.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<ParamUpdate> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<ParamUpdate> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
}
