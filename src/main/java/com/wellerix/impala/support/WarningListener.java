/*
 * Gathers posted warnings into one SQLWarning chain whose head getWarnings returns until clear
 * drops it; posting, reading and clearing are synchronized on the listener.
 */
package com.wellerix.impala.support;

import java.sql.SQLWarning;
import java.util.Locale;

/**
 * Collects posted warnings as an SQLWarning chain for the getWarnings() of JDBC objects.
 */
public class WarningListener implements IWarningListener
{
    private final IMessageSource m_msgSrc;

    private final Locale m_locale;

    private SQLWarning m_warnings;

    public WarningListener(IMessageSource msgSrc, Locale locale)
    {
        m_msgSrc = msgSrc;
        m_locale = (null == locale) ? Locale.getDefault() : locale;
    }

    @Override
    public Locale getLocale()
    {
        return m_locale;
    }

    @Override
    public IMessageSource getMessageSource()
    {
        return m_msgSrc;
    }

    @Override
    public synchronized void postWarning(WarningCode code, String message)
    {
        SQLWarning warning = new SQLWarning(message, code.getSqlState());
        if (null == m_warnings)
        {
            m_warnings = warning;
        }
        else
        {
            // setNextWarning appends at the end of the chain, so warnings stay in posting order.
            m_warnings.setNextWarning(warning);
        }
    }

    public synchronized SQLWarning getWarnings()
    {
        // Returns the live head of the chain, not a copy, or null when nothing was posted.
        return m_warnings;
    }

    public synchronized void clear()
    {
        m_warnings = null;
    }
}
