package com.wellerix.impala.support;

import java.util.Locale;

/**
 * Receives the warnings raised while an object works.
 */
public interface IWarningListener
{
    Locale getLocale();

    IMessageSource getMessageSource();

    /**
     * WarningListener uses the message as the warning text as given.
     */
    void postWarning(WarningCode code, String message);
}
