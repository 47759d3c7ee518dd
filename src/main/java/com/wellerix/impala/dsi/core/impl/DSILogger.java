package com.wellerix.impala.dsi.core.impl;

import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The driver log: appends entries at or above its level to "<log path>/<name>.log". It is off
 * until a level is set (see LogUtilities.configure).
 */
public class DSILogger implements ILogger
{
    private final String m_name;

    /**
     * Volatile because isEnabled reads it without the lock that log holds.
     */
    private volatile LogLevel m_level = LogLevel.OFF;

    private String m_path;

    private PrintWriter m_writer;

    /**
     * @param logSettings The base name of the log file.
     */
    public DSILogger(String logSettings)
    {
        m_name = logSettings;
    }

    @Override
    public boolean isEnabled(LogLevel level)
    {
        // OFF itself is never logged. Otherwise an entry passes when its ordinal is at most that
        // of the set level.
        return LogLevel.OFF != level && level.ordinal() <= m_level.ordinal();
    }

    @Override
    public void setLogLevel(LogLevel level)
    {
        m_level = level;
    }

    @Override
    public synchronized void setLogPath(String path)
    {
        // The writer is closed and dropped so that the next entry opens the file under the new
        // path.
        if (null != m_writer)
        {
            m_writer.close();
            m_writer = null;
        }
        m_path = path;
    }

    @Override
    public synchronized void log(LogLevel level, String message)
    {
        if (!isEnabled(level))
        {
            return;
        }
        try
        {
            // The file is opened lazily on the first enabled entry. A null or empty path means the
            // working directory.
            if (null == m_writer)
            {
                File file = new File((null == m_path || m_path.isEmpty()) ? "." : m_path, m_name + ".log");
                // The result of mkdirs is not checked. If the folder cannot be made, the open
                // below throws and the log is switched off.
                file.getAbsoluteFile().getParentFile().mkdirs();
                m_writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(file, true), StandardCharsets.UTF_8));
            }
            // A new SimpleDateFormat is made per entry because instances are not thread-safe.
            m_writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                + " " + level + " [" + Thread.currentThread().getName() + "] " + message);
            m_writer.flush();
        }
        catch (IOException e)
        {
            // The log cannot be written; the driver goes on without it.
            m_level = LogLevel.OFF;
        }
    }
}
