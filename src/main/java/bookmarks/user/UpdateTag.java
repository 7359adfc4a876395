/*
 * Carries a request that names a bookmark entry by key, a tag id and a flag choosing removal over
 * addition, as a protostuff message. SCHEMA checks that the key is present and of
 * BookmarkEntry.KIND and that the tag id is present and passes verifyId. It decodes fields 1 to 3
 * and encodes the key and tag id as required, and the flag only when set. PIPE_SCHEMA copies the
 * same fields from an Input to an Output without building an object, one field number at a time
 * through transferField.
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
import java.util.HashMap;

/**
 * Adds or removes a tag on a bookmark entry.
 */
public final class UpdateTag implements Message<UpdateTag>
{

    /**
     * The entry key.
     */
    public static final int FN_KEY = 1;

    /**
     * The tag id.
     */
    public static final int FN_TAG_ID = 2;

    /**
     * Remove instead of add.
     */
    public static final int FN_REMOVE = 3;

    static final String KEY_REQUIRED_ERR_MESSAGE = "Key is required.";

    static final String KEY_KEY_ERR_MESSAGE = "Key is invalid.";

    static final String TAG_ID_REQUIRED_ERR_MESSAGE = "Tag Id is required.";

    static final String TAG_ID_ID_ERR_MESSAGE = "Tag Id is invalid.";

    public byte[] key;

    public Integer tagId;

    /**
     * Primitive, so false is the default: writeTo omits it when false, and mergeFrom leaves it
     * false when absent, so both values round-trip.
     */
    public boolean remove;

    public UpdateTag()
    {
        
    }

    /**
     * Leaves remove false, so a message built here means add unless the field is set afterwards.
     */
    public UpdateTag(byte[] key,
    Integer tagId)
    {
        this.key = key;
        this.tagId = tagId;
    }

    // message method

    public Schema<UpdateTag> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<UpdateTag> SCHEMA = new Schema<UpdateTag>()
    {
        // schema methods

        public UpdateTag newMessage()
        {
            return new UpdateTag();
        }

        public Class<UpdateTag> typeClass()
        {
            return UpdateTag.class;
        }

        public String messageName()
        {
            return UpdateTag.class.getSimpleName();
        }

        public String messageFullName()
        {
            return UpdateTag.class.getName();
        }

        public boolean isInitialized(UpdateTag message)
        {
            // Each deeper check, verifyKey for the key and verifyId for the tag id, runs only when
            // the matching verifyNotNull returns true.
            if(RpcValidation.verifyNotNull(
                    KEY_REQUIRED_ERR_MESSAGE,
                    message.key))
            {
                RpcValidation.verifyKey(
                        KEY_KEY_ERR_MESSAGE, 
                        message.key, BookmarkEntry.KIND);
            }
            if(RpcValidation.verifyNotNull(
                    TAG_ID_REQUIRED_ERR_MESSAGE,
                    message.tagId))
            {
                RpcValidation.verifyId(
                        TAG_ID_ID_ERR_MESSAGE, 
                        message.tagId);
            }
            
            // The method returns true on every path; the checks' outcomes are not carried by the
            // return value.
            return true;
        }

        public void mergeFrom(Input input, UpdateTag message) throws IOException
        {
            // Loops until readFieldNumber returns 0; a repeated field keeps its last value, and
            // unknown numbers go to handleUnknownField.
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
                    case FN_TAG_ID:
                        message.tagId = input.readFixed32();
                        break;
                    case FN_REMOVE:
                        message.remove = input.readBool();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, UpdateTag message) throws IOException
        {
            // The key is written before tagId is checked, so a message with a key but no tag id
            // has already emitted field 1 when the exception naming "tagId" is thrown.
            if(message.key == null)
                throw new UninitializedMessageException("key", message);
            output.writeByteArray(FN_KEY, message.key, false);

            if(message.tagId == null)
                throw new UninitializedMessageException("tagId", message);
            output.writeFixed32(FN_TAG_ID, message.tagId, false);

            // Only true is written; for example remove == false produces just fields 1 and 2.
            if(message.remove) {
                output.writeBool(FN_REMOVE, message.remove, false);
            }
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY:  return "key";
                case FN_TAG_ID:  return "tagId";
                case FN_REMOVE:  return "remove";
                default:  return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // An unknown or null name yields 0, which is never a field number in this schema.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }

        // Filled by the instance initializer below as the anonymous schema is constructed, before
        // any lookup can run.
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("key", FN_KEY);
            fieldMap.put("tagId", FN_TAG_ID);
            fieldMap.put("remove", FN_REMOVE);
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<UpdateTag> wrappedSchema) throws IOException
    {
        switch(fieldNumber)
        {
            case FN_KEY: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            case FN_TAG_ID: // normal
                // fixed32
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
                break;
            case FN_REMOVE: // normal
                // bool
                output.writeBool(fieldNumber, input.readBool(), false);
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<UpdateTag> PIPE_SCHEMA = 
            new Pipe.Schema<UpdateTag>(UpdateTag.SCHEMA)
    {
        protected void transfer(Pipe pipe, Input input, Output output) throws IOException
        {
            // Field number 0 ends the transfer; every other number, known or not, goes to
            // transferField.
            for(int number = input.readFieldNumber(wrappedSchema);; 
                    number = input.readFieldNumber(wrappedSchema))
            {
                switch(number)
                {
                    case 0:
                        return;
                    default:
                        UpdateTag.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<UpdateTag> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<UpdateTag> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
}
