/*
 * Declares no methods itself; its nested Callback gets start, finish and variadic progress events
 * for a task.
 */
package com.mitabex.epub;

public interface TaskListener {
    interface Callback {
        void onTaskStarted(TaskListener task);
        void onTaskFinished(TaskListener task);
        void onTaskUpdated(TaskListener task, Object...progress);
    }
}
