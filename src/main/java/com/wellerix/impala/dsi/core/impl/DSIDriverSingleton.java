/*
 * Keeps one process-wide IDriver in a volatile static field, so each thread sees the latest
 * setInstance; getInstance returns null before any set.
 */
package com.wellerix.impala.dsi.core.impl;

import com.wellerix.impala.dsi.core.interfaces.IDriver;

/**
 * Holds the one DSI driver of the process.
 */
public final class DSIDriverSingleton
{
    private static volatile IDriver s_driver;

    private DSIDriverSingleton()
    {
    }

    public static IDriver getInstance()
    {
        return s_driver;
    }

    public static void setInstance(IDriver driver)
    {
        s_driver = driver;
    }
}
