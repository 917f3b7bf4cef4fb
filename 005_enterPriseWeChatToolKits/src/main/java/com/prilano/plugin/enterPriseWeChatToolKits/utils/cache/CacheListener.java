/*
 * Runs a background sweep that walks every key of a CacheManagerImpl and clears each one whose
 * isTimeOut check reports it expired.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils.cache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CacheListener {

  private final CacheManagerImpl cacheManagerImpl;

  public CacheListener(CacheManagerImpl cacheManagerImpl) {
    this.cacheManagerImpl = cacheManagerImpl;
  }

  /**
   * Pool of 2 core and 5 maximum threads with a queue of 3 and AbortPolicy; each startListen task
   * never finishes, so calls beyond what the threads and queue can hold throw
   * RejectedExecutionException.
   */
  ExecutorService cachedThreadPool = new ThreadPoolExecutor(2,
      5,
      1L,
      TimeUnit.SECONDS,
      new LinkedBlockingQueue<>(3),
      Executors.defaultThreadFactory(),
      /*
       ThreadPoolExecutor.AbortPolicy：丢弃任务并抛出RejectedExecutionException异常。（默认）
       ThreadPoolExecutor.DiscardPolicy：丢弃任务，但是不抛出异常
       ThreadPoolExecutor.DiscardOldestPolicy：丢弃队列最前面的任务，然后重新尝试执行任务（重复此过程）
       ThreadPoolExecutor.CallerRunsPolicy：既不抛弃任务也不抛出异常，直接运行任务的run方法（谁调用，在谁的线程运行）
       */
      new ThreadPoolExecutor.AbortPolicy());

  public void startListen() {

    cachedThreadPool.execute(new Runnable() {
      @Override
      public void run() {
        // The sweep has no pause or exit and repeats for the life of its thread.
        while (true) {

          for (String key : cacheManagerImpl.getAllKeys()) {
            if (cacheManagerImpl.isTimeOut(key)) {
              cacheManagerImpl.clearByKey(key);
            }
          }
        }
      }
    });

  }

}
