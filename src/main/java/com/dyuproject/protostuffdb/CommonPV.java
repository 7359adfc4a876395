package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuff.ds.ACResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Visitors of the entries of a string index, given the index key and the entity's value.
 */
public final class CommonPV
{
    private CommonPV()
    {
    }

    /**
     * Writes an ACResult: the indexed string and the entity key; with vo, also the fixed32 found
     * vo bytes before the end of the value, and the context's type.
     */
    static boolean writeAC(byte[] key, byte[] v, int voffset, int vlen, RpcResponse res,
            int vo)
    {
        final ACResult ac = new ACResult(new String(key, 3, key.length - 13,
                StandardCharsets.UTF_8), Arrays.copyOfRange(key, key.length - 9, key.length));
        if (vo != 0)
        {
            ac.id = ValueUtil.readFixed32(v, voffset + vlen - vo);
            ac.type = res.context.type;
        }
        try
        {
            res.output.writeObject(1, ac, ACResult.getSchema(), true);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return false;
    }

    public static final class BUILTIN
    {
        private BUILTIN()
        {
        }

        public static final Visitor<RpcResponse> AUTO_COMPLETE =
                (key, v, voffset, vlen, res, index) -> writeAC(key, v, voffset, vlen, res, 0);

        public static final Visitor<RpcResponse> AC_WITH_TYPE =
                (key, v, voffset, vlen, res, index) ->
                writeAC(key, v, voffset, vlen, res, res.context.vo);
    }
}
