// Stand-in for the serialization library's RpcValidation (the library is not served).
package com.dyuproject.protostuff;

import com.dyuproject.protostuffdb.Validation;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Fail-fast checks: the first failed check throws an IllegalArgumentException carrying its
 * message; a passed check returns true.
 */
public final class RpcValidation
{
    private RpcValidation()
    {
    }

    public static Pattern pattern(String regex)
    {
        return Pattern.compile(regex);
    }

    public static void invalidIf(boolean condition, String errMsg)
    {
        if (condition)
            throw new IllegalArgumentException(errMsg);
    }

    public static boolean verifyNotNull(String errMsg, Object value)
    {
        invalidIf(!Validation.isValidNotNull(value), errMsg);
        return true;
    }

    public static boolean verifyPattern(String errMsg, String value, Pattern pattern)
    {
        invalidIf(!Validation.isValidPattern(value, pattern), errMsg);
        return true;
    }

    /**
     * An entity key: 9 bytes, the first being the kind.
     */
    public static boolean verifyKey(String errMsg, byte[] key, int kind)
    {
        invalidIf(!Validation.isValidRange(key.length, 9, 9) || (key[0] & 0xFF) != kind, errMsg);
        return true;
    }

    public static boolean verifyId(String errMsg, int value)
    {
        invalidIf(!Validation.isValidId(value), errMsg);
        return true;
    }

    public static boolean verifyLength(String errMsg, String value, int min, int max)
    {
        invalidIf(!Validation.isValidLength(value, min, max), errMsg);
        return true;
    }

    public static boolean verifySize(String errMsg, Collection<?> value, int min, int max)
    {
        invalidIf(!Validation.isValidSize(value, min, max), errMsg);
        return true;
    }
}
