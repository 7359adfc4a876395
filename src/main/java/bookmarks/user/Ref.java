/*
 * Defines a one-field request message that carries a url string. It also holds the protostuff
 * schemas that read, write and validate the message, and that copy it between formats without
 * building an object. The SCHEMA instance does the per-object work: mergeFrom fills url from
 * input, writeTo refuses to write without it, and isInitialized checks that url is present and
 * then checks its pattern. The pipe schema walks the input's field numbers and hands each one to
 * transferField, which copies field 1 as a string range. Both schemas are static singletons shared
 * by every instance and returned by cachedSchema, getSchema and getPipeSchema.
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
import java.util.regex.Pattern;

/**
 * Ref Request.
 */
public final class Ref implements Message<Ref>
{

    /**
     * Url
     */
    public static final int FN_URL = 1;

    static final String URL_REQUIRED_ERR_MESSAGE = "Url is required.";

    public static final Pattern PATTERN_url = RpcValidation.pattern(
            "^[a-zA-Z0-9@:%._+~#!;=/?&,$'|*(){}\\[\\]-]{1,1024}$");

    static final String URL_PATTERN_ERR_MESSAGE = "Url is invalid.";

    public String url;

    public Ref()
    {
        
    }

    public Ref(String url)
    {
        this.url = url;
    }

    // message method

    public Schema<Ref> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<Ref> SCHEMA = new Schema<Ref>()
    {
        // schema methods

        public Ref newMessage()
        {
            return new Ref();
        }

        public Class<Ref> typeClass()
        {
            return Ref.class;
        }

        public String messageName()
        {
            return Ref.class.getSimpleName();
        }

        public String messageFullName()
        {
            return Ref.class.getName();
        }

        public boolean isInitialized(Ref message)
        {
            // The pattern is checked only when verifyNotNull returns true, so a null url never
            // reaches verifyPattern.
            if(RpcValidation.verifyNotNull(
                    URL_REQUIRED_ERR_MESSAGE,
                    message.url))
            {
                RpcValidation.verifyPattern(
                        URL_PATTERN_ERR_MESSAGE, 
                        message.url, PATTERN_url);
            }
            
            // Returns true whatever the checks above found; the result does not depend on them.
            return true;
        }

        public void mergeFrom(Input input, Ref message) throws IOException
        {
            // readFieldNumber yields 0 at the end of the message, which leaves the loop. Any field
            // number other than 1 is passed to handleUnknownField.
            for(int number = input.readFieldNumber(this);; 
                number = input.readFieldNumber(this))
            {
                switch(number)
                {
                    case 0:
                        return;
                    case FN_URL:
                        message.url = input.readString();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, Ref message) throws IOException
        {
            // url is required on write: a null url throws before anything is written to output.
            if(message.url == null)
                throw new UninitializedMessageException("url", message);
            output.writeString(FN_URL, message.url, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_URL:  return "url";
                default:  return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Any other name, including null, maps to 0, since calling equals on the literal never
            // throws.
            return "url".equals(name) ? FN_URL : 0;
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<Ref> wrappedSchema) throws IOException
    {
        switch(fieldNumber)
        {
            // The true argument marks the copied range as a string, whereas ReplaceTag and
            // TagIndex1 pass false for their byte fields.
            case FN_URL: // basic
                // str
                input.transferByteRangeTo(output, true, fieldNumber, false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<Ref> PIPE_SCHEMA = 
            new Pipe.Schema<Ref>(Ref.SCHEMA)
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
                        Ref.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<Ref> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<Ref> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
}
