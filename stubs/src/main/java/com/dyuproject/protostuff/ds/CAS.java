// Stand-in for the serialization library's CAS (the library is not served).
package com.dyuproject.protostuff.ds;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Schema;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Compare-and-set ops, each on one field: the expected current value (c) and the new value (s).
 */
public class CAS
{
    final ArrayList<Op> ops = new ArrayList<Op>();

    /**
     * True when there is no op other than no-ops.
     */
    public boolean isEmpty()
    {
        for (Op op : ops)
        {
            if (!op.noop)
                return false;
        }
        return true;
    }

    public final ArrayList<Op> ops()
    {
        return ops;
    }

    public final Op findOp(int field)
    {
        for (Op op : ops)
        {
            if (op.field == field)
                return op;
        }
        return null;
    }

    /**
     * The common type of the ops. c and s are compared and stored as their binary payloads:
     * fixed32/fixed64 little-endian, bool one byte, strings UTF-8, bytes as they are.
     */
    public static abstract class Op
    {
        public int field;
        public boolean noop;

        public abstract byte[] cBytes();

        public abstract byte[] sBytes();

        abstract void readC(Input input) throws IOException;

        abstract void readS(Input input) throws IOException;

        abstract void write(Output output) throws IOException;

        final Op noop(int field)
        {
            this.field = field;
            this.noop = true;
            return this;
        }
    }

    static byte[] le(long value, int size)
    {
        final ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value);
        return java.util.Arrays.copyOf(bb.array(), size);
    }

    public static final class Fixed32Op extends Op
    {
        int c, s;

        public Fixed32Op()
        {
        }

        public Fixed32Op(int field, int c, int s)
        {
            this.field = field;
            this.c = c;
            this.s = s;
        }

        public static Fixed32Op asNoop(int field)
        {
            return (Fixed32Op)new Fixed32Op().noop(field);
        }

        public int getSV()
        {
            return s;
        }

        public byte[] cBytes()
        {
            return le(c, 4);
        }

        public byte[] sBytes()
        {
            return le(s, 4);
        }

        void readC(Input input) throws IOException
        {
            c = input.readFixed32();
        }

        void readS(Input input) throws IOException
        {
            s = input.readFixed32();
        }

        void write(Output output) throws IOException
        {
            output.writeFixed32(1, field, false);
            output.writeFixed32(2, c, false);
            output.writeFixed32(3, s, false);
        }
    }

    public static final class Fixed64Op extends Op
    {
        long c, s;

        public Fixed64Op()
        {
        }

        public Fixed64Op(int field, long c, long s)
        {
            this.field = field;
            this.c = c;
            this.s = s;
        }

        public static Fixed64Op asNoop(int field)
        {
            return (Fixed64Op)new Fixed64Op().noop(field);
        }

        public long getSV()
        {
            return s;
        }

        public byte[] cBytes()
        {
            return le(c, 8);
        }

        public byte[] sBytes()
        {
            return le(s, 8);
        }

        void readC(Input input) throws IOException
        {
            c = input.readFixed64();
        }

        void readS(Input input) throws IOException
        {
            s = input.readFixed64();
        }

        void write(Output output) throws IOException
        {
            output.writeFixed32(1, field, false);
            output.writeFixed64(2, c, false);
            output.writeFixed64(3, s, false);
        }
    }

    public static final class BytesOp extends Op
    {
        byte[] c, s;

        public BytesOp()
        {
        }

        public BytesOp(int field, byte[] c, byte[] s)
        {
            this.field = field;
            this.c = c;
            this.s = s;
        }

        public static BytesOp asNoop(int field)
        {
            return (BytesOp)new BytesOp().noop(field);
        }

        public byte[] getS()
        {
            return s;
        }

        public byte[] cBytes()
        {
            return c;
        }

        public byte[] sBytes()
        {
            return s;
        }

        void readC(Input input) throws IOException
        {
            c = input.readByteArray();
        }

        void readS(Input input) throws IOException
        {
            s = input.readByteArray();
        }

        void write(Output output) throws IOException
        {
            output.writeFixed32(1, field, false);
            output.writeByteArray(2, c, false);
            output.writeByteArray(3, s, false);
        }
    }

    public static final class StringOp extends Op
    {
        String c, s;

        public StringOp()
        {
        }

        public StringOp(int field, String c, String s)
        {
            this.field = field;
            this.c = c;
            this.s = s;
        }

        public String getS()
        {
            return s;
        }

        public byte[] cBytes()
        {
            return c.getBytes(StandardCharsets.UTF_8);
        }

        public byte[] sBytes()
        {
            return s.getBytes(StandardCharsets.UTF_8);
        }

        void readC(Input input) throws IOException
        {
            c = input.readString();
        }

        void readS(Input input) throws IOException
        {
            s = input.readString();
        }

        void write(Output output) throws IOException
        {
            output.writeFixed32(1, field, false);
            output.writeString(2, c, false);
            output.writeString(3, s, false);
        }
    }

    public static final class BoolOp extends Op
    {
        boolean c, s;

        public BoolOp()
        {
        }

        public BoolOp(int field, boolean c, boolean s)
        {
            this.field = field;
            this.c = c;
            this.s = s;
        }

        public static BoolOp asNoop(int field)
        {
            return (BoolOp)new BoolOp().noop(field);
        }

        public boolean getS()
        {
            return s;
        }

        public byte[] cBytes()
        {
            return new byte[] { (byte)(c ? 1 : 0) };
        }

        public byte[] sBytes()
        {
            return new byte[] { (byte)(s ? 1 : 0) };
        }

        void readC(Input input) throws IOException
        {
            c = input.readBool();
        }

        void readS(Input input) throws IOException
        {
            s = input.readBool();
        }

        void write(Output output) throws IOException
        {
            output.writeFixed32(1, field, false);
            output.writeBool(2, c, false);
            output.writeBool(3, s, false);
        }
    }

    /**
     * The schema of an op message {field(1), c(2), s(3)}.
     */
    static abstract class OpSchema<O extends Op> implements Schema<O>
    {
        public Class<? super O> typeClass()
        {
            return Op.class;
        }

        public String messageName()
        {
            return "Op";
        }

        public String messageFullName()
        {
            return CAS.class.getName() + ".Op";
        }

        public boolean isInitialized(O op)
        {
            return op.field > 0;
        }

        public void mergeFrom(Input input, O op) throws IOException
        {
            for (int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
            {
                switch (number)
                {
                    case 0:
                        return;
                    case 1:
                        op.field = input.readFixed32();
                        break;
                    case 2:
                        op.readC(input);
                        break;
                    case 3:
                        op.readS(input);
                        break;
                    default:
                        input.handleUnknownField(number, this);
                }
            }
        }

        public void writeTo(Output output, O op) throws IOException
        {
            op.write(output);
        }

        public String getFieldName(int number)
        {
            return number == 1 ? "field" : number == 2 ? "c" : number == 3 ? "s" : null;
        }

        public int getFieldNumber(String name)
        {
            return "field".equals(name) ? 1 : "c".equals(name) ? 2 : "s".equals(name) ? 3 : 0;
        }
    }

    /**
     * Tells which fields an update applied, and their ops.
     */
    public static final class Query
    {
        private int[] fields = new int[8];
        private int count;
        private final ArrayList<Op> own = new ArrayList<Op>();

        /**
         * Records an applied field; op is given when it is not one of the CAS (e.g. rev).
         */
        public void add(int field, Op op)
        {
            if (count == fields.length)
                fields = java.util.Arrays.copyOf(fields, count * 2);
            fields[count++] = field;
            if (op != null)
                own.add(op);
        }

        public int[] getAppliedFields()
        {
            return fields;
        }

        public int getAppliedFieldCount()
        {
            return count;
        }

        public Op rawOp(int field, CAS cas)
        {
            for (Op op : own)
            {
                if (op.field == field)
                    return op;
            }
            return cas.findOp(field);
        }

        public Op getAppliedOp(int field, CAS cas)
        {
            for (int i = 0; i < count; i++)
            {
                if (fields[i] == field)
                    return rawOp(field, cas);
            }
            return null;
        }
    }

    /**
     * Told of every update that was applied, before it is committed.
     */
    public interface Listener
    {
        void onApply(byte[] key, byte[] value, CAS cas, Query query);
    }
}
