package com.wellerix.impala.hivecommon;

import com.wellerix.impala.hivecommon.exceptions.TEHttpRetryException;

import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP retry setting: the <key> connection property enables the retry of the HTTP status codes
 * of its type, <key>Timeout limits the time spent retrying one call, in seconds.
 */
public class HttpRetrySettings
{
    /**
     * The wait before a retry when the response has no Retry-After header, in milliseconds.
     */
    private static final long DEFAULT_RETRY_WAIT = 1000;

    public boolean m_enableRetry;

    public CodeRanges m_codeRanges = new CodeRanges();

    public HttpRetryType m_httpRetryType;

    /**
     * The longest time spent retrying one call, in milliseconds.
     */
    private long m_timeout;

    /**
     * This stays 0 until reset runs. Until then every shouldRetry check finds the time up.
     */
    private long m_callStart;

    public HttpRetrySettings(HttpRetryType type, boolean enableRetry, int timeoutSeconds)
    {
        m_httpRetryType = type;
        m_enableRetry = enableRetry;
        // The long multiplication converts seconds to milliseconds without int overflow: 30 gives
        // 30000.
        m_timeout = 1000L * timeoutSeconds;
        // Each setting covers exactly its type's code as a one-code range, for example {429, 429}.
        m_codeRanges.m_ranges.add(new int[] { type.m_httpCode, type.m_httpCode });
    }

    /**
     * Starts the time limit of a new call.
     */
    public void reset()
    {
        m_callStart = System.currentTimeMillis();
    }

    /**
     * Waits as the server asked (Retry-After, in seconds) when this setting retries the status.
     *
     * @return True to send the call again, false when retry is disabled or the time is up.
     */
    public boolean shouldRetry(String apiCall, String query, TEHttpRetryException e)
    {
        // Statuses of other types are left to the settings that cover them.
        if (!m_enableRetry || !m_codeRanges.IsNumberInIntervals(e.errorCode))
        {
            return false;
        }
        // A Retry-After of 5 waits 5000 ms. A negative value means the header was absent and waits
        // 1000 ms.
        long wait = (0 <= e.retryAfterTime) ? 1000L * e.retryAfterTime : DEFAULT_RETRY_WAIT;
        // The limit includes the coming wait. With a 30 s limit and 29.5 s already spent, a 1 s
        // wait is refused without sleeping.
        if (System.currentTimeMillis() + wait - m_callStart > m_timeout)
        {
            return false;
        }
        try
        {
            Thread.sleep(wait);
            return true;
        }
        catch (InterruptedException ie)
        {
            // The interrupt flag is restored so the caller still sees it. An interrupted wait
            // never retries.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * @return True when the status is of this setting's type, retried or not.
     */
    public boolean shouldRetryWithHttpCode(String apiCall, String query, int httpCode)
    {
        return m_codeRanges.IsNumberInIntervals(httpCode);
    }

    /**
     * HTTP status code ranges, each an inclusive {low, high} pair.
     */
    public static class CodeRanges
    {
        public List<int[]> m_ranges = new ArrayList<int[]>();

        public boolean IsNumberInIntervals(int number)
        {
            for (int[] range : m_ranges)
            {
                if (range[0] <= number && number <= range[1])
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The kinds of retry, each named by its connection property key.
     */
    public enum HttpRetryType
    {
        TOO_MANY_REQUESTS("RateLimitRetry", 429),
        SERVICE_UNAVAILABLE("ServiceUnavailableRetry", 503),
        UNAUTHORIZED("UnauthorizedRetry", 401);

        public final String m_httpRetryTypeKey;

        final int m_httpCode;

        HttpRetryType(String key, int httpCode)
        {
            m_httpRetryTypeKey = key;
            m_httpCode = httpCode;
        }
    }
}
