package com.learn.draw.sub.executor

class PriorityTask(private val priority: Int, private val task: Runnable) : Runnable {
    /**
     * Set at construction, so ties follow creation time rather than submission time.
     */
    private val timestamp: Long = System.currentTimeMillis()

    // Higher priority first; within a priority, oldest first where the flag is set, else newest first.
    operator fun compareTo(other: Any): Int {
        return if (other is PriorityTask) {
            when {
                other.priority != priority -> other.priority - priority
                // Equal priorities index orderFlags, so a priority outside 0..5 throws here.
                orderFlags[priority] -> (this.timestamp - other.timestamp).toInt()
                else -> (other.timestamp - this.timestamp).toInt()
            }
        } else {
            -1
        }
    }

    override fun run() {
        task.run()
    }

    companion object {
        private val orderFlags = booleanArrayOf(true, true, false, false, false, true)
    }
}
