/*
 * Defines a request that names an entry key, a tag id and a replacement tag id, along with a
 * protostuff schema that reads, writes and validates it and a pipe schema that copies it field by
 * field. All three fields are required: writeTo throws on any null. isInitialized runs a not-null
 * check for each field, then a key or id format check when that passes, and finally a rule that
 * the two ids differ. mergeFrom accepts fields in any order and leaves absent ones null. The pipe
 * schema loops over incoming field numbers and delegates each to transferField, which re-encodes
 * the ids as fixed32 and copies the key bytes as a raw range.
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
 * Replaces the id of the given tag with the replacement id 
 * inside the bookmark (entry) values.
 */
public final class ReplaceTag implements Message<ReplaceTag>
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
     * The replacement tag id.
     */
    public static final int FN_REPLACEMENT_TAG_ID = 3;

    static final String KEY_REQUIRED_ERR_MESSAGE = "Key is required.";

    static final String KEY_KEY_ERR_MESSAGE = "Key is invalid.";

    static final String TAG_ID_REQUIRED_ERR_MESSAGE = "Tag Id is required.";

    static final String TAG_ID_ID_ERR_MESSAGE = "Tag Id is invalid.";

    static final String REPLACEMENT_TAG_ID_REQUIRED_ERR_MESSAGE = "Replacement Tag Id is required.";

    static final String REPLACEMENT_TAG_ID_ID_ERR_MESSAGE = "Replacement Tag Id is invalid.";

    public byte[] key;

    /**
     * Boxed so that an absent value reads as null, which both validation and writeTo treat as
     * missing.
     */
    public Integer tagId;

    public Integer replacementTagId;

    public ReplaceTag()
    {
        
    }

    public ReplaceTag(byte[] key,
    Integer tagId,
    Integer replacementTagId)
    {
        this.key = key;
        this.tagId = tagId;
        this.replacementTagId = replacementTagId;
    }

    // message method

    public Schema<ReplaceTag> cachedSchema()
    {
        return SCHEMA;
    }

    // schema methods

    static final Schema<ReplaceTag> SCHEMA = new Schema<ReplaceTag>()
    {
        // schema methods

        public ReplaceTag newMessage()
        {
            return new ReplaceTag();
        }

        public Class<ReplaceTag> typeClass()
        {
            return ReplaceTag.class;
        }

        public String messageName()
        {
            return ReplaceTag.class.getSimpleName();
        }

        public String messageFullName()
        {
            return ReplaceTag.class.getName();
        }

        public boolean isInitialized(ReplaceTag message)
        {
            // Each field gets its format check only when its not-null check returns true; key is
            // checked with verifyKey and BookmarkEntry.KIND, as TagIndex1 does for its entry
            // key.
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
            
            if(RpcValidation.verifyNotNull(
                    REPLACEMENT_TAG_ID_REQUIRED_ERR_MESSAGE,
                    message.replacementTagId))
            {
                RpcValidation.verifyId(
                        REPLACEMENT_TAG_ID_ID_ERR_MESSAGE, 
                        message.replacementTagId);
            }
            
            // Compares intValue() rather than the Integer references, because == on two boxed
            // Integers can be false even when both hold the same number. For example, with tagId 5
            // and replacementTagId 5 the replacement is invalid. The null guards skip this rule
            // when either id is missing.
            RpcValidation.invalidIf(
                    message.tagId != null && message.replacementTagId != null
                    && message.tagId.intValue() == message.replacementTagId.intValue(), 
                    "Invalid replacement.");
            
            // The return value is true even when a check above fails.
            return true;
        }

        public void mergeFrom(Input input, ReplaceTag message) throws IOException
        {
            // Field number 0 marks the end of input and returns. A repeated occurrence of a field
            // overwrites the earlier value, and unknown numbers go to handleUnknownField.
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
                        // readFixed32 returns an int that is boxed into the Integer field; no
                        // range check is made while reading.
                        message.tagId = input.readFixed32();
                        break;
                    case FN_REPLACEMENT_TAG_ID:
                        message.replacementTagId = input.readFixed32();
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }


        public void writeTo(Output output, ReplaceTag message) throws IOException
        {
            // Fields are written in number order and each is checked just before it is written, so
            // a null tagId throws after the key has already gone to output.
            if(message.key == null)
                throw new UninitializedMessageException("key", message);
            output.writeByteArray(FN_KEY, message.key, false);

            if(message.tagId == null)
                throw new UninitializedMessageException("tagId", message);
            output.writeFixed32(FN_TAG_ID, message.tagId, false);

            if(message.replacementTagId == null)
                throw new UninitializedMessageException("replacementTagId", message);
            output.writeFixed32(FN_REPLACEMENT_TAG_ID, message.replacementTagId, false);
        }

        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY:  return "key";
                case FN_TAG_ID:  return "tagId";
                case FN_REPLACEMENT_TAG_ID:  return "replacementTagId";
                default:  return null;
            }
        }

        public int getFieldNumber(String name)
        {
            // Looks the name up in fieldMap; an unknown name, or null (HashMap accepts a null
            // key), returns 0.
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }

        // An instance field of the anonymous schema, filled by the initializer block below when
        // SCHEMA is created; getFieldName covers the reverse mapping.
        final HashMap<String,Integer> fieldMap = new HashMap<String,Integer>();
        {
            fieldMap.put("key", FN_KEY);
            fieldMap.put("tagId", FN_TAG_ID);
            fieldMap.put("replacementTagId", FN_REPLACEMENT_TAG_ID);
        }
    };

    public static void transferField(int fieldNumber, Pipe pipe, 
            Input input, Output output, Schema<ReplaceTag> wrappedSchema) throws IOException
    {
        switch(fieldNumber)
        {
            // The key is copied as a raw byte range, with false meaning it is not a UTF-8 string,
            // so its bytes pass through unchanged.
            case FN_KEY: // basic
                // bytes
                input.transferByteRangeTo(output, false, fieldNumber, false);
                break;
            case FN_TAG_ID: // basic
                // fixed32
            {
                // The ids are read and rewritten as fixed32 rather than range-copied, keeping the
                // same field number.
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
            }
                break;
            case FN_REPLACEMENT_TAG_ID: // basic
                // fixed32
            {
                output.writeFixed32(fieldNumber, input.readFixed32(), false);
            }
                break;
            default:
                input.handleUnknownField(fieldNumber, wrappedSchema);
        }
    }

    static final Pipe.Schema<ReplaceTag> PIPE_SCHEMA = 
            new Pipe.Schema<ReplaceTag>(ReplaceTag.SCHEMA)
    {
        protected void transfer(Pipe pipe, Input input, Output output) throws IOException
        {
            // Uses the same end-of-message rule as mergeFrom: 0 returns, and every other number,
            // known or not, goes to transferField, whose default case handles the unknown ones.
            for(int number = input.readFieldNumber(wrappedSchema);; 
                    number = input.readFieldNumber(wrappedSchema))
            {
                switch(number)
                {
                    case 0:
                        return;
                    default:
                        ReplaceTag.transferField(number, pipe, input, output, wrappedSchema);
                }
            }
        }
    };

    public static Schema<ReplaceTag> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<ReplaceTag> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }
}
