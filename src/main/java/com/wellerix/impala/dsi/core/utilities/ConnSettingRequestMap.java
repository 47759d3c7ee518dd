package com.wellerix.impala.dsi.core.utilities;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection settings (URL and Properties), keyed by setting name without regard to case.
 */
public class ConnSettingRequestMap extends TreeMap<String, String>
{
    private static final long serialVersionUID = 1L;

    public ConnSettingRequestMap(Map<?, ?> settings)
    {
        // Case-insensitive order makes "UID" and "uid" one key; whichever the source map yields
        // last wins.
        super(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<?, ?> e : settings.entrySet())
        {
            // Entries with a null key or value are dropped, and the rest are stored as their
            // toString.
            if (null != e.getKey() && null != e.getValue())
            {
                put(e.getKey().toString(), e.getValue().toString());
            }
        }
    }
}
