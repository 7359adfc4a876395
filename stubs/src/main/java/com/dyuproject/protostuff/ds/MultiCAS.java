// Stand-in for the serialization library's MultiCAS (the library is not served).
package com.dyuproject.protostuff.ds;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Message;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;

import java.io.IOException;

/**
 * A CAS as a message: one repeated field per op type, fixed32 (1), fixed64 (2), bytes (3),
 * string (4) and bool (5); no-ops are not written.
 */
public final class MultiCAS extends CAS implements Message<MultiCAS>
{
    static final String[] NAMES = { null, "fixed32Op", "fixed64Op", "bytesOp", "stringOp", "boolOp" };

    /**
     * Adds the op, replacing any op already held for the same field.
     */
    public MultiCAS addOp(Op op)
    {
        for (int i = 0, len = ops.size(); i < len; i++)
        {
            if (ops.get(i).field == op.field)
            {
                ops.set(i, op);
                return this;
            }
        }
        ops.add(op);
        return this;
    }

    public Schema<MultiCAS> cachedSchema()
    {
        return SCHEMA;
    }

    static <O extends Op> OpSchema<O> opSchema(final java.util.function.Supplier<O> factory)
    {
        return new OpSchema<O>()
        {
            public O newMessage()
            {
                return factory.get();
            }
        };
    }

    static final OpSchema<Fixed32Op> FIXED32 = opSchema(Fixed32Op::new);
    static final OpSchema<Fixed64Op> FIXED64 = opSchema(Fixed64Op::new);
    static final OpSchema<BytesOp> BYTES = opSchema(BytesOp::new);
    static final OpSchema<StringOp> STRING = opSchema(StringOp::new);
    static final OpSchema<BoolOp> BOOL = opSchema(BoolOp::new);

    static int fieldOf(Op op)
    {
        return op instanceof Fixed32Op ? 1 : op instanceof Fixed64Op ? 2 : op instanceof BytesOp ? 3
                : op instanceof StringOp ? 4 : 5;
    }

    static final Schema<MultiCAS> SCHEMA = new Schema<MultiCAS>()
    {
        public MultiCAS newMessage()
        {
            return new MultiCAS();
        }

        public Class<MultiCAS> typeClass()
        {
            return MultiCAS.class;
        }

        public String messageName()
        {
            return MultiCAS.class.getSimpleName();
        }

        public String messageFullName()
        {
            return MultiCAS.class.getName();
        }

        public boolean isInitialized(MultiCAS message)
        {
            return true;
        }

        public void mergeFrom(Input input, MultiCAS message) throws IOException
        {
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                    case 0:
                        return;
                    case 1:
                        message.addOp(input.mergeObject(null, FIXED32));
                        break;
                    case 2:
                        message.addOp(input.mergeObject(null, FIXED64));
                        break;
                    case 3:
                        message.addOp(input.mergeObject(null, BYTES));
                        break;
                    case 4:
                        message.addOp(input.mergeObject(null, STRING));
                        break;
                    case 5:
                        message.addOp(input.mergeObject(null, BOOL));
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }

        @SuppressWarnings("unchecked")
        public void writeTo(Output output, MultiCAS message) throws IOException
        {
            for (int type = 1; type <= 5; type++)
            {
                for (Op op : message.ops)
                {
                    if (!op.noop && fieldOf(op) == type)
                        output.writeObject(type, op, (Schema<Op>)(Schema<?>)FIXED32, true);
                }
            }
        }

        public String getFieldName(int number)
        {
            return number > 0 && number < NAMES.length ? NAMES[number] : null;
        }

        public int getFieldNumber(String name)
        {
            final int i = java.util.Arrays.asList(NAMES).indexOf(name);
            return i < 0 ? 0 : i;
        }
    };

    public static Schema<MultiCAS> getSchema()
    {
        return SCHEMA;
    }
}
