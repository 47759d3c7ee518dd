/*
 * Turns driver failures into SQLException subclasses. An SQLException passes through unchanged, an
 * ErrorException gets its text loaded through the listener's message source, and any other
 * exception becomes GENERAL_ERROR with the original as its cause. The Exception overloads log
 * their result through LogUtilities.logError before returning; the message-key overload only
 * builds one. create picks the subclass from an explicit ExceptionType first, then from the SQL
 * state's leading characters.
 */
package com.wellerix.impala.exceptions;

import com.wellerix.impala.support.DefaultMessageSource;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IMessageSource;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;
import com.wellerix.impala.support.exceptions.ExceptionType;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLNonTransientException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.util.Locale;

/**
 * Turns the driver's errors into the SQLException subclass that their SQL state or type implies.
 */
public class ExceptionConverter
{
    /**
     * The converter has no fields, so every caller shares one instance.
     */
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    public static ExceptionConverter getInstance()
    {
        return s_instance;
    }

    public SQLException toSQLException(Exception e, IWarningListener warningListener)
    {
        // Passes a null log on to the full form, which hands it to LogUtilities.logError.
        return toSQLException(e, warningListener, null);
    }

    /**
     * An SQLException is returned as it is; an ErrorException gets its text and SQL state;
     * any other exception becomes a general error with the exception as its cause.
     */
    public SQLException toSQLException(Exception e, IWarningListener warningListener, ILogger log)
    {
        SQLException result;
        if (e instanceof SQLException)
        {
            result = (SQLException) e;
        }
        else if (e instanceof ErrorException)
        {
            ErrorException ee = (ErrorException) e;
            if (null != warningListener)
            {
                // Without a listener the message is not loaded here, so the text is whatever the
                // ErrorException already holds.
                ee.loadMessage(source(warningListener), warningListener.getLocale());
            }
            // ExceptionType.DEFAULT leaves the subclass to the SQL state, e.g. a
            // ParsingException's 42000 gives an SQLSyntaxErrorException.
            result = create(ExceptionType.DEFAULT, ee.getMessage(), ee.getSqlState());
            // Keeps the ErrorException reachable as the cause; create's constructors set none, so
            // initCause does not meet an existing cause.
            result.initCause(e);
        }
        else
        {
            result = toSQLException(
                JDBCMessageKey.GENERAL_ERROR,
                warningListener,
                ExceptionType.DEFAULT,
                (null == e.getMessage()) ? e.toString() : e.getMessage());
            result.initCause(e);
        }
        // Runs for all three branches, including an SQLException passed through unchanged.
        LogUtilities.logError(result, log);
        return result;
    }

    public SQLException toSQLException(
        JDBCMessageKey key, IWarningListener warningListener, ExceptionType type, String... params)
    {
        // A null listener gives loadMessage a null locale and the default message source.
        Locale locale = (null == warningListener) ? null : warningListener.getLocale();
        // The key's enum name is the bundle key and its SQL state comes from the enum, e.g.
        // INVALID_URL gives 08001 and so an SQLNonTransientConnectionException.
        String message = source(warningListener).loadMessage(
            locale, DefaultMessageSource.JDBC_COMPONENT_ID, key.name(), params);
        return create(type, message, key.getSqlState());
    }

    private static IMessageSource source(IWarningListener warningListener)
    {
        // Both a null listener and a listener with no source fall back to
        // DefaultMessageSource.getDefault().
        IMessageSource src = (null == warningListener) ? null : warningListener.getMessageSource();
        return (null == src) ? DefaultMessageSource.getDefault() : src;
    }

    private static SQLException create(ExceptionType type, String msg, String state)
    {
        // Replacing null with ErrorException.DEFAULT_SQL_STATE keeps the prefix tests below from
        // calling startsWith on null.
        String s = (null == state) ? ErrorException.DEFAULT_SQL_STATE : state;
        // An explicit DATA, NON_TRANSIENT or FEATURE_NOT_IMPLEMENTED type wins over the state; any
        // other type, DEFAULT included, falls through to the prefix tests.
        switch (type)
        {
            case DATA:
                return new SQLDataException(msg, s);
            case NON_TRANSIENT:
                return new SQLNonTransientException(msg, s);
            case FEATURE_NOT_IMPLEMENTED:
                return new SQLFeatureNotSupportedException(msg, s);
            default:
                break;
        }
        // Only HYT states such as HYT00 become SQLTimeoutException; other HY states such as HY000
        // or HY024 reach the plain SQLException at the end.
        if (s.startsWith("HYT"))
        {
            return new SQLTimeoutException(msg, s);
        }
        // HYC00 is matched whole because a broader HY test would also catch every general error.
        if (s.startsWith("0A") || s.equals("HYC00"))
        {
            return new SQLFeatureNotSupportedException(msg, s);
        }
        if (s.startsWith("08"))
        {
            return new SQLNonTransientConnectionException(msg, s);
        }
        if (s.startsWith("22"))
        {
            return new SQLDataException(msg, s);
        }
        if (s.startsWith("23"))
        {
            return new SQLIntegrityConstraintViolationException(msg, s);
        }
        if (s.startsWith("28"))
        {
            return new SQLInvalidAuthorizationSpecException(msg, s);
        }
        if (s.startsWith("40"))
        {
            return new SQLTransactionRollbackException(msg, s);
        }
        if (s.startsWith("42"))
        {
            return new SQLSyntaxErrorException(msg, s);
        }
        // States with no matching prefix, e.g. 07009 or 24000 from JDBCMessageKey, become a plain
        // SQLException.
        return new SQLException(msg, s);
    }
}
