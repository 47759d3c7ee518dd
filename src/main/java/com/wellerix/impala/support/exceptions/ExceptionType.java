package com.wellerix.impala.support.exceptions;

/**
 * Selects the SQLException subclass that ExceptionConverter builds for a message key.
 */
public enum ExceptionType
{
    DEFAULT, DATA, NON_TRANSIENT, FEATURE_NOT_IMPLEMENTED
}
