/*
 * Wraps a single required 32-bit integer, p, as a protostuff message with field number 1 encoded
 * as fixed32. The anonymous SCHEMA works on a ParamInt object: it reads, writes and validates p.
 * PIPE_SCHEMA streams the same field from an Input to an Output without building an object, by
 * looping over field numbers and handing each one to transferField. Both schemas are static
 * singletons, returned by cachedSchema, getSchema and getPipeSchema.
 */
package bookmarks.user;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcValidation;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;

import java.io.IOException;

/**
 * Param int.
 */
public final class ParamInt implements Message<ParamInt>
{

    /**
     * P
     */
    public static final int FN_P = 1;

    /**
     * Message given to RpcValidation.verifyNotNull together with p in isInitialized.
     */
    static final String P_REQUIRED_ERR_MESSAGE = "P is required.";

    /**
     * Boxed so that absence is distinct from zero: writeTo throws on null, while a p of 0 is still
     * written as field 1.
     */
    public Integer p;

    public ParamInt()
    {
        
    }

    public ParamInt(Integer p)
    {
        this.p = p;
    }

    // message method

    public Schema<ParamInt> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<ParamInt> SCHEMA = new Schema<ParamInt>()
    {
        // schema methods

        public ParamInt newMessage()
        {
            return new ParamInt();
        }

        public Class<ParamInt> typeClass()
        {
            return ParamInt.class;
        }

        public String messageName()
        {
            return ParamInt.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ParamInt.class.getName();
        }

        public boolean isInitialized(ParamInt message)
        {
            // The method returns true on every path, so the outcome of this null check is not
            // carried by the return value.
            RpcValidation.verifyNotNull(
                    P_REQUIRED_ERR_MESSAGE,
                    message.p);
            
            return true;
        }

        public void mergeFrom(Input input, ParamInt message) throws IOException
        {
            // readFieldNumber yields 0 at the end of the message, which ends the loop; a repeated
            // field 1 overwrites p, so the last occurrence wins.
            for(int number = input.readFieldNumber(this);; 
                number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case FN_P:
                        // Auto-boxes the fixed32 value, so any int read here, including 0 or a
                        // negative number, leaves p non-null.
                        message.p = input.readFixed32();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, ParamInt message) throws IOException
        {
            // Checked before any byte is written, so a null p leaves the output untouched and
            // raises an UninitializedMessageException naming "p".
            if(message.p == null)
                throw new UninitializedMessageException("p", message);
            output.writeFixed32(FN_P, message.p, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_P:  return "p";
                default:  return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Any other name, including null, maps to 0, the same number readFieldNumber uses for
            // end of message.
            return "p".equals(name) ? FN_P : 0;
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<ParamInt> wrappedSchema) throws IOException
    {
        switch(fieldNumber)
        {
            case FN_P: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<ParamInt> PIPE_SCHEMA = 
            new Pipe.Schema<ParamInt>(ParamInt.SCHEMA)
    {
        protected void transfer(Pipe pipe, Input input, Output output) throws IOException
        {
            // Stops at field number 0 and forwards every other number, known or not, to
            // transferField, whose default case passes unknown ones to handleUnknownField.
            for(int number = input.readFieldNumber(wrappedSchema);; 
                    number = input.readFieldNumber(wrappedSchema))
            {
                switch(number)
                {
                    case 0:
                        return;
                    default:
                        ParamInt.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<ParamInt> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<ParamInt> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
}
