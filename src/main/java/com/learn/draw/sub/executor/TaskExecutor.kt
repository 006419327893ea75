/*
 * Runs PriorityTask jobs on two shared fixed-size thread pools, each backed by a priority queue
 * ordered by TaskComparator. Both pools are built once, when the singleton is created. Callers
 * submit through the companion or the instance, and a submission to a pool that has shut down is
 * dropped.
 */
package com.learn.draw.sub.executor

import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TaskExecutor {

    private val primaryExecutor: ThreadPoolExecutor
    private val secondaryExecutor: ThreadPoolExecutor

    init {
        val count = Runtime.getRuntime().availableProcessors()
        val defaultInitialSize = 128
        // The queues are unbounded, so tasks that arrive while every core thread is busy wait here
        // in priority order.
        val primaryTaskQueue = PriorityBlockingQueue<Runnable>(defaultInitialSize, TaskComparator())
        val secondaryTaskQueue =
            PriorityBlockingQueue<Runnable>(defaultInitialSize, TaskComparator())
        // With four processors this gives eight primary threads and five secondary; core equals
        // maximum, so the keep-alive times never shrink either pool.
        primaryExecutor = ThreadPoolExecutor(
            count * 2, count * 2, 10, TimeUnit.SECONDS, primaryTaskQueue
        )
        secondaryExecutor = ThreadPoolExecutor(
            count + 1, count + 1, 1, TimeUnit.SECONDS, secondaryTaskQueue
        )
    }

    fun executePrimary(runnable: PriorityTask) {
        // Checking first skips submission instead of letting execute throw
        // RejectedExecutionException after shutdown.
        if (!primaryExecutor.isShutdown) {
            primaryExecutor.execute(runnable)
        }
    }

    fun executeSecondary(runnable: PriorityTask) {
        if (!secondaryExecutor.isShutdown) {
            secondaryExecutor.execute(runnable)
        }
    }

    companion object {
        private val INSTANCE = TaskExecutor()
        fun getInstance(): TaskExecutor {
            return INSTANCE
        }

        fun executePrimary(runnable: PriorityTask) {
            getInstance().executePrimary(runnable)
        }

        fun executeSecondary(runnable: PriorityTask) {
            getInstance().executeSecondary(runnable)
        }
    }
}
