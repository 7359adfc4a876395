/*
 * Static predicates for field validation, each returning a boolean instead of throwing. Length,
 * size, min, max and range bounds are all inclusive.
 */
package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.ds.CAS;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Utility for <code>@Validation</code> related operations.
 */
public final class Validation
{
    
    /**
     * Matches a local part of letters, digits and +_.- characters, then one or more labels each
     * ending in a dot, then a final 2 to 6 alphanumeric label.
     */
    static final Pattern PATTERN_EMAIL = Pattern.compile(
            "^[+a-zA-Z0-9_.-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z0-9]{2,6}$");

    public static boolean isValidId(int value)
    {
        // Ids must be strictly positive, so 0 and negative values fail.
        return value > 0;
    }
    
    public static boolean isValidLength(CharSequence value, 
            int min, int max)
    {
        // Both ends are inclusive: with min 1 and max 3, "abc" passes and "abcd" fails.
        final int length = value.length();
        return length >= min && length <= max;
    }

    public static boolean isValidMax(int value, int max)
    {
        return value <= max;
    }
    
    public static boolean isValidMin(int value, int min)
    {
        return value >= min;
    }
    
    public static boolean isValidNotEmpty(String value)
    {
        // The value is trimmed first, so a whitespace-only string counts as empty; a null value
        // throws NullPointerException.
        return value.trim().length() != 0;
    }
    
    public static boolean isValidNotEmpty(CAS value)
    {
        return !value.isEmpty();
    }
    
    public static boolean isValidNotNull(Object value)
    {
        return value != null;
    }
    
    public static boolean isValidPattern(CharSequence value, 
            Pattern pattern)
    {
        // matches() requires the whole sequence to fit the pattern, not just a substring.
        return pattern.matcher(value).matches();
    }
    
    public static boolean isValidSize(Collection<?> collection, 
            int min, int max)
    {
        final int length = collection.size();
        return length >= min && length <= max;
    }
    
    public static boolean isValidRange(int value, int min, int max)
    {
        // When min exceeds max, no value can pass.
        return isValidMin(value, min) && isValidMax(value, max);
    }
}
