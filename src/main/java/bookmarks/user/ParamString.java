/*
 * Wraps a single required string, p, as a protostuff message with field number 1. The anonymous
 * SCHEMA decodes, encodes and validates p on a ParamString object. PIPE_SCHEMA copies the field
 * from an Input to an Output as a raw byte range without building a Java string, looping over
 * field numbers until 0 and routing each one through transferField. cachedSchema, getSchema and
 * getPipeSchema all hand out these same static instances.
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
 * Param string.
 */
public final class ParamString implements Message<ParamString>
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
     * Required on the wire: writeTo throws UninitializedMessageException when p is null, and only
     * a null p counts as missing.
     */
    public String p;

    public ParamString()
    {
        
    }

    public ParamString(String p)
    {
        this.p = p;
    }

    // message method

    public Schema<ParamString> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<ParamString> SCHEMA = new Schema<ParamString>()
    {
        // schema methods

        public ParamString newMessage()
        {
            return new ParamString();
        }

        public Class<ParamString> typeClass()
        {
            return ParamString.class;
        }

        public String messageName()
        {
            return ParamString.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ParamString.class.getName();
        }

        public boolean isInitialized(ParamString message)
        {
            // The method returns true on every path, so the result of this check is not conveyed
            // by the return value.
            RpcValidation.verifyNotNull(
                    P_REQUIRED_ERR_MESSAGE,
                    message.p);
            
            return true;
        }

        public void mergeFrom(Input input, ParamString message) throws IOException
        {
            // Loops until readFieldNumber returns 0 at end of message; if field 1 appears more
            // than once, the later string replaces the earlier one.
            for(int number = input.readFieldNumber(this);; 
                number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case FN_P:
                        // readString pairs with the writeString in writeTo, so the text
                        // round-trips through the same string encoding.
                        message.p = input.readString();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, ParamString message) throws IOException
        {
            // The null check precedes the write, so nothing is emitted for a message lacking p.
            if(message.p == null)
                throw new UninitializedMessageException("p", message);
            output.writeString(FN_P, message.p, false);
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
            // Only the exact name "p" gives FN_P; any other name, including null, gives 0.
            return "p".equals(name) ? FN_P : 0;
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<ParamString> wrappedSchema) throws IOException
    {
        switch(fieldNumber)
        {
            case FN_P: // basic
                // str
                input.transferByteRangeTo(output, true, fieldNumber, false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<ParamString> PIPE_SCHEMA = 
            new Pipe.Schema<ParamString>(ParamString.SCHEMA)
    {
        protected void transfer(Pipe pipe, Input input, Output output) throws IOException
        {
            // Field number 0 ends the transfer; every other number, including unknown ones, goes
            // to transferField.
            for(int number = input.readFieldNumber(wrappedSchema);; 
                    number = input.readFieldNumber(wrappedSchema))
            {
                switch(number)
                {
                    case 0:
                        return;
                    default:
                        ParamString.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<ParamString> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<ParamString> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
}
