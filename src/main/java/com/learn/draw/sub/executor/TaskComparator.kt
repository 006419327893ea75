/*
 * Orders queued runnables: PriorityTask pairs use their own compareTo, PriorityTask before plain
 * runnables, plain pairs equal.
 */
package com.learn.draw.sub.executor

import java.util.Comparator

class TaskComparator : Comparator<Runnable> {
    override fun compare(o1: Runnable, o2: Runnable): Int {
        val task = o1 as? PriorityTask
        return when {
            task != null -> task.compareTo(o2)
            o2 is PriorityTask -> 1
            else -> 0
        }
    }
}
