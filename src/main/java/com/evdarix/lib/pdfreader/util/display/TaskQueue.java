/*
 * Runs tasks one at a time in enqueue order, on whichever thread calls enqueue or finish. A task
 * starts at once when the queue is idle. The next task starts only after the running one calls
 * finish(), so a task that never finishes blocks the queue. There is no synchronization, so use it
 * from a single thread.
 */
package com.evdarix.lib.pdfreader.util.display;

import java.util.ArrayList;
import java.util.List;

public final class TaskQueue {

    public static final String TAG = TaskQueue.class.getSimpleName();

    private final List<Task> queue = new ArrayList<Task>();
    private boolean busy = false;

    public void enqueue(Task task) {
        task.owner = this;
        queue.add(task);

        runNext();
    }

    private void runNext() {
        if (!busy && queue.size() > 0) {
            Task task = queue.remove(0);

            busy = true;
            task.running = true;

            task.execute();
        }
    }

    private void onTaskFinished(Task task) {
        task.owner = null;
        task.running = false;
        busy = false;

        runNext();
    }

    private void removeTask(Task task) {
        task.owner = null;
        queue.remove(task);
    }

    public static abstract class Task {

        private TaskQueue owner = null;
        private boolean running = false;

        public abstract void execute();

        protected Task() {
        }

        public void cancel() {
            // A running task cannot be cancelled; it has to call finish itself.
            if (!running && owner != null) {
                owner.removeTask(this);
            }
        }

        protected void finish() {
            if (owner != null) {
                owner.onTaskFinished(this);
            }
        }

    }
}
