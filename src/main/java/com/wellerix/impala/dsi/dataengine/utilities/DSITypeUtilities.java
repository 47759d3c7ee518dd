package com.wellerix.impala.dsi.dataengine.utilities;

import java.sql.Types;
import java.util.Arrays;

public final class DSITypeUtilities
{
    private DSITypeUtilities()
    {
    }

    /**
     * Puts the part of the bytes from offset, at most maxLength long (-1 = all), into out.
     *
     * @return True if bytes remain after that part.
     */
    public static boolean outputBinary(byte[] data, DataWrapper out, long offset, long maxLength)
    {
        // Example: with 10 bytes, offset 4 and maxLength 3, the part is 4..7 and the result is
        // true. An offset past the end gives an empty part and false.
        int start = (int) Math.min(offset, data.length);
        // The min with the length keeps the int cast in range.
        int end = (-1 == maxLength) ? data.length : (int) Math.min(data.length, start + maxLength);
        out.setData(Types.BINARY, Arrays.copyOfRange(data, start, end));
        return end < data.length;
    }

    /**
     * Puts the part of the text from offset, at most maxLength characters long (-1 = all), into
     * out.
     *
     * @return True if characters remain after that part.
     */
    public static boolean outputVarCharStringData(String data, DataWrapper out, long offset, long maxLength)
    {
        // Counts are in UTF-16 chars, so a surrogate pair counts as two and can be split.
        int start = (int) Math.min(offset, data.length());
        int end = (-1 == maxLength) ? data.length() : (int) Math.min(data.length(), start + maxLength);
        out.setData(Types.VARCHAR, data.substring(start, end));
        return end < data.length();
    }
}
