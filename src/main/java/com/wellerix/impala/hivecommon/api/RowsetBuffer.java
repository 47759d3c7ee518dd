package com.wellerix.impala.hivecommon.api;

/**
 * Holds the buffer a fetch delivers.
 */
public class RowsetBuffer<T>
{
    /**
     * Set by the fetch; the caller reads it after fetchRows returns.
     */
    public T m_buffer;
}
