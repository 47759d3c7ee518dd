/*
 * Returns the package part of a class's binary name, or an empty string for a class in the unnamed
 * package.
 */
package com.wellerix.impala.support.exceptions;

public final class ExceptionUtilities
{
    private ExceptionUtilities()
    {
    }

    public static String getPackageName(Class<?> c)
    {
        String name = c.getName();
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(0, dot);
    }
}
