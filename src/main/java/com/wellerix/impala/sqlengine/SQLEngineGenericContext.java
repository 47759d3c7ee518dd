package com.wellerix.impala.sqlengine;

import com.wellerix.impala.support.IMessageSource;

/**
 * Process-wide state of the SQL engine.
 */
public class SQLEngineGenericContext
{
    /**
     * The component id of the SQL engine messages.
     */
    public static final int SQLENGINE_COMPONENT_ID = 3;

    /**
     * Null until setDefaultMsgSource is first called.
     */
    private static IMessageSource s_defaultMsgSource;

    public static IMessageSource getDefaultMsgSource()
    {
        return s_defaultMsgSource;
    }

    /**
     * Sets the message source of SQL engine errors and registers the engine's messages in it.
     */
    public static void setDefaultMsgSource(IMessageSource msgSrc)
    {
        // Registration comes first, so a null source throws before the field changes.
        msgSrc.registerMessages("com.wellerix.impala.sqlengine.messages", SQLENGINE_COMPONENT_ID, "SQLEngine");
        s_defaultMsgSource = msgSrc;
    }
}
