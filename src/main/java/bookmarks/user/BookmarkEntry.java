/*
 * Defines a bookmark record kept as a protostuff-db entity, together with the protostuff schemas
 * that read, write and stream it and several nested request messages built around it. Bytes come
 * in through SCHEMA.mergeFrom, which fills the public fields by field number. They go out through
 * SCHEMA.writeTo. PIPE_SCHEMA copies them field by field through transferField without building an
 * object. The static EM ties the kind, key, revision and update-timestamp fields and the secondary
 * indexes to PIPE_SCHEMA, and mergeFrom(CAS, Query) copies applied compare-and-set values back
 * onto an instance. The nested types M, PList, PNew and PTags reuse these schemas to carry lists
 * of entries, an entry with tag ids, or tag ids with a range key.
 */
package bookmarks.user;

import com.dyuproject.protostuff.ByteString;
import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.KeyBuilder;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcValidation;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.dyuproject.protostuff.WireFormat;
import com.dyuproject.protostuff.ds.CAS;
import com.dyuproject.protostuff.ds.MultiCAS;
import com.dyuproject.protostuff.ds.ParamRangeKey;
import com.dyuproject.protostuffdb.Entity;
import com.dyuproject.protostuffdb.EntityMetadata;
import com.dyuproject.protostuffdb.EntityType;
import com.dyuproject.protostuffdb.Kb;

import java.io.IOException;

/**
 * Bookmark Entry.
 */
public final class BookmarkEntry implements Message<BookmarkEntry>, Entity<BookmarkEntry>
{

    /**
     * Handed to the EntityMetadata constructor in EM as this entity's kind, next to the key,
     * revision and update-timestamp field numbers.
     */
    public static final int KIND = 11;
    
    /**
     * Equals FN_ACTIVE, the highest field number the entity schema reads or writes; M's extra
     * fields 32 and 33 lie above it.
     */
    public static final int LAST_FN = 14;

    /**
     * Field numbers 1 to 14 tag each value on the wire and are shared by mergeFrom, writeTo,
     * transferField, getFieldName, fieldMap, the CAS merge and EM's index and type lookups, so
     * renumbering one changes how existing bytes are read everywhere. M repeats the same numbers
     * for its matching fields.
     */
    public static final int FN_KEY = 1;

    public static final int FN_TS = 2;

    public static final int FN_URL = 3;

    public static final int FN_NORMALIZED = 4;

    public static final int FN_IDENTIFIER = 5;

    public static final int FN_TITLE = 6;

    public static final int FN_NOTES = 7;

    public static final int FN_SER_TAGS = 8;

    public static final int FN_TAG_COUNT = 9;

    public static final int FN_WWW = 10;

    public static final int FN_DATE = 11;

    public static final int FN_REV = 12;

    public static final int FN_UPDATE_TS = 13;

    public static final int FN_ACTIVE = 14;

    public static final int VO_ACTIVE = 1;

    public static final int VO_UPDATE_TS = 10;

    public static final int VO_REV = 15;

    public static final int VO_DATE = 24;

    public static final int VO_WWW = 26;

    public static final int VO_TAG_COUNT = 31;

    /**
     * Index ids 224 to 230 are registered one per field in EM.newIndex; IDX_URL is also the id
     * $$URL builds keys against.
     */
    public static final int IDX_ACTIVE = 224;

    public static final int IDX_URL = 225;

    public static final int IDX_NORMALIZED = 226;

    public static final int IDX_IDENTIFIER = 227;

    public static final int IDX_TAG_COUNT = 228;

    public static final int IDX_DATE = 229;

    public static final int IDX_UPDATE_TS = 230;

    /**
     * Each NOOP_ op is built by asNoop for a single field number; being static, the same five
     * instances are appended by every call to override.
     */
    public static final CAS.Fixed64Op NOOP_TS = CAS.Fixed64Op.asNoop(FN_TS);
    
    public static final CAS.BytesOp NOOP_SER_TAGS = CAS.BytesOp.asNoop(FN_SER_TAGS);

    public static final CAS.Fixed32Op NOOP_TAG_COUNT = CAS.Fixed32Op.asNoop(FN_TAG_COUNT);

    public static final CAS.Fixed32Op NOOP_REV = CAS.Fixed32Op.asNoop(FN_REV);

    public static final CAS.Fixed64Op NOOP_UPDATE_TS = CAS.Fixed64Op.asNoop(FN_UPDATE_TS);

    /**
     * Appends the five shared no-op ops for ts, serTags, tagCount, rev and updateTs to the
     * caller's MultiCAS and returns that same MultiCAS, so the call can sit inside a longer addOp
     * chain.
     */
    public static MultiCAS override(MultiCAS mc)
    {
        return mc
                .addOp(NOOP_TS)
                .addOp(NOOP_SER_TAGS)
                .addOp(NOOP_TAG_COUNT)
                .addOp(NOOP_REV)
                .addOp(NOOP_UPDATE_TS)
                ;
    }

    /**
     * Pattern used by isInitialized in both SCHEMA and M.SCHEMA; it is only applied once
     * verifyNotNull has accepted the url.
     */
    public static final java.util.regex.Pattern PATTERN_url = Ref.PATTERN_url;

    /**
     * Entity key; null on a fresh instance and after provide, and writeTo leaves field 1 out
     * whenever it is null.
     */
    public  byte[] key;

    /**
     * writeTo sends this only when it is non-zero, so a ts of 0 is absent on the wire and reads
     * back as the Java default 0.
     */
    public long ts;

    /**
     * raw url.
     */
    public String url;

    /**
     * normalized url.
     */
    public String normalized = "";

    /**
     * url's identifier
     */
    public String identifier = "";

    /**
     * url's title
     */
    public String title = "";

    /**
     * extra notes
     */
    public String notes = "";

    /**
     * serialized tags
     */
    public byte[] serTags = ByteString.EMPTY_BYTE_ARRAY;

    /**
     * tag count
     */
    public int tagCount = DEFAULT_TAG_COUNT;

    /**
     * www. prefix.
     */
    public boolean www = false;

    /**
     * Flagged as a date by EM.isDateOrDatetime, reported immutable by EM.isMutable and indexed
     * under IDX_DATE; writeTo sends it even when it is DEFAULT_DATE.
     */
    public long date = DEFAULT_DATE;

    /**
     * revision number.
     */
    public int rev = DEFAULT_REV;

    /**
     * update timestamp
     */
    public long updateTs = DEFAULT_UPDATE_TS;

    /**
     * logically deleted when false.
     */
    public boolean active = true;

    /**
     * Messages handed to RpcValidation; M.SCHEMA reuses the url, title and notes messages, so
     * editing them changes both messages' errors.
     */
    static final String URL_REQUIRED_ERR_MESSAGE = "Url is required.";

    static final String URL_PATTERN_ERR_MESSAGE = "Url is invalid.";

    static final String TITLE_LENGTH_ERR_MESSAGE = "Title: too long.";

    static final String NOTES_LENGTH_ERR_MESSAGE = "Notes: too long.";

    /**
     * Used by SCHEMA.newMessage; url stays null here, so writeTo throws
     * UninitializedMessageException until a url is set or merged in.
     */
    public BookmarkEntry()
    {
        
    }

    /**
     * Sets only url; every other field keeps its declared default, for example active true, empty
     * strings and an empty serTags array.
     */
    public BookmarkEntry(final String url)
    {
        this.url = url;
    }

    /**
     * Overwrites the derived and bookkeeping fields in place and returns this for chaining. url,
     * title and notes are left untouched. rev is forced to DEFAULT_REV and active to true no
     * matter what the instance held. The tags array reference is stored as given, so changes the
     * caller makes to that array afterwards show through serTags.
     */
    public BookmarkEntry provide(final long ts, 
            final String normalized,
            final String identifier,
            final byte[] tags,
            final int tagCount,
            final boolean www,
            final long date,
            final long updateTs)
    {
        // After this, getKey returns null and writeTo omits field 1 until setKey is called.
        key = null;

        this.ts = ts;
        this.normalized = normalized;
        this.identifier = identifier;
        this.serTags = tags;
        this.tagCount = tagCount;
        this.www = www;
        this.date = date;
        // rev is not a parameter, so every provided entry restarts at revision 0; for instance an
        // instance with rev 5 comes back with rev 0.
        this.rev = DEFAULT_REV;
        this.updateTs = updateTs;
        this.active = true;

        return this;
    }

    @Override
    public byte[] getKey()
    {
        return key;
    }

    @Override
    public void setKey(byte[] key)
    {
        this.key = key;
    }

    public long getTs()
    {
        return ts;
    }

    @Override
    public void setTs(long ts)
    {
        this.ts = ts;
    }

    /**
     * Returns the single static EM, the same metadata object for every instance.
     */
    @Override
    public EntityMetadata<BookmarkEntry> em()
    {
        return EM;
    }

    @Override
    public Schema<BookmarkEntry> cachedSchema()
    {
        return SCHEMA;
    }

    /**
     * One schema instance shared by every BookmarkEntry; it keeps no per-message state apart from
     * fieldMap, which is filled once when SCHEMA is created.
     */
    static final Schema<BookmarkEntry> SCHEMA = new Schema<BookmarkEntry>()  {

        @Override
        public BookmarkEntry newMessage()
        {
            return new BookmarkEntry();
        }

        public Class<BookmarkEntry> typeClass()
        {
            return BookmarkEntry.class;
        }

        @Override
        public String messageName()
        {
            return BookmarkEntry.class.getSimpleName();
        }

        @Override
        public String messageFullName()
        {
            return BookmarkEntry.class.getName();
        }

        // The url must be non-null and, only when it is, must match PATTERN_url, so a null url
        // reports the required error and skips the pattern check. title and notes are
        // length-checked against 0 to 1024 only when they are not the identical default literal,
        // so the untouched defaults skip validation while any assigned or read string is checked.
        @Override
        public boolean isInitialized(BookmarkEntry message)
        {
            if(RpcValidation.verifyNotNull(URL_REQUIRED_ERR_MESSAGE, message.url))
            {
                RpcValidation.verifyPattern(URL_PATTERN_ERR_MESSAGE, 
                        message.url, PATTERN_url);
            }
            // identity check against the default value
            if(message.title!="")
                RpcValidation.verifyLength(TITLE_LENGTH_ERR_MESSAGE, 
                        message.title, 0, 1024);
            // Same rule as title: only a notes value that is not the default literal object goes
            // through verifyLength with bounds 0 and 1024.
            if(message.notes!="")
                RpcValidation.verifyLength(NOTES_LENGTH_ERR_MESSAGE, 
                        message.notes, 0, 1024);
            // Returns true in every path; the outcome of each check is left to RpcValidation, and
            // only verifyNotNull's result is used, to gate the pattern check.
            return true;
        }

        @Override
        public void mergeFrom(Input input, BookmarkEntry message) throws IOException
        {
            // Reads field numbers until readFieldNumber yields 0, which ends the message; each
            // known number overwrites the matching field, so merging into a populated instance
            // replaces only the fields present in the input.
            for(int number = input.readFieldNumber(this);;
                    number = input.readFieldNumber(this))
            {
                // A number that appears twice is read twice and the later value wins; for example
                // two title fields "a" then "b" leave title as "b".
                switch(number)
                {
                    case 0:
                        return;
                    case FN_KEY:
                        message.key = input.readByteArray();
                        break;
                    case FN_TS:
                        message.ts = input.readFixed64();
                        break;
                    case FN_URL:
                        message.url = input.readString();
                        break;
                    case FN_NORMALIZED:
                        message.normalized = input.readString();
                        break;
                    case FN_IDENTIFIER:
                        message.identifier = input.readString();
                        break;
                    case FN_TITLE:
                        message.title = input.readString();
                        break;
                    case FN_NOTES:
                        message.notes = input.readString();
                        break;
                    case FN_SER_TAGS:
                        message.serTags = input.readByteArray();
                        break;
                    case FN_TAG_COUNT:
                        message.tagCount = input.readFixed32();
                        break;
                    case FN_WWW:
                        message.www = input.readBool();
                        break;
                    case FN_DATE:
                        message.date = input.readFixed64();
                        break;
                    case FN_REV:
                        message.rev = input.readFixed32();
                        break;
                    case FN_UPDATE_TS:
                        message.updateTs = input.readFixed64();
                        break;
                    case FN_ACTIVE:
                        message.active = input.readBool();
                        break;
                    // Numbers outside 1 to 14, including M's 32 and 33, are passed to
                    // handleUnknownField with this schema rather than failing here.
                    default:
                        input.handleUnknownField(number, this);
                }   
            }
        }


        // Writes fields in ascending number order; the trailing false on every call marks each as
        // a non-repeated field.
        @Override
        public void writeTo(Output output, BookmarkEntry message) throws IOException
        {
            if(message.key!=null)
                output.writeByteArray(FN_KEY, message.key, false);

            // A zero ts is skipped entirely, matching mergeFrom, where an absent field leaves the
            // Java default 0.
            if(message.ts!=0)
                output.writeFixed64(FN_TS, message.ts, false);

            // url is the only required field; a null url aborts the write with
            // UninitializedMessageException after key and ts have already been written to the
            // output.
            if(message.url!=null)
                output.writeString(FN_URL, message.url, false);
            else
                throw new UninitializedMessageException("url", message);


            // String and byte fields are skipped only when null, so the "" and empty-array
            // defaults are still written; a new BookmarkEntry("u") sends url "u" followed by empty
            // normalized, identifier, title, notes and serTags.
            if(message.normalized!=null)
                output.writeString(FN_NORMALIZED, message.normalized, false);

            if(message.identifier!=null)
                output.writeString(FN_IDENTIFIER, message.identifier, false);

            if(message.title!=null)
                output.writeString(FN_TITLE, message.title, false);

            if(message.notes!=null)
                output.writeString(FN_NOTES, message.notes, false);

            if(message.serTags!=null)
                output.writeByteArray(FN_SER_TAGS, message.serTags, false);

            // The six primitive fields from tagCount to active are written unconditionally, so
            // even an entry at defaults sends tagCount 0, www false, date 0, rev 0, updateTs 0 and
            // active true.
            output.writeFixed32(FN_TAG_COUNT, message.tagCount, false);

            output.writeBool(FN_WWW, message.www, false);

            output.writeFixed64(FN_DATE, message.date, false);

            
            output.writeFixed32(FN_REV, message.rev, false);

            output.writeFixed64(FN_UPDATE_TS, message.updateTs, false);

            output.writeBool(FN_ACTIVE, message.active, false);

        }

        // Inverse of fieldMap for the 14 entity fields; any other number, including 0, maps to
        // null.
        @Override
        public String getFieldName(int number)
        {
            switch(number)
            {
                case FN_KEY:
                    return "key";
                case FN_TS:
                    return "ts";
                case FN_URL:
                    return "url";
                case FN_NORMALIZED:
                    return "normalized";
                case FN_IDENTIFIER:
                    return "identifier";
                case FN_TITLE:
                    return "title";
                case FN_NOTES:
                    return "notes";
                case FN_SER_TAGS:
                    return "serTags";
                case FN_TAG_COUNT:
                    return "tagCount";
                case FN_WWW:
                    return "www";
                case FN_DATE:
                    return "date";
                case FN_REV:
                    return "rev";
                case FN_UPDATE_TS:
                    return "updateTs";
                case FN_ACTIVE:
                    return "active";
                default:
                    return null;
            }
        }

        // Unknown names map to 0, the same value mergeFrom treats as end of message; "tags" for
        // instance returns 0 here because it belongs to M only.
        @Override
        public int getFieldNumber(String name)
        {
            final Integer number = fieldMap.get(name);
            return number == null ? 0 : number.intValue();
        }
        
        // Filled by the instance initializer block of the anonymous schema when SCHEMA is
        // constructed; it must list the same name-number pairs as getFieldName for lookups to
        // agree both ways.
        final java.util.HashMap<String,Integer> fieldMap = 
            new java.util.HashMap<String,Integer>();
        {
            fieldMap.put("key", FN_KEY);
            fieldMap.put("ts", FN_TS);
            fieldMap.put("url", FN_URL);
            fieldMap.put("normalized", FN_NORMALIZED);
            fieldMap.put("identifier", FN_IDENTIFIER);
            fieldMap.put("title", FN_TITLE);
            fieldMap.put("notes", FN_NOTES);
            fieldMap.put("serTags", FN_SER_TAGS);
            fieldMap.put("tagCount", FN_TAG_COUNT);
            fieldMap.put("www", FN_WWW);
            fieldMap.put("date", FN_DATE);
            fieldMap.put("rev", FN_REV);
            fieldMap.put("updateTs", FN_UPDATE_TS);
            fieldMap.put("active", FN_ACTIVE);
        }
    };

    /**
     * Copies one field from input to output without building a BookmarkEntry, keeping the same
     * field number. String fields use transferByteRangeTo with its utf8 flag true, key and serTags
     * with it false, and the fixed-width and bool fields are read and rewritten at their own
     * width. Every field is transferred as non-repeated.
     */
    public static void transferField(int number, final Pipe pipe,
            final Input input, final Output output, 
            final Schema<BookmarkEntry> wrappedSchema)
            throws IOException
    {
        switch(number)
        {
            case FN_KEY:
                // Key bytes are copied as a raw range, not decoded as text.
                input.transferByteRangeTo(output, false, number, false);
                break;
            case FN_TS:
                // Fixed-width values are decoded and re-encoded rather than copied as bytes, so
                // the output uses the same fixed64 form as writeTo.
                output.writeFixed64(number, input.readFixed64(), false);
                break;
            case FN_URL:
                input.transferByteRangeTo(output, true, number, false);
                break;
            case FN_NORMALIZED:
                input.transferByteRangeTo(output, true, number, false);
                break;
            case FN_IDENTIFIER:
                input.transferByteRangeTo(output, true, number, false);
                break;
            case FN_TITLE:
                input.transferByteRangeTo(output, true, number, false);
                break;
            case FN_NOTES:
                input.transferByteRangeTo(output, true, number, false);
                break;
            case FN_SER_TAGS:
                input.transferByteRangeTo(output, false, number, false);
                break;
            case FN_TAG_COUNT:
                output.writeFixed32(number, input.readFixed32(), false);
                break;
            case FN_WWW:
                output.writeBool(number, input.readBool(), false);
                break;
            case FN_DATE:
                output.writeFixed64(number, input.readFixed64(), false);
                break;
            case FN_REV:
                output.writeFixed32(number, input.readFixed32(), false);
                break;
            case FN_UPDATE_TS:
                output.writeFixed64(number, input.readFixed64(), false);
                break;
            case FN_ACTIVE:
                output.writeBool(number, input.readBool(), false);
                break;
            default:
                // Unknown numbers go to handleUnknownField with the wrapped SCHEMA, as in
                // SCHEMA.mergeFrom.
                input.handleUnknownField(number, wrappedSchema);
        }
    }
    
    /**
     * Streams an encoded BookmarkEntry from input to output through transferField; EM is built
     * over this pipe schema.
     */
    static final Pipe.Schema<BookmarkEntry> PIPE_SCHEMA = new Pipe.Schema<BookmarkEntry>(SCHEMA)
    {
        protected void transfer(Pipe pipe, Input input, Output output)
                throws java.io.IOException
        {
            // Field number 0 ends the loop, as in SCHEMA.mergeFrom; wrappedSchema here is SCHEMA,
            // given to the Pipe.Schema constructor.
            for(int number = input.readFieldNumber(wrappedSchema);;
                    number = input.readFieldNumber(wrappedSchema))
            {
                switch(number)
                {
                    case 0:
                        return;
                    default:
                        BookmarkEntry.transferField(number, pipe, input, output, 
                                wrappedSchema);
                }   
            }
        }
    };

    /**
     * Static accessors used by PList, PNew and other callers that need the schema without an
     * instance.
     */
    public static Schema<BookmarkEntry> getSchema()
    {
        return SCHEMA;
    }

    public static Pipe.Schema<BookmarkEntry> getPipeSchema()
    {
        return PIPE_SCHEMA;
    }

    /**
     * Copies the values of an applied compare-and-set back into this instance. Only title, notes,
     * serTags, tagCount, rev, updateTs and active are handled, each by fetching that field's raw
     * op from the query and casting it to the op class matching the field's wire type. Every other
     * applied field number is ignored, so url, normalized, identifier, www, date, key and ts are
     * never changed here.
     */
    public void mergeFrom(final CAS cas, final CAS.Query query)
    {
        final int[] appliedFields = query.getAppliedFields();
        // The loop runs to getAppliedFieldCount, not to the array length, so entries past the
        // count in appliedFields are never read.
        for(int i = 0, len = query.getAppliedFieldCount(); i < len; i++)
        {
            switch(appliedFields[i])
            {
                case FN_TITLE:
                    // The cast must match the op type stored for the field; title and notes use
                    // StringOp, serTags BytesOp, tagCount and rev Fixed32Op, updateTs Fixed64Op
                    // and active BoolOp.
                    title = ((CAS.StringOp)query.rawOp(
                            BookmarkEntry.FN_TITLE, cas)).getS();
                    break;
                case FN_NOTES:
                    notes = ((CAS.StringOp)query.rawOp(
                            BookmarkEntry.FN_NOTES, cas)).getS();
                    break;
                case FN_SER_TAGS:
                    serTags = ((CAS.BytesOp)query.rawOp(
                            BookmarkEntry.FN_SER_TAGS, cas)).getS();
                    break;
                case FN_TAG_COUNT:
                    tagCount = ((CAS.Fixed32Op)query.rawOp(
                            BookmarkEntry.FN_TAG_COUNT, cas)).getSV();
                    break;
                case FN_REV:
                    rev = ((CAS.Fixed32Op)query.rawOp(
                            BookmarkEntry.FN_REV, cas)).getSV();
                    break;
                case FN_UPDATE_TS:
                    updateTs = ((CAS.Fixed64Op)query.rawOp(
                            BookmarkEntry.FN_UPDATE_TS, cas)).getSV();
                    break;
                case FN_ACTIVE:
                    active = ((CAS.BoolOp)query.rawOp(
                            BookmarkEntry.FN_ACTIVE, cas)).getS();
                    break;
                // Applied fields without a case here leave this instance unchanged.
                default:
                    break;
            }
        }
    }

    /**
     * Compile-time constants, so the field initializers and provide that read them above see these
     * values even though they are declared later.
     */
    public static final int DEFAULT_TAG_COUNT = 0;

    public static final long DEFAULT_DATE = 0;

    public static final int DEFAULT_REV = 0;

    public static final long DEFAULT_UPDATE_TS = 0;

    /**
     * The entity metadata pairs PIPE_SCHEMA with KIND and FN_KEY, then passes FN_REV and
     * FN_UPDATE_TS after a null slot, with a final null slot; the overrides below answer per-field
     * questions about indexes, dates, mutability, wire types and validation.
     */
    public static final EntityMetadata<BookmarkEntry> EM = new EntityMetadata<BookmarkEntry>(
            BookmarkEntry.PIPE_SCHEMA, 
            BookmarkEntry.KIND,
            BookmarkEntry.FN_KEY,
            EntityType.DEFAULT, 
            null, 
            BookmarkEntry.FN_REV,
            BookmarkEntry.FN_UPDATE_TS, 
            null)
    {
        @Override
        public Index newIndex()
        {
            // Registers one index per IDX_ constant, each paired with its field number; the three
            // string fields url, normalized and identifier are passed as positive numbers, while
            // active, tagCount, date and updateTs are passed negated.
            return Index.newBuilder(this)
                    .add(BookmarkEntry.IDX_ACTIVE, -BookmarkEntry.FN_ACTIVE, 128, 0, 128)
                    .add(BookmarkEntry.IDX_URL, BookmarkEntry.FN_URL, 128, 0, 128)
                    .add(BookmarkEntry.IDX_NORMALIZED, BookmarkEntry.FN_NORMALIZED, 128, 0, 4)
                    .add(BookmarkEntry.IDX_IDENTIFIER, BookmarkEntry.FN_IDENTIFIER, 128, 0, 128)
                    .add(BookmarkEntry.IDX_TAG_COUNT, -BookmarkEntry.FN_TAG_COUNT, 128, 0, 128)
                    .add(BookmarkEntry.IDX_DATE, -BookmarkEntry.FN_DATE, 128, 0, 128)
                    .add(BookmarkEntry.IDX_UPDATE_TS, -BookmarkEntry.FN_UPDATE_TS, 128, 0, 128)
                    .build();
        }

        // Only date and updateTs are treated as date values; ts is not, and every other number
        // returns false.
        @Override
        public boolean isDateOrDatetime(int field)
        {
            switch(field)
            {
                case FN_DATE:
                    return true;

                case FN_UPDATE_TS:
                    return true;

                default:
                    return false;
            }
        }

        // url, normalized, identifier, www and date report immutable; every other number,
        // including key, ts and numbers with no field, reports mutable. The CAS merge above only
        // handles fields this method reports mutable.
        @Override
        public boolean isMutable(int field)
        {
            switch(field)
            {
                case FN_URL:
                    return false;
                case FN_NORMALIZED:
                    return false;
                case FN_IDENTIFIER:
                    return false;
                case FN_WWW:
                    return false;
                case FN_DATE:
                    return false;
                default:
                    return true;
            }
        }

        // Maps field numbers to wire types for the twelve fields from url to active; key, ts and
        // unknown numbers return null.
        @Override
        public WireFormat.FieldType getFieldType(int field)
        {
            switch(field)
            {
                case BookmarkEntry.FN_URL:
                    return WireFormat.FieldType.STRING;
                case BookmarkEntry.FN_NORMALIZED:
                    return WireFormat.FieldType.STRING;
                case BookmarkEntry.FN_IDENTIFIER:
                    return WireFormat.FieldType.STRING;
                case BookmarkEntry.FN_TITLE:
                    return WireFormat.FieldType.STRING;
                case BookmarkEntry.FN_NOTES:
                    return WireFormat.FieldType.STRING;
                case BookmarkEntry.FN_SER_TAGS:
                    return WireFormat.FieldType.BYTES;
                case BookmarkEntry.FN_TAG_COUNT:
                    return WireFormat.FieldType.FIXED32;
                case BookmarkEntry.FN_WWW:
                    return WireFormat.FieldType.BOOL;
                case BookmarkEntry.FN_DATE:
                    return WireFormat.FieldType.FIXED64;
                case BookmarkEntry.FN_REV:
                    return WireFormat.FieldType.FIXED32;
                case BookmarkEntry.FN_UPDATE_TS:
                    return WireFormat.FieldType.FIXED64;
                case BookmarkEntry.FN_ACTIVE:
                    return WireFormat.FieldType.BOOL;
                default:
                    return null;
            }
        }

        // Applies the same 0 to 1024 length bounds and messages as isInitialized to title and
        // notes given as text; every other field is accepted without a check.
        @Override
        public boolean isValid(int field, String propertyValue)
        {
            switch(field)
            {
                case BookmarkEntry.FN_TITLE:
                    return RpcValidation.verifyLength(
                            BookmarkEntry.TITLE_LENGTH_ERR_MESSAGE, 
                            propertyValue, 0, 1024);
                case BookmarkEntry.FN_NOTES:
                    return RpcValidation.verifyLength(
                            BookmarkEntry.NOTES_LENGTH_ERR_MESSAGE, 
                            propertyValue, 0, 1024);
                default:
                    return true;
            }
        }
    };
    
    /**
     * Builds a lookup key on the IDX_URL index from a url string via Kb.byS, using EM and writing
     * into the caller's KeyBuilder, which is returned.
     */
    public static KeyBuilder $$URL(final KeyBuilder kb, final String value)
    {
        return Kb.byS(BookmarkEntry.IDX_URL, value, BookmarkEntry.EM, kb);
    }
    
    /**
     * Same as the String overload but reads the url from value[offset, offset + length) of a byte
     * array.
     */
    public static KeyBuilder $$URL(final KeyBuilder kb, final byte[] value, 
            int offset, int length)
    {
        return Kb.byS(BookmarkEntry.IDX_URL, value, offset, length, 
                BookmarkEntry.EM, kb);
    }

    /**
     * Plain message that mirrors the entity's field numbers 1 to 14 and adds pageKey (32) and a
     * repeated tags list (33). Its fields start null or zero, and www and active are boxed
     * Booleans, so writeTo can leave out anything that was never set. url and pageKey are the two
     * required values.
     */
    public static final class M implements Message<M>
    {

        public static final int FN_KEY = 1;

        public static final int FN_TS = 2;

        public static final int FN_URL = 3;

        public static final int FN_NORMALIZED = 4;

        public static final int FN_IDENTIFIER = 5;

        public static final int FN_TITLE = 6;

        public static final int FN_NOTES = 7;

        public static final int FN_SER_TAGS = 8;

        public static final int FN_TAG_COUNT = 9;

        public static final int FN_WWW = 10;

        public static final int FN_DATE = 11;

        public static final int FN_REV = 12;

        public static final int FN_UPDATE_TS = 13;

        public static final int FN_ACTIVE = 14;

        /**
         * Numbers 32 and 33 sit above LAST_FN, so they never collide with entity fields;
         * BookmarkEntry.SCHEMA treats them as unknown.
         */
        public static final int FN_PAGE_KEY = 32;

        public static final int FN_TAGS = 33;

        public byte[] key;

        public long ts;

        public String url;

        public String normalized;

        public String identifier;

        public String title;

        public String notes;

        public byte[] serTags;

        public int tagCount;

        /**
         * Boxed so that an unset value stays null and is skipped by writeTo, while false is still
         * sent when explicitly set.
         */
        public Boolean www;

        public long date;

        public int rev;

        public long updateTs;

        public Boolean active;

        /**
         * Required by both isInitialized and writeTo.
         */
        public byte[] pageKey;

        /**
         * Created lazily by addTags or mergeFrom; null means no tags, and writeTo then writes
         * none.
         */
        public java.util.List<String> tags;


        static final String PAGE_KEY_REQUIRED_ERR_MESSAGE = "Page Key is required.";

        public M()
        {
            
        }

        /**
         * Sets the two values writeTo requires; everything else stays null or zero and is omitted
         * on write.
         */
        public M(final String url, final byte[] pageKey)
        {
            this.url = url;

            this.pageKey = pageKey;
        }

        /**
         * Appends a single string per call despite the parameter name, creating the list on first
         * use.
         */
        public void addTags(final String tags)
        {
            if(this.tags == null)
                this.tags = new java.util.ArrayList<String>();
            this.tags.add(tags);
        }

        @Override
        public Schema<M> cachedSchema()
        {
            return SCHEMA;
        }

        static final Schema<M> SCHEMA = new Schema<M>()  {

            @Override
            public M newMessage()
            {
                return new M();
            }

            public Class<M> typeClass()
            {
                return M.class;
            }

            @Override
            public String messageName()
            {
                return M.class.getSimpleName();
            }

            @Override
            public String messageFullName()
            {
                return M.class.getName();
            }

            // Same url checks as the entity schema, but title and notes are checked whenever
            // non-null because M has no default strings. pageKey is then checked for null, and the
            // method returns true regardless of the outcomes.
            @Override
            public boolean isInitialized(M message)
            {
                if(RpcValidation.verifyNotNull(URL_REQUIRED_ERR_MESSAGE, message.url))
                {
                    RpcValidation.verifyPattern(URL_PATTERN_ERR_MESSAGE, 
                            message.url, PATTERN_url);
                }
                if(message.title!=null)
                    RpcValidation.verifyLength(TITLE_LENGTH_ERR_MESSAGE, 
                            message.title, 0, 1024);
                if(message.notes!=null)
                    RpcValidation.verifyLength(NOTES_LENGTH_ERR_MESSAGE, 
                            message.notes, 0, 1024);
                RpcValidation.verifyNotNull(PAGE_KEY_REQUIRED_ERR_MESSAGE, 
                        message.pageKey);
                return true;
            }

            // Reads until field number 0; scalar fields overwrite, while pageKey replaces and tags
            // accumulate. Merging twice into the same M therefore keeps the latest scalars and
            // appends the tags of both inputs.
            @Override
            public void mergeFrom(Input input, M message) throws IOException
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
                        case FN_TS:
                            message.ts = input.readFixed64();
                            break;
                        case FN_URL:
                            message.url = input.readString();
                            break;
                        case FN_NORMALIZED:
                            message.normalized = input.readString();
                            break;
                        case FN_IDENTIFIER:
                            message.identifier = input.readString();
                            break;
                        case FN_TITLE:
                            message.title = input.readString();
                            break;
                        case FN_NOTES:
                            message.notes = input.readString();
                            break;
                        case FN_SER_TAGS:
                            message.serTags = input.readByteArray();
                            break;
                        case FN_TAG_COUNT:
                            message.tagCount = input.readFixed32();
                            break;
                        case FN_WWW:
                            message.www = input.readBool();
                            break;
                        case FN_DATE:
                            message.date = input.readFixed64();
                            break;
                        case FN_REV:
                            message.rev = input.readFixed32();
                            break;
                        case FN_UPDATE_TS:
                            message.updateTs = input.readFixed64();
                            break;
                        case FN_ACTIVE:
                            message.active = input.readBool();
                            break;
                        case FN_PAGE_KEY:
                            message.pageKey = input.readByteArray();
                            break;
                        // Each occurrence of field 33 adds one string, so three tags fields in the
                        // input yield a list of three in the order read.
                        case FN_TAGS:
                            if(message.tags == null)
                                message.tags = new java.util.ArrayList<String>();
                            message.tags.add(input.readString());
                            break;
                        default:
                            input.handleUnknownField(number, this);
                    }   
                }
            }


            // Unlike the entity schema, every optional field here is written only when non-null or
            // non-zero, so a rev of 0 or a tagCount of 0 is left out and reads back as 0 anyway. A
            // null url or pageKey aborts with UninitializedMessageException. By the time pageKey
            // is checked, the earlier fields have already been written.
            @Override
            public void writeTo(Output output, M message) throws IOException
            {
                if(message.key!=null)
                    output.writeByteArray(FN_KEY, message.key, false);

                if(message.ts!=0)
                    output.writeFixed64(FN_TS, message.ts, false);

                if(message.url!=null)
                    output.writeString(FN_URL, message.url, false);
                else
                    throw new UninitializedMessageException("url", message);


                if(message.normalized!=null)
                    output.writeString(FN_NORMALIZED, message.normalized, false);

                if(message.identifier!=null)
                    output.writeString(FN_IDENTIFIER, message.identifier, false);

                if(message.title!=null)
                    output.writeString(FN_TITLE, message.title, false);

                if(message.notes!=null)
                    output.writeString(FN_NOTES, message.notes, false);

                if(message.serTags!=null)
                    output.writeByteArray(FN_SER_TAGS, message.serTags, false);

                if(message.tagCount!=0)
                    output.writeFixed32(FN_TAG_COUNT, message.tagCount, false);

                // The Boolean is unboxed for writeBool; the null check keeps that unboxing from
                // running on an unset value.
                if(message.www!=null)
                    output.writeBool(FN_WWW, message.www, false);

                if(message.date!=0)
                    output.writeFixed64(FN_DATE, message.date, false);

                if(message.rev!=0)
                    output.writeFixed32(FN_REV, message.rev, false);

                if(message.updateTs!=0)
                    output.writeFixed64(FN_UPDATE_TS, message.updateTs, false);

                if(message.active!=null)
                    output.writeBool(FN_ACTIVE, message.active, false);

                // pageKey is checked after all scalar fields, so a null pageKey throws after they
                // have been written.
                if(message.pageKey!=null)
                    output.writeByteArray(FN_PAGE_KEY, message.pageKey, false);
                else
                    throw new UninitializedMessageException("pageKey", message);

                // Each non-null tag is written as its own repeated field 33; null elements in the
                // list are dropped silently.
                if(message.tags!=null)
                {
                    for(String v : message.tags)
                    {
                        if(v!=null)
                            output.writeString(FN_TAGS, v, true);
                    }
                }
            }

            @Override
            public String getFieldName(int number)
            {
                switch(number)
                {
                    case FN_KEY:
                        return "key";
                    case FN_TS:
                        return "ts";
                    case FN_URL:
                        return "url";
                    case FN_NORMALIZED:
                        return "normalized";
                    case FN_IDENTIFIER:
                        return "identifier";
                    case FN_TITLE:
                        return "title";
                    case FN_NOTES:
                        return "notes";
                    case FN_SER_TAGS:
                        return "serTags";
                    case FN_TAG_COUNT:
                        return "tagCount";
                    case FN_WWW:
                        return "www";
                    case FN_DATE:
                        return "date";
                    case FN_REV:
                        return "rev";
                    case FN_UPDATE_TS:
                        return "updateTs";
                    case FN_ACTIVE:
                        return "active";
                    case FN_PAGE_KEY:
                        return "pageKey";
                    case FN_TAGS:
                        return "tags";
                    default:
                        return null;
                }
            }

            @Override
            public int getFieldNumber(String name)
            {
                final Integer number = fieldMap.get(name);
                return number == null ? 0 : number.intValue();
            }
            
            // Filled once when M.SCHEMA is created; it adds "pageKey" and "tags" to the entity's
            // 14 names and must stay in step with getFieldName.
            final java.util.HashMap<String,Integer> fieldMap = 
                new java.util.HashMap<String,Integer>();
            {
                fieldMap.put("key", FN_KEY);
                fieldMap.put("ts", FN_TS);
                fieldMap.put("url", FN_URL);
                fieldMap.put("normalized", FN_NORMALIZED);
                fieldMap.put("identifier", FN_IDENTIFIER);
                fieldMap.put("title", FN_TITLE);
                fieldMap.put("notes", FN_NOTES);
                fieldMap.put("serTags", FN_SER_TAGS);
                fieldMap.put("tagCount", FN_TAG_COUNT);
                fieldMap.put("www", FN_WWW);
                fieldMap.put("date", FN_DATE);
                fieldMap.put("rev", FN_REV);
                fieldMap.put("updateTs", FN_UPDATE_TS);
                fieldMap.put("active", FN_ACTIVE);
                fieldMap.put("pageKey", FN_PAGE_KEY);
                fieldMap.put("tags", FN_TAGS);
            }
        };

        /**
         * Same per-field copying as BookmarkEntry.transferField, plus pageKey as raw bytes and
         * tags as UTF-8 text, with tags the only field marked repeated.
         */
        public static void transferField(int number, final Pipe pipe,
                final Input input, final Output output, 
                final Schema<M> wrappedSchema)
                throws IOException
        {
            switch(number)
            {
                case FN_KEY:
                    input.transferByteRangeTo(output, false, number, false);
                    break;
                case FN_TS:
                    output.writeFixed64(number, input.readFixed64(), false);
                    break;
                case FN_URL:
                    input.transferByteRangeTo(output, true, number, false);
                    break;
                case FN_NORMALIZED:
                    input.transferByteRangeTo(output, true, number, false);
                    break;
                case FN_IDENTIFIER:
                    input.transferByteRangeTo(output, true, number, false);
                    break;
                case FN_TITLE:
                    input.transferByteRangeTo(output, true, number, false);
                    break;
                case FN_NOTES:
                    input.transferByteRangeTo(output, true, number, false);
                    break;
                case FN_SER_TAGS:
                    input.transferByteRangeTo(output, false, number, false);
                    break;
                case FN_TAG_COUNT:
                    output.writeFixed32(number, input.readFixed32(), false);
                    break;
                case FN_WWW:
                    output.writeBool(number, input.readBool(), false);
                    break;
                case FN_DATE:
                    output.writeFixed64(number, input.readFixed64(), false);
                    break;
                case FN_REV:
                    output.writeFixed32(number, input.readFixed32(), false);
                    break;
                case FN_UPDATE_TS:
                    output.writeFixed64(number, input.readFixed64(), false);
                    break;
                case FN_ACTIVE:
                    output.writeBool(number, input.readBool(), false);
                    break;
                case FN_PAGE_KEY:
                    input.transferByteRangeTo(output, false, number, false);
                    break;
                case FN_TAGS:
                    // The last argument true marks each tags value as one element of a repeated
                    // field, matching writeTo.
                    input.transferByteRangeTo(output, true, number, true);
                    break;
                default:
                    input.handleUnknownField(number, wrappedSchema);
            }
        }
        
        /**
         * Streams an encoded M through M.transferField until field number 0.
         */
        static final Pipe.Schema<M> PIPE_SCHEMA = new Pipe.Schema<M>(
                M.SCHEMA)
        {
            protected void transfer(Pipe pipe, Input input, Output output)
                    throws java.io.IOException
            {
                for(int number = input.readFieldNumber(wrappedSchema);;
                        number = input.readFieldNumber(wrappedSchema))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        default:
                            M.transferField(number, pipe, input, output, 
                                    wrappedSchema);
                    }   
                }
            }
        };

        public static Schema<M> getSchema()
        {
            return SCHEMA;
        }

        public static Pipe.Schema<M> getPipeSchema()
        {
            return PIPE_SCHEMA;
        }

        /**
         * List of M messages under field 1; an empty or null list writes nothing, and
         * isInitialized accepts any content.
         */
        public static final class PList implements Message<PList>
        {

            public static final int FN_P = 1;


            public java.util.List<M> p;

            public PList()
            {
                
            }

            public void addP(final M p)
            {
                if(this.p == null)
                    this.p = new java.util.ArrayList<M>();
                this.p.add(p);
            }

            @Override
            public Schema<PList> cachedSchema()
            {
                return SCHEMA;
            }

            static final Schema<PList> SCHEMA = new Schema<PList>()  {

                @Override
                public PList newMessage()
                {
                    return new PList();
                }

                public Class<PList> typeClass()
                {
                    return PList.class;
                }

                @Override
                public String messageName()
                {
                    return PList.class.getSimpleName();
                }

                @Override
                public String messageFullName()
                {
                    return PList.class.getName();
                }

                @Override
                public boolean isInitialized(PList message)
                {
                    return true;
                }

                @Override
                public void mergeFrom(Input input, PList message) throws IOException
                {
                    for(int number = input.readFieldNumber(this);;
                            number = input.readFieldNumber(this))
                    {
                        switch(number)
                        {
                            case 0:
                                return;
                            case FN_P:
                                if(message.p == null)
                                    message.p = new java.util.ArrayList<M>();
                                // Each field 1 occurrence decodes into a fresh M, because
                                // mergeObject receives null, and is appended; a list already in
                                // the message is kept and extended.
                                message.p.add(input.mergeObject(null, M.getSchema()));
                                break;
                            default:
                                input.handleUnknownField(number, this);
                        }   
                    }
                }


                @Override
                public void writeTo(Output output, PList message) throws IOException
                {
                    // Null entries are skipped, so a list of [a, null, b] is written and read back
                    // as two elements.
                    if(message.p!=null)
                    {
                        for(M v : message.p)
                        {
                            if(v!=null)
                                output.writeObject(FN_P, v, M.getSchema(), true);
                        }
                    }
                }

                @Override
                public String getFieldName(int number)
                {
                    switch(number)
                    {
                        case FN_P:
                            return "p";
                        default:
                            return null;
                    }
                }

                @Override
                public int getFieldNumber(String name)
                {
                    // Matches only the exact one-character name "p" without a map lookup; any
                    // other name, including "", returns 0.
                    return (1 == name.length()
                            && 'p' == name.charAt(0)) ? FN_P : 0;
                }
            };

            public static void transferField(int number, final Pipe pipe,
                    final Input input, final Output output, 
                    final Schema<PList> wrappedSchema)
                    throws IOException
            {
                switch(number)
                {
                    // Nested M values are streamed through M's pipe schema instead of being
                    // decoded into objects.
                    case FN_P:
                        output.writeObject(number, pipe, M.getPipeSchema(), 
                                true);
                        break;
                    default:
                        input.handleUnknownField(number, wrappedSchema);
                }
            }
            
            static final Pipe.Schema<PList> PIPE_SCHEMA = new Pipe.Schema<PList>(
                    PList.SCHEMA)
            {
                protected void transfer(Pipe pipe, Input input, Output output)
                        throws java.io.IOException
                {
                    for(int number = input.readFieldNumber(wrappedSchema);;
                            number = input.readFieldNumber(wrappedSchema))
                    {
                        switch(number)
                        {
                            case 0:
                                return;
                            default:
                                PList.transferField(number, pipe, input, output, 
                                        wrappedSchema);
                        }   
                    }
                }
            };

            public static Schema<PList> getSchema()
            {
                return SCHEMA;
            }

            public static Pipe.Schema<PList> getPipeSchema()
            {
                return PIPE_SCHEMA;
            }
        }

    }

    /**
     * List of BookmarkEntry values under field 1, with the same structure as M.PList but using the
     * entity's schemas; writeTo on each element still throws if its url is null.
     */
    public static final class PList implements Message<PList>
    {

        public static final int FN_P = 1;


        public java.util.List<BookmarkEntry> p;

        public PList()
        {
            
        }

        public void addP(final BookmarkEntry p)
        {
            if(this.p == null)
                this.p = new java.util.ArrayList<BookmarkEntry>();
            this.p.add(p);
        }

        @Override
        public Schema<PList> cachedSchema()
        {
            return SCHEMA;
        }

        static final Schema<PList> SCHEMA = new Schema<PList>()  {

            @Override
            public PList newMessage()
            {
                return new PList();
            }

            public Class<PList> typeClass()
            {
                return PList.class;
            }

            @Override
            public String messageName()
            {
                return PList.class.getSimpleName();
            }

            @Override
            public String messageFullName()
            {
                return PList.class.getName();
            }

            @Override
            public boolean isInitialized(PList message)
            {
                return true;
            }

            @Override
            public void mergeFrom(Input input, PList message) throws IOException
            {
                for(int number = input.readFieldNumber(this);;
                        number = input.readFieldNumber(this))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        case FN_P:
                            if(message.p == null)
                                message.p = new java.util.ArrayList<BookmarkEntry>();
                            // A new BookmarkEntry is built for every occurrence of field 1, so its
                            // defaults apply to fields that element doesn't carry.
                            message.p.add(input.mergeObject(null, BookmarkEntry.getSchema()));
                            break;
                        default:
                            input.handleUnknownField(number, this);
                    }   
                }
            }


            @Override
            public void writeTo(Output output, PList message) throws IOException
            {
                if(message.p!=null)
                {
                    for(BookmarkEntry v : message.p)
                    {
                        // Null elements are skipped; each non-null entry is written as a repeated
                        // nested message.
                        if(v!=null)
                            output.writeObject(FN_P, v, BookmarkEntry.getSchema(), true);
                    }
                }
            }

            @Override
            public String getFieldName(int number)
            {
                switch(number)
                {
                    case FN_P:
                        return "p";
                    default:
                        return null;
                }
            }

            @Override
            public int getFieldNumber(String name)
            {
                // Only the exact name "p" maps to FN_P.
                return (1 == name.length()
                        && 'p' == name.charAt(0)) ? FN_P : 0;
            }
        };

        public static void transferField(int number, final Pipe pipe,
                final Input input, final Output output, 
                final Schema<PList> wrappedSchema)
                throws IOException
        {
            switch(number)
            {
                case FN_P:
                    // Each nested entry is streamed through BookmarkEntry's pipe schema.
                    output.writeObject(number, pipe, BookmarkEntry.getPipeSchema(), 
                            true);
                    break;
                default:
                    input.handleUnknownField(number, wrappedSchema);
            }
        }
        
        static final Pipe.Schema<PList> PIPE_SCHEMA = new Pipe.Schema<PList>(
                PList.SCHEMA)
        {
            protected void transfer(Pipe pipe, Input input, Output output)
                    throws java.io.IOException
            {
                for(int number = input.readFieldNumber(wrappedSchema);;
                        number = input.readFieldNumber(wrappedSchema))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        default:
                            PList.transferField(number, pipe, input, output, 
                                    wrappedSchema);
                    }   
                }
            }
        };

        public static Schema<PList> getSchema()
        {
            return SCHEMA;
        }

        public static Pipe.Schema<PList> getPipeSchema()
        {
            return PIPE_SCHEMA;
        }
    }

    /**
     * Carries one required BookmarkEntry p and an optional repeated list of Integer tag ids sent
     * as fixed32; isInitialized checks only p, and writeTo throws when p is null.
     */
    public static final class PNew implements Message<PNew>
    {

        public static final int FN_P = 1;

        public static final int FN_TAGS = 2;


        public BookmarkEntry p;

        /**
         * Created lazily by addTags or mergeFrom; writeTo skips null elements.
         */
        public java.util.List<Integer> tags;

        public PNew()
        {
            
        }

        public PNew(final BookmarkEntry p)
        {
            this.p = p;
        }

        /**
         * Appends one id per call, creating the list on first use.
         */
        public void addTags(final Integer tags)
        {
            if(this.tags == null)
                this.tags = new java.util.ArrayList<Integer>();
            this.tags.add(tags);
        }

        @Override
        public Schema<PNew> cachedSchema()
        {
            return SCHEMA;
        }

        static final Schema<PNew> SCHEMA = new Schema<PNew>()  {

            @Override
            public PNew newMessage()
            {
                return new PNew();
            }

            public Class<PNew> typeClass()
            {
                return PNew.class;
            }

            @Override
            public String messageName()
            {
                return PNew.class.getSimpleName();
            }

            @Override
            public String messageFullName()
            {
                return PNew.class.getName();
            }

            @Override
            public boolean isInitialized(PNew message)
            {
                // Only p is checked; the result is ignored and true is returned, while tags may be
                // null or empty.
                RpcValidation.verifyNotNull(P_REQUIRED_ERR_MESSAGE, message.p);
                return true;
            }

            @Override
            public void mergeFrom(Input input, PNew message) throws IOException
            {
                for(int number = input.readFieldNumber(this);;
                        number = input.readFieldNumber(this))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        case FN_P:
                            // Passing the current p to mergeObject means repeated p fields merge
                            // into one entry rather than replacing it, unlike PList, which builds
                            // a fresh entry each time.
                            message.p = input.mergeObject(message.p, BookmarkEntry.getSchema());
                            break;
                        case FN_TAGS:
                            if(message.tags == null)
                                message.tags = new java.util.ArrayList<Integer>();
                            // Each field 2 occurrence appends one fixed32 value, keeping wire
                            // order.
                            message.tags.add(input.readFixed32());
                            break;
                        default:
                            input.handleUnknownField(number, this);
                    }   
                }
            }


            @Override
            public void writeTo(Output output, PNew message) throws IOException
            {
                // p is written as a single non-repeated nested message; a null p aborts with
                // UninitializedMessageException before any tag is written.
                if(message.p!=null)
                    output.writeObject(FN_P, message.p, BookmarkEntry.getSchema(), false);
                else
                    throw new UninitializedMessageException("p", message);

                if(message.tags!=null)
                {
                    for(Integer v : message.tags)
                    {
                        // Null Integers are skipped; each other id becomes one repeated fixed32
                        // field.
                        if(v!=null)
                            output.writeFixed32(FN_TAGS, v, true);
                    }
                }
            }

            @Override
            public String getFieldName(int number)
            {
                switch(number)
                {
                    case FN_P:
                        return "p";
                    case FN_TAGS:
                        return "tags";
                    default:
                        return null;
                }
            }

            @Override
            public int getFieldNumber(String name)
            {
                final Integer number = fieldMap.get(name);
                return number == null ? 0 : number.intValue();
            }
            
            final java.util.HashMap<String,Integer> fieldMap = 
                new java.util.HashMap<String,Integer>();
            {
                fieldMap.put("p", FN_P);
                fieldMap.put("tags", FN_TAGS);
            }
        };

        public static void transferField(int number, final Pipe pipe,
                final Input input, final Output output, 
                final Schema<PNew> wrappedSchema)
                throws IOException
        {
            switch(number)
            {
                case FN_P:
                    // p is streamed through BookmarkEntry's pipe schema as a non-repeated nested
                    // message.
                    output.writeObject(number, pipe, BookmarkEntry.getPipeSchema(), 
                            false);
                    break;
                case FN_TAGS:
                    // Tag ids are decoded and rewritten as repeated fixed32, matching writeTo.
                    output.writeFixed32(number, input.readFixed32(), true);
                    break;
                default:
                    input.handleUnknownField(number, wrappedSchema);
            }
        }
        
        static final Pipe.Schema<PNew> PIPE_SCHEMA = new Pipe.Schema<PNew>(
                PNew.SCHEMA)
        {
            protected void transfer(Pipe pipe, Input input, Output output)
                    throws java.io.IOException
            {
                for(int number = input.readFieldNumber(wrappedSchema);;
                        number = input.readFieldNumber(wrappedSchema))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        default:
                            PNew.transferField(number, pipe, input, output, 
                                    wrappedSchema);
                    }   
                }
            }
        };

        public static Schema<PNew> getSchema()
        {
            return SCHEMA;
        }

        public static Pipe.Schema<PNew> getPipeSchema()
        {
            return PIPE_SCHEMA;
        }

        /**
         * Message passed to verifyNotNull when p is missing.
         */
        static final String P_REQUIRED_ERR_MESSAGE = "P is required.";

    }

    /**
     * Pairs a list of integer tag ids with a required ParamRangeKey. isInitialized expects between
     * one and four ids and a non-null prk. writeTo sends the ids first as repeated fixed32, then
     * prk as a nested message.
     */
    public static final class PTags implements Message<PTags>
    {

        public static final int FN_TAG_ID = 1;

        public static final int FN_PRK = 2;


        /**
         * Holds 1 to 4 ids when isInitialized's size rule holds; stays null until addTagId or
         * mergeFrom adds one.
         */
        public java.util.List<Integer> tagId;

        public ParamRangeKey prk;

        public PTags()
        {
            
        }

        public PTags(final ParamRangeKey prk)
        {
            this.prk = prk;
        }

        /**
         * Appends one id per call, creating the list on first use.
         */
        public void addTagId(final Integer tagId)
        {
            if(this.tagId == null)
                this.tagId = new java.util.ArrayList<Integer>();
            this.tagId.add(tagId);
        }

        @Override
        public Schema<PTags> cachedSchema()
        {
            return SCHEMA;
        }

        static final Schema<PTags> SCHEMA = new Schema<PTags>()  {

            @Override
            public PTags newMessage()
            {
                return new PTags();
            }

            public Class<PTags> typeClass()
            {
                return PTags.class;
            }

            @Override
            public String messageName()
            {
                return PTags.class.getSimpleName();
            }

            @Override
            public String messageFullName()
            {
                return PTags.class.getName();
            }

            @Override
            public boolean isInitialized(PTags message)
            {
                // A null tagId list is reported as not-null failure before the size check runs on
                // the same list.
                RpcValidation.verifyNotNull(TAG_ID_NOT_NULL_ERR_MESSAGE, message.tagId);
                // Size bounds 1 and 4 are passed to verifySize; for example five ids or an empty
                // list are outside them.
                RpcValidation.verifySize(TAG_ID_SIZE_ERR_MESSAGE, message.tagId, 1, 4);
                RpcValidation.verifyNotNull(PRK_REQUIRED_ERR_MESSAGE, message.prk);
                return true;
            }

            @Override
            public void mergeFrom(Input input, PTags message) throws IOException
            {
                for(int number = input.readFieldNumber(this);;
                        number = input.readFieldNumber(this))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        case FN_TAG_ID:
                            if(message.tagId == null)
                                message.tagId = new java.util.ArrayList<Integer>();
                            // Each field 1 occurrence appends one id, so merging twice accumulates
                            // ids from both inputs.
                            message.tagId.add(input.readFixed32());
                            break;
                        case FN_PRK:
                            // Merges into any existing prk, so repeated prk fields combine instead
                            // of replacing one another.
                            message.prk = input.mergeObject(message.prk, ParamRangeKey.getSchema());
                            break;
                        default:
                            input.handleUnknownField(number, this);
                    }   
                }
            }


            @Override
            public void writeTo(Output output, PTags message) throws IOException
            {
                // Null ids are skipped when writing; a null list writes no ids and still proceeds
                // to prk.
                if(message.tagId!=null)
                {
                    for(Integer v : message.tagId)
                    {
                        if(v!=null)
                            output.writeFixed32(FN_TAG_ID, v, true);
                    }
                }

                // prk is required on write; a null prk throws after the ids have been written.
                if(message.prk!=null)
                    output.writeObject(FN_PRK, message.prk, ParamRangeKey.getSchema(), false);
                else
                    throw new UninitializedMessageException("prk", message);
            }

            @Override
            public String getFieldName(int number)
            {
                switch(number)
                {
                    case FN_TAG_ID:
                        return "tagId";
                    case FN_PRK:
                        return "prk";
                    default:
                        return null;
                }
            }

            @Override
            public int getFieldNumber(String name)
            {
                final Integer number = fieldMap.get(name);
                return number == null ? 0 : number.intValue();
            }
            
            final java.util.HashMap<String,Integer> fieldMap = 
                new java.util.HashMap<String,Integer>();
            {
                fieldMap.put("tagId", FN_TAG_ID);
                fieldMap.put("prk", FN_PRK);
            }
        };

        public static void transferField(int number, final Pipe pipe,
                final Input input, final Output output, 
                final Schema<PTags> wrappedSchema)
                throws IOException
        {
            switch(number)
            {
                case FN_TAG_ID:
                    output.writeFixed32(number, input.readFixed32(), true);
                    break;
                case FN_PRK:
                    // prk is streamed through ParamRangeKey's pipe schema as a single nested
                    // message.
                    output.writeObject(number, pipe, ParamRangeKey.getPipeSchema(), 
                            false);
                    break;
                default:
                    input.handleUnknownField(number, wrappedSchema);
            }
        }
        
        static final Pipe.Schema<PTags> PIPE_SCHEMA = new Pipe.Schema<PTags>(
                PTags.SCHEMA)
        {
            protected void transfer(Pipe pipe, Input input, Output output)
                    throws java.io.IOException
            {
                for(int number = input.readFieldNumber(wrappedSchema);;
                        number = input.readFieldNumber(wrappedSchema))
                {
                    switch(number)
                    {
                        case 0:
                            return;
                        default:
                            PTags.transferField(number, pipe, input, output, 
                                    wrappedSchema);
                    }   
                }
            }
        };

        public static Schema<PTags> getSchema()
        {
            return SCHEMA;
        }

        public static Pipe.Schema<PTags> getPipeSchema()
        {
            return PIPE_SCHEMA;
        }

        /**
         * Both tag id checks report the same text, so a null list and a wrong-sized list look
         * alike to the caller.
         */
        static final String TAG_ID_NOT_NULL_ERR_MESSAGE = "Tag Id is invalid.";

        static final String TAG_ID_SIZE_ERR_MESSAGE = "Tag Id is invalid.";

        static final String PRK_REQUIRED_ERR_MESSAGE = "Prk is required.";

    }

}
