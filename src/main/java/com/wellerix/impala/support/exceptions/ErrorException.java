/*
 * Carries a component id, message key and parameters instead of a fixed text; the text is resolved
 * through an IMessageSource, either explicitly with loadMessage or lazily by getMessage with the
 * default source and locale.
 */
package com.wellerix.impala.support.exceptions;

import com.wellerix.impala.support.DefaultMessageSource;
import com.wellerix.impala.support.IMessageSource;

import java.util.Locale;

/**
 * An error raised inside the driver, identified by a component and a message key; the text is
 * loaded from the component's messages, either by loadMessage or on first use.
 */
public class ErrorException extends Exception
{
    public static final String DEFAULT_SQL_STATE = "HY000";

    private static final long serialVersionUID = 1L;

    protected final int m_componentId;

    protected final String m_messageKey;

    protected final String[] m_params;

    protected String m_sqlState;

    private String m_message;

    public ErrorException(int componentId, String messageKey, String... params)
    {
        this(DEFAULT_SQL_STATE, componentId, messageKey, params);
    }

    public ErrorException(String sqlState, int componentId, String messageKey, String... params)
    {
        m_sqlState = sqlState;
        m_componentId = componentId;
        m_messageKey = messageKey;
        // The params array is kept as given and formatted only when the message is loaded.
        m_params = params;
    }

    public void loadMessage(IMessageSource msgSrc, Locale locale)
    {
        // A null source leaves any earlier text in place.
        if (null != msgSrc)
        {
            m_message = msgSrc.loadMessage(locale, m_componentId, m_messageKey, m_params);
        }
    }

    @Override
    public String getMessage()
    {
        // Once a text is set, later calls return it as is; only a call that finds no text loads
        // from the default source.
        if (null == m_message)
        {
            loadMessage(DefaultMessageSource.getDefault(), Locale.getDefault());
        }
        return m_message;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }
}
