/*
 * Holds three separate single-thread executors for sending, reading and data work. Each one runs
 * its tasks one at a time, in the order they were submitted. MainThreadExecutor posts tasks to the
 * Android main looper. shutdown stops a given executor, and a null argument does nothing.
 */
package com.evbelor.cp2100lib.utils

import android.os.Handler
import android.os.Looper
import com.evbelor.cp2100lib.ext.logFile
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadExecutors {
    /**
     * 发送线程池
     */
    val sendThread: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * 读取线程池
     */
    val readThread: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * 数据线程池
     */
    val dataThread: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * 主线程池
     */
    val mainThread: MainThreadExecutor = MainThreadExecutor()

    //关闭线程池
    fun shutdown(executorService: ExecutorService?) {
        try {
            if (executorService != null) {
                logFile("" + executorService)
                executorService.shutdown()
            }
        } catch (exception: Exception) {
            // Reached only if logging or shutdown threw. executorService is non-null here, and
            // shutdownNow interrupts any running tasks.
            if (!executorService!!.isTerminated) {
                executorService.shutdownNow()
            }
        } finally {
            try {
                // Tries a plain shutdown again if the executor still reports it is not shut down.
                if (executorService != null && !executorService.isShutdown) {
                    executorService.shutdown()
                }
            } catch (e: Exception) {
                logFile("" + e.message)
            }
        }
    }

    /**
     * 主线程
     */
    class MainThreadExecutor : Executor {

        val handler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable?) {
            // A null command is dropped and never posted.
            handler.post(command ?: return)
        }
    }
}
