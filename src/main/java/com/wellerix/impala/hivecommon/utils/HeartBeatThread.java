/*
 * Keeps server operations alive by sending heartbeats for registered operation handles through the
 * HS2Client on a background daemon thread. The constructor starts the thread right away. Each
 * round, the thread sleeps for the interval and then, under the object's lock, calls sendHeartBeat
 * for each handle and drops any handle whose call returns false. addOperationHandle and
 * removeOperationHandle take the same lock, so the list never changes during a round. stop sets
 * the flag, interrupts the sleep and waits for the thread to end.
 */
package com.wellerix.impala.hivecommon.utils;

import com.wellerix.impala.hivecommon.api.HS2Client;
import com.wellerix.impala.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.wellerix.impala.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.impala.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class HeartBeatThread implements Runnable {

  private HS2Client m_client;
  private ArrayList<TOperationHandle> m_handleList = new ArrayList<>();
  private ILogger m_logger;
  private int m_heartBeatInterval;
  /**
   * The loop reads this flag and stop sets it from another thread, so an atomic flag makes the
   * change visible without taking the lock.
   */
  private AtomicBoolean m_stopped;
  private Thread m_thread;


  /**
   * Create a new HeartBeatThread object.
   */
  public HeartBeatThread(HS2Client client, int heartBeatInterval, ILogger logger) {
    m_logger = logger;
    LogUtilities.logFunctionEntrance(m_logger);

    m_client = client;
    m_heartBeatInterval = heartBeatInterval;
    m_stopped = new AtomicBoolean(false);
    m_thread = new Thread(this);
    // As a daemon, the thread does not keep the JVM running if stop is never called.
    m_thread.setDaemon(true);
    m_thread.start();
  }

  /**
   * Add an operation handle to the heart beat operation handle list.
   */
  public synchronized void addOperationHandle(TOperationHandle handle) {
    LogUtilities.logFunctionEntrance(m_logger);
    LogUtilities.logInfo("Adding " + handle.getOperationId() + " to the heart beat operation handle list.",
        m_logger);

    // Duplicates are kept: a handle added twice gets two heartbeats per round and needs two
    // removals.
    m_handleList.add(handle);
  }

  /**
   * Remove an operation handle from the heart beat operation handle list.
   */
  public synchronized void removeOperationHandle(TOperationHandle operationHandle) {
    LogUtilities.logFunctionEntrance(m_logger);
    LogUtilities.logInfo("Removing " + operationHandle.getOperationId() + " from the heart beat operation handle list.",
        m_logger);

    // remove matches by equals and drops only the first match. A handle already dropped after a
    // failed heartbeat ends up here and only logs a warning.
    if (!m_handleList.remove(operationHandle)) {
      LogUtilities.logWarning(
          operationHandle.getOperationId() + " is not in the heartbeat opeartion handle list",
          m_logger);
    }
  }

  @Override
  public void run() {
    LogUtilities.logFunctionEntrance(m_logger);

    while(!isStopped()){
      try {
        // The interval is in milliseconds, and the first heartbeat goes out one full interval
        // after the thread starts.
        Thread.sleep(m_heartBeatInterval);
        synchronized(this) {
          for (int i = 0; i < m_handleList.size(); ++i) {
            TOperationHandle handle = m_handleList.get(i);
            LogUtilities.logDebug("Sending hear beat for " + handle.getOperationId(), m_logger);
            if (!m_client.sendHeartBeat(handle)) {
              m_handleList.remove(i);
              // Steps back so the element shifted into slot i is not skipped. With [A, B, C], B
              // failing at i = 1 leaves [A, C], and the loop next checks C at i = 1.
              --i;
            }
          }
        }
      } catch (InterruptedException e) {
        LogUtilities.logDebug("Heartbeat thread was interrupted. ", m_logger);
        break;
      }
    }
  }

  /**
   * Stop the heartbeat thread.
   */
  public void stop() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger);
    m_stopped.set(true);
    m_thread.interrupt();
    try {
      m_thread.join();
    } catch (InterruptedException e) {
      HiveJDBCExceptionUtils.logException(e, m_logger);
      ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.CONN_DICONNECT_ERR.name(), e.getMessage());
      errorException.initCause(e);
      throw errorException;
    }
  }

  /**
   * Check if the thread is stopped
   */
  public boolean isStopped() {
    return m_stopped.get();
  }
}
