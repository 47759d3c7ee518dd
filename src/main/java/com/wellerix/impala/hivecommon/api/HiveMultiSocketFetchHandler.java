package com.wellerix.impala.hivecommon.api;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.hivecommon.utils.HiveHS2ClientUtils;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The object that fetch handler threads run. Each handler takes fetch tasks from
 * the shared client context and sends them through its own HS2 client.
 */
public class HiveMultiSocketFetchHandler implements Runnable {

  /**
   * The current driver settings.
   */
  private HiveJDBCSettings m_settings;
  /** The current client context for the session. */
  private HiveMultiSocketFetchClientContext m_clientCtx;
  /** The HS2 client used for fetch requests. */
  private HS2ClientWrapper m_clientWrapper;
  /** Factory class for creating HS2 buffers. */
  private IHiveHS2BufferFactory m_hs2BufferFactory;
  /** Flag used for controlling the stopping of the fetch handler. */
  private AtomicBoolean m_isStopSignaled = new AtomicBoolean(false);
  /** An ILogger object used for logging the execution of the fetch handler. */
  private ILogger m_logger;

  /**
   * Constructor of HiveMultiSocketFetchHandler.
   *
   * @param settings  The current JDBC driver settings.
   * @param clientCtx The current client context.
   * @param clientWrapper The HS2 client used to send fetch requests.
   * @param hs2BufferFactory The factory that generates the correct HS2 buffer.
   * @param logger    The logger for logging execution.
   */
  public HiveMultiSocketFetchHandler(
      HiveJDBCSettings settings,
      HiveMultiSocketFetchClientContext clientCtx,
      HS2ClientWrapper clientWrapper,
      IHiveHS2BufferFactory hs2BufferFactory,
      ILogger logger) {
    if (settings.m_isEnableLoggingInPerformanceCriticalPaths) {
      LogUtilities.logFunctionEntrance(logger);
    }

    m_settings = settings;
    m_logger = logger;
    m_clientCtx    = clientCtx;
    m_clientWrapper = clientWrapper;
    m_hs2BufferFactory = hs2BufferFactory;
  }

  /**
   * The fetch thread's main run logic.
   */
  @Override
  public void run() {
    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
      LogUtilities.logFunctionEntrance(m_logger);
      LogUtilities.logDebug("Fetch handler has started to run. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
    }

    // Holds the task this handler has taken off the queue; it stays non-null from removal until
    // the task is finished, requeued or failed, so the catch block can tell whether a waiting
    // consumer must be released.
    HiveOperationContext          currentOperationCtx      = null;
    boolean                       idleHandler              = false;
    HiveMultiSocketFetchContext   currentMultiSocketCtx    = null;
    // Idle budget in milliseconds; it is reset to the full setting each time a task is taken, so
    // only consecutive idle waits count toward shutdown.
    long                          multiSocketFetchHandlerTimeout =
                                      m_settings.m_multiSocketFetchHandlerIdleTimeout;

    try {
      boolean isRunning = true;

      while (isRunning) {
        // Check if the current thread has been interrupted.
        if (Thread.currentThread().isInterrupted()) {
          // Interruption is turned into a stop request so that an in-flight task is requeued by
          // the stop branch below rather than dropped.
          stop();
        }

        // Exit the run loop if this handler has been signaled to stop.
        if (isStopSignaled()) {
          // If the handler has been signaled to stop and it is currently
          // handling a task, we stop that task and add it back to the
          // task queue.
          if (null != currentOperationCtx) {
            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
              LogUtilities.logDebug("Fetch handler has been signalled to stop and there is an unhandled fetch request which would be put back to the queue of submitted tasks. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
              HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
            }

            synchronized (m_clientCtx) {
              // Requeued at the head so the interrupted request is the next one another handler
              // picks up, keeping fetch order close to submission order.
              m_clientCtx.m_fetchTasks.add(0, currentOperationCtx);
              currentOperationCtx = null;
            }
          } else {
            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
              LogUtilities.logDebug("Fetch handler has been signalled to stop. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
            }
          }

          break;
        }

        // Attempt to grab a task if the handler is currently not handling
        // any task.
        synchronized (m_clientCtx) {
          // The queue is inspected and modified only under the client context lock, since other
          // handlers and the producer share it.
          if (m_clientCtx.m_fetchTasks.isEmpty()) {
            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
              LogUtilities.logDebug("Fetch task queue is empty and the fetch handler will sleep. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
            }

            idleHandler = true;
          } else {
            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
              LogUtilities.logDebug("Fetch handler is taking a task from the top of the task queue to process. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
            }

            // A new task resets the idle budget to the full setting.
            currentOperationCtx      = m_clientCtx.m_fetchTasks.remove(0);
            multiSocketFetchHandlerTimeout =
                m_settings.m_multiSocketFetchHandlerIdleTimeout;

            HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
          }
        }

        if (null != currentOperationCtx) {
          currentMultiSocketCtx = currentOperationCtx.m_multiSocketFetchCtx;

          // If the last row set has been received or there has been some
          // error while fetching rows for this request, then there no
          // reason to process this request.
          synchronized (m_clientCtx) {
            // Lock order is always the client context first, then the per-operation fetch context;
            // every nested block here keeps that order.
            synchronized (currentMultiSocketCtx) {
              if (null != currentMultiSocketCtx.m_lastRowset) {
                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                  LogUtilities.logDebug("The last row set has been retrieved. No need for any more fetch requests. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                  HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
                }

                // Similar to exhausting all fetch tasks for a particular operation handle,
                // we need to drain the pending fetch tasks.
                m_clientCtx.removeAllTasks(currentOperationCtx);
                // Each taken task must end with exactly one release and one decrement of the
                // pending count, even when skipped, or a consumer waiting on the semaphore would
                // block forever.
                currentMultiSocketCtx.m_fetchedRowsetSemaphore.release();
                currentMultiSocketCtx.m_numPendingFetchRequests--;
                currentOperationCtx = null;
                continue;
              } else if (null != currentMultiSocketCtx.m_hs2BufferWithError ||
                  null != currentMultiSocketCtx.m_fetchException) {
                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                  LogUtilities.logDebug("An error occurred while processing a previous fetch request. No need for any more fetch requests. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                  HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
                }

                currentMultiSocketCtx.m_fetchedRowsetSemaphore.release();
                currentMultiSocketCtx.m_numPendingFetchRequests--;
                currentOperationCtx = null;
                continue;
              }
            }
          }

          // Send the fetch request.
          HiveServer2BaseBuffer hs2Buffer =
              m_hs2BufferFactory.makeHS2Buffer(currentOperationCtx);
          // The remote call runs outside both locks so other handlers can queue and store results
          // while this one waits on the network.
          hs2Buffer.setHiveServer2Buffer(
              m_clientWrapper.FetchResults(
                  currentOperationCtx.m_fetchResultsReq));
          // STILL_EXECUTING and INVALID_HANDLE are treated as failures as well as ERROR, so none
          // of them is stored as row data.
          TStatus ts = hs2Buffer.getHiveServer2Buffer().getStatus();

          // Handle the fetch result.
          if (TStatusCode.ERROR_STATUS == ts.getStatusCode() ||
              TStatusCode.STILL_EXECUTING_STATUS == ts.getStatusCode() ||
              TStatusCode.INVALID_HANDLE_STATUS == ts.getStatusCode()) {
            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
              LogUtilities.logError("An server error occurred when processing a fetch request. Error message: " + hs2Buffer.getHiveServer2Buffer().getStatus().getErrorMessage() + " Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
              HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
            }

            synchronized (m_clientCtx) {
              synchronized (currentMultiSocketCtx) {
                // Keep only the first buffer with an error.
                if (null == currentMultiSocketCtx.m_hs2BufferWithError) {
                  currentMultiSocketCtx.m_hs2BufferWithError = hs2Buffer;
                }

                // Drain the pending fetch tasks of the current operation.
                m_clientCtx.removeAllTasks(currentOperationCtx);
                currentMultiSocketCtx.m_fetchedRowsetSemaphore.release();
                currentMultiSocketCtx.m_numPendingFetchRequests--;
                currentOperationCtx = null;
              }
            }
          } else {
            // The buffer is initialized only on success, so error buffers are kept in their raw
            // form.
            hs2Buffer.initializeBuffer();

            // Insert the row set into the row set array.
            synchronized (m_clientCtx) {
              synchronized (currentMultiSocketCtx) {
                List<HiveServer2BaseBuffer> rowset       = currentMultiSocketCtx.m_orderedRowset;
                // insertIndex is still 0 here, so the checks below just ask whether the response
                // carries at least one row.
                int                      insertIndex  = 0;
                boolean                  moreRows     = false;
                int                      resultRows   = HiveHS2ClientUtils.getNumRows(hs2Buffer.getHiveServer2Buffer().getResults(), m_logger);

                if (hs2Buffer.getHiveServer2Buffer().getResults().isSetResultLinks()) {
                  int rowCount = 0;
                  for (TSparkArrowResultLink link : hs2Buffer.getHiveServer2Buffer().getResults().getResultLinks()) {
                    // Stops at the first link with a non-zero row count; for example counts 0, 0
                    // and 5 give rowCount 5 after the third link, so moreRows is true.
                    rowCount += link.getRowCount();
                    // The only thing we actually need to know is whether we will get
                    // at least one more row or not. If there is at least one row, then
                    // we're done and can just handle the result right now.
                    if (rowCount > insertIndex) {
                      break;
                    }
                  }

                  moreRows = insertIndex < rowCount;
                } else {
                  moreRows = insertIndex < resultRows;
                }

                // Some server versions need to check the hasMoreRowsResult.
                if (HiveHS2ClientUtils.correctHasMoreRowsResult(m_settings, m_logger)) {
                  // When the setting calls for it, the server's hasMoreRows flag replaces the
                  // row-count inference above.
                  moreRows = hs2Buffer.getHiveServer2Buffer().isHasMoreRows();
                }

                // If there are no more rows, the current row set may be the last row set.
                if (!moreRows) {
                  if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                    LogUtilities.logDebug("There are no more rows to retrieve, setting the fetched response as the last rowset.  Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                    HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
                  }

                  // The first empty or final response marks the end of the result; later tasks for
                  // this operation are drained since nothing beyond it exists.
                  if (null == currentMultiSocketCtx.m_lastRowset) {
                    // Record this row set as the last one; no further processing
                    //  is needed for this request.
                    currentMultiSocketCtx.m_lastRowset = hs2Buffer;
                    m_clientCtx.removeAllTasks(currentOperationCtx);
                    currentMultiSocketCtx.m_fetchedRowsetSemaphore.release();
                    currentMultiSocketCtx.m_numPendingFetchRequests--;
                    currentOperationCtx = null;
                    continue;
                  } else if (currentMultiSocketCtx.m_lastRowset.getHiveServer2Buffer().getResults().getStartRowOffset() <=
                      hs2Buffer.getHiveServer2Buffer().getResults().getStartRowOffset()) {
                    // There's a last row set that was added to the cache and this
                    //  last row set contains the rows that this fetch response
                    //  contains. We don't need this duplicate last row set.
                    m_clientCtx.removeAllTasks(currentOperationCtx);
                    currentMultiSocketCtx.m_fetchedRowsetSemaphore.release();
                    currentMultiSocketCtx.m_numPendingFetchRequests--;
                    currentOperationCtx = null;
                    continue;
                  } else {
                    // Let the processing flow continue, so we can place our
                    //  end-of-rows rowset into the correct position (at the
                    //  end).
                  }
                }

                // Find the index (insertIndex) where the fetch response data. This is by
                // checking the start row offset of each row set vs. the start row offset
                // of the fetch response.
                long startRowOffset = hs2Buffer.getHiveServer2Buffer().getResults().getStartRowOffset();
                // The cache is kept sorted by start row offset; this scan finds the position for
                // the new response.
                int arraylength = rowset.size();
                for (int index = 0; index < arraylength; index++) {
                  HiveServer2BaseBuffer iterRowset = rowset.get(index);
                  int iterNumRows = HiveHS2ClientUtils.getNumRows(iterRowset.getHiveServer2Buffer().getResults(), m_logger);
                  long iterStartRowOffset = iterRowset.getHiveServer2Buffer().getResults().getStartRowOffset();

                  // If this fetch response already exists in the cache, then there is an internal
                  // driver error because there should be no duplicate fetch responses.
                  if ((startRowOffset >= iterStartRowOffset) && (startRowOffset < iterStartRowOffset + iterNumRows)) {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), "A processed fetch request row set intersects with an existing row set in the cache.");
                  }

                  if (startRowOffset >= iterStartRowOffset) {
                    // Counts the stored buffers that start at or before the new offset; the scan
                    // stops once the index passes the insertion point.
                    ++insertIndex;
                  }

                  if (index == insertIndex) {
                    break;
                  }
                }

                if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                  LogUtilities.logDebug("A fetched response has been added to the rowset at row offset: " + String.valueOf(startRowOffset) + " Num rows: " + String.valueOf(resultRows) + " Pos: " + String.valueOf(insertIndex) + " Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                  HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
                }

                // Inserts at the position found so consumers can read buffers in row order.
                rowset.add(insertIndex, hs2Buffer);
                currentMultiSocketCtx.m_fetchedRowsetSemaphore.release();
                currentMultiSocketCtx.m_numPendingFetchRequests--;
                currentOperationCtx = null;
              }
            }
          }
        } else if (idleHandler){
          // Reset the idleHandler flag.
          idleHandler = false;

          // Acquire the idle handler semaphore to signal that this handler is not working anymore. And
          // if the handler waits too long, stop this handler.
          long idleStartTime                              = System.currentTimeMillis();
          long multiSocketFetchIdleHandlerSemaphoreTimeout =
              m_settings.m_multiSocketFetchIdleHandlerSemaphoreTimeout;

          if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
            LogUtilities.logDebug("Fetch handler attempting to acquire m_idleHandlerSemaphore. idleStartTime: " + String.valueOf(idleStartTime) + " Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
            HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
          }

          // Waits up to the configured timeout (0: without limit); whether or not the permit is
          // acquired, the loop goes back to check the queue again.
          boolean acquiredSignal = m_clientCtx.m_idleHandlerSemaphore.tryAcquire(0 == multiSocketFetchIdleHandlerSemaphoreTimeout ? Long.MAX_VALUE : multiSocketFetchIdleHandlerSemaphoreTimeout, TimeUnit.MILLISECONDS);

          if (!acquiredSignal) {
            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
              LogUtilities.logDebug("Timed out before the m_idleHandlerSemaphore was acquired. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
              HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
            }
          } else {
            if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
              LogUtilities.logDebug("Sucessfully acquired the m_idleHandlerSemaphore. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
              HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
            }
          }

          // Make idle timeout infinite if idle handler semaphore timeout is 0.
          if (0 != multiSocketFetchIdleHandlerSemaphoreTimeout) {
            // Decrement the allowable timeout by how long this fetch handler just waited.
            multiSocketFetchHandlerTimeout -= System.currentTimeMillis() - idleStartTime;

            // If the idle time limit has been exceeded and no task has been signalled, then stop.
            if (0 >= multiSocketFetchHandlerTimeout && !acquiredSignal) {
              if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
                LogUtilities.logDebug("Fetch thread has exceeded the idle time limit. Shutting down. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
                HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
              }

              stop();
            }
          }
        }
      }
    } catch (InterruptedException e) {
      if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
        LogUtilities.logDebug("Thread has been interrupted. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
      }
    } catch (Throwable e) {
      // If the current fetch request is processed by this thread, then
      //  catch the exception that is raised and use the caught exception
      //  as an interrupt to interrupt the chain of waiting threads for
      //  fetch responses.
      if (null != currentOperationCtx) {
        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
          LogUtilities.logError("Caught exception when processing the current fetch request. Error message: " + e.getMessage() + " Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
          HiveHS2ClientUtils.logOperationHandle(currentOperationCtx, m_logger);
        }

        // Clear all of the tasks of the current operation.
        m_clientCtx.removeAllTasks(currentOperationCtx);

        // Reloaded because the failure may have happened before this variable was set for the
        // current task.
        currentMultiSocketCtx = currentOperationCtx.m_multiSocketFetchCtx;
        // Only the fetch context is locked here, not the client context; the task drain above uses
        // its own handling.
        synchronized (currentMultiSocketCtx) {
          // If an error occurred already, ignore this error.
          if (null == currentMultiSocketCtx.m_fetchException) {
            // Only the first failure is kept so consumers see the original cause.
            currentOperationCtx.m_multiSocketFetchCtx.m_fetchException = e;
          }

          // Releases the waiting consumer so it can see the stored exception instead of blocking.
          currentMultiSocketCtx.m_fetchedRowsetSemaphore.release();
          currentMultiSocketCtx.m_numPendingFetchRequests--;
          currentOperationCtx = null;
        }
      } else {
        // Otherwise, there's nothing to do with the exception and we
        //  don't want to mess up any waiting threads.
        if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
          LogUtilities.logError("Caught exception when not processing a fetch request. Error message: " + e.getMessage() + " Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
        }
      }
    }

    // Decrement the total number of fetch threads.
    synchronized (m_clientCtx) {
      // Runs on every exit path, including after exceptions, so the fetcher count stays accurate.
      m_clientCtx.m_numFetchers--;
    }

    if (null != m_clientWrapper && null != m_clientWrapper.getInputProtocol() && null != m_clientWrapper.getInputProtocol().getTransport()) {
      // Each handler owns its HS2 client and closes its transport when it ends.
      m_clientWrapper.getInputProtocol().getTransport().close();
    }

    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
      LogUtilities.logDebug("Fetch handler is terminating its run. Thread ID: " + String.valueOf(Thread.currentThread().getId()), m_logger);
    }
  }

  /**
   * Stops the handler.
   * When this method is called, it sets m_isStopSignaled and the run loop
   * exits the next time it checks the flag.
   */
  public void stop() {
    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
      LogUtilities.logFunctionEntrance(m_logger);
    }

    // Only sets the flag; the run loop notices it at the top of its next pass, so a blocking fetch
    // in progress is not interrupted.
    m_isStopSignaled.set(true);
  }

  /**
   * Gets whether the stop signal is set.
   *
   * @return <code>true</code> if the handler has been signaled to stop;
   *         <code>false</code> otherwise.
   */
  public boolean isStopSignaled() {
    if (m_settings.m_isEnableLoggingInPerformanceCriticalPaths) {
      LogUtilities.logFunctionEntrance(m_logger);
    }

    return m_isStopSignaled.get();
  }

}
