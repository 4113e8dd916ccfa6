package com.evdarix.lib.mlkc.task;

import com.evdarix.foundation.log.AppLog;
import com.evdarix.lib.mlkc.core.KioskCore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A task represents an action to be performed on the main or a background thread and subject to execution time counting. */

public abstract class Task<T extends Task, R>
{
    private static final String TAG = Task.class.getSimpleName();
    /**
     * Registry of tasks from construction until completion. The copy-on-write set lets finders
     * iterate while tasks add or remove themselves on other threads.
     */
    private static final Set<Task> allTasks = new CopyOnWriteArraySet<>();
    /**
     * Ids start at 1, grow by one per constructed task, and appear only in log lines.
     */
    private static int idCounter = 1;

    private final ExecutionThread thread;
    private final int id;

    private Callback<T, R> callback;
    private Callback<T, R> fallbackCallback;

    protected final KioskCore app;

    private TaskError error;
    private R result;

    private boolean cancelled = false;
    /**
     * Guards single completion: only the first call to deliverResult or fail has any effect, and
     * later calls are ignored.
     */
    private boolean done = false;

    private long startTime;

    // region Callback classes

    /** The ExecutionThread enumeration lists the available thread type used to run a task */
    public enum ExecutionThread
    {
        /** Run the task on the main thread */
        MAIN,
        /** Run the task on the background thread */
        BACKGROUND,
    }

    /**
     * A TaskError instance contains the reason of a task failure.
     *
     * It is passed as parameter to {@link Callback#onFailure(Task, TaskError)} method.
     */

    public static class TaskError
    {
        /** The error code */
        public final int code;
        /** The error message */
        public final String message;

        /**
         * Initializes the TaskError with the given error code and error message.
         * @param code the error code
         * @param message the error message
         */
        public TaskError(int code, String message)
        {
            this.code = code;
            this.message = message;
        }

        /**
         * Returns the code and message as string separated by a delimiter.
         * @return the code and message as string
         */
        @Override
        public String toString()
        {
            return code + " / " + message;
        }
    }

    /**
     * Task callbacks implements this interface in order to be notified about task completion.
     */
    public interface Callback<T extends Task, R>
    {
        /**
         * Called when the task is successful.
         *
         * @param task the instance of the calling task
         * @param result the task execution result
         */
        void onSuccess(T task, R result);

        /**
         * Called when the task has failed.
         *
         * @param task the instance of the calling task
         * @param error the reason of the failure
         */
        void onFailure(T task, TaskError error);
    }

    // endregion

    // region Task infrastructure

    /**
     * Creates a task attached to the given kiosk-core application.
     *
     * @param app an instance of kiosk-core application that is used for listeners notifications and handling
     *            the task execution thread
     * @param thread the ExecutionThread in which the task is executed when started
     */
    public Task(KioskCore app, ExecutionThread thread)
    {
        // Registered from construction, so findTask sees a task even before start is called.
        allTasks.add(this);
        this.thread = thread;
        this.app = app;
        this.id = nextId();
    }

    /**
     * Use this method to find a Task of the given type in the list of all current tasks.
     *
     * @param taskType the class of the type of task requested
     * @param <E> the type of task requested
     * @return the task of the given type or null of no such task exists
     */
    public static <E extends Task> E findTask(Class<E> taskType)
    {
        // Iteration follows insertion order, so the earliest registered matching task is returned.
        for (Task task : allTasks)
        {
            if (taskType.isInstance(task))
                return (E) task;
        }

        return null;
    }

    /**
     * Use this method to find a list of tasks of the given type in the list of all current tasks.
     *
     * @param taskType the class of the type of tasks requested
     * @param <E> the type of tasks requested
     * @return the list of tasks of the given type or an empty list if no such tasks exist
     */
    public static <E extends Task> List<E>  findAllTasks(Class<E> taskType)
    {
        // Returns a snapshot: later additions or removals do not change the returned list.
        List<E> tasks = new ArrayList<>();

        for (Task task : allTasks)
        {
            if (taskType.isInstance(task))
                tasks.add((E) task);
        }

        return tasks;
    }

    /**
     * Use this method to retrieve the list of all current tasks.
     *
     * @return the list of all running tasks
     */
    public static List<Task> getAllTasks()
    {
        return findAllTasks(Task.class);
    }

    private static int nextId()
    {
        return idCounter++;
    }

    // endregion

    // region Task execution and callback

    /**
     * Returns the TaskError of this task.
     *
     * @return the error of the task or null if there is no error
     */
    public TaskError getError()
    {
        return error;
    }

    /**
     * Returns the result of this task.
     *
     * @return the result of the task or null if there is no result
     */
    public R getResult()
    {
        return result;
    }

    /**
     * Returns the callback of this task
     *
     * @return the callback of the task or null if there is no callback
     *
     * @see #setCallback
     */
    public Callback<T, R> getCallback()
    {
        return callback;
    }

    /**
     * Use this method to register a callback class with the task.
     * The methods defined by the Callback interface will be invoked when the task succeeds or fails.
     */
    public void setCallback(Callback<T, R> callback)
    {
        this.callback = callback;
    }

    /**
     * When both callbacks are set, this one is invoked first, in the same main-thread runnable as
     * the regular callback.
     */
    public void setFallbackCallback(Callback<T, R> fallbackCallback)
    {
        this.fallbackCallback = fallbackCallback;
    }

    /**
     * This method is invoked by inheriting class in order to send the result of the task to the callers
     * by calling the onSuccess() method of the registered callback class if it exists.
     *
     * @param result the result of the task
     *
     * @see Callback#onSuccess
     */
    public void deliverResult(final R result)
    {
        // The result is stored before the callbacks are posted, so getResult already returns it
        // inside onSuccess.
        if ( !done )
        {
            done = true;

            long endTime = new Date().getTime();
            // Duration in seconds from the start time, e.g. start 1000 ms and end 3500 ms logs
            // 2.5s.
            AppLog.info(TAG, this.getClass().getSimpleName() + " #" + id + " success - (execution:" + ((endTime - startTime) * 0.001) + "s)");

            this.result = result;
            final Callback<T,R> callback = this.fallbackCallback;
            final Callback<T,R> finalCallback = this.callback;
            // Both callbacks are cleared before posting, so the task stops holding them and they
            // can never fire a second time.
            this.fallbackCallback = null;
            this.callback = null;

            if (finalCallback != null || callback != null)
            {
                // Callbacks always run on the main thread, whatever the task's ExecutionThread.
                app.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (callback != null)
                            callback.onSuccess((T) Task.this, result);

                        if (finalCallback != null)
                            finalCallback.onSuccess((T) Task.this, result);
                    }
                });
            }

            // The task leaves the registry right away, while onFinished runs later from a handler.
            finish();
        }
    }

    public void fail(Throwable t)
    {
        // Only the message is kept, with code -1. A null message shows as "-1 / null".
        fail(t.getMessage());
    }

    /**
     * This method is invoked by inheriting class in order to inform the callers that the task has failed.
     * If a callback class is registered, its onFailure() method is called.
     *
     * @param failure the TaskError indicating the reason of the failure
     *
     * @see Callback#onFailure
     */
    public void fail(final TaskError failure)
    {
        if ( !done )
        {
            done = true;
            // The error is recorded even when no callback is registered, so getError still reports
            // it.
            error = failure;

            AppLog.error(TAG, this.getClass().getSimpleName() + " #" + id + " failure: " + error);

            final Callback<T,R> callback = this.fallbackCallback;
            final Callback<T,R> finalCallback = this.callback;
            this.fallbackCallback = null;
            this.callback = null;

            if (finalCallback != null || callback != null)
            {
                app.getMainHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (callback != null)
                            callback.onFailure((T) Task.this, failure);

                        if (finalCallback != null)
                            finalCallback.onFailure((T) Task.this, failure);
                    }
                });
            }

            finish();
        }
    }

    /**
     * This method is invoked by inheriting class in order to inform the callers that the task has failed.
     * If a callback class is registered, its onFailure() method is called.
     *
     * @param code an error code
     * @param message an error message
     *
     * @see Callback#onFailure
     */
    public void fail(int code, String message)
    {
        fail(new TaskError(code, message));
    }

    /**
     * This method is invoked by inheriting class in order to inform the callers that the task has failed.
     * If a callback class is registered, its onFailure() method is called.
     *
     * @param message an error message
     *
     * @see Callback#onFailure
     */
    public void fail(String message)
    {
        fail(-1, message);
    }

    /**
     * This method is invoked by inheriting class in order to inform the callers that the task has failed.
     * If a callback class is registered, its onFailure() method is called.
     *
     * @param title an error title
     * @param message an error message
     *
     * @see Callback#onFailure
     */
    public void fail(String title, String message)
    {
        // Example: fail("Network", "timeout") yields the TaskError "-1 / Network: timeout".
        fail(String.format((Locale) null, "%s: %s", title, message));
    }

    /**
     * This method is invoked by inheriting class in order to inform the callers that the task has failed
     * for a reason that is not identified by the task.
     */
    public void failUnknown()
    {
        fail(-1, "Unknown error");
    }

    /**
     * onFinished runs on the same kind of thread as execute. For MAIN tasks it is queued after the
     * callbacks posted just before.
     */
    private void finish()
    {
        allTasks.remove(this);

        if (thread == ExecutionThread.MAIN)
            app.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    onFinished();
                }
            });

        else
            app.getBackgroundHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    onFinished();
                }
            });
    }

    /**
     * Call this method to mark the task as cancelled.
     *
     * @see #isCancelled
     */
    public void cancel()
    {
        // Only sets a flag. It neither stops execute nor completes the task, so execute has to
        // check isCancelled itself.
        cancelled = true;
    }

    /**
     * Call this method to know if the task was cancelled.
     *
     * @return true if the task was cancelled, false otherwise
     *
     *  @see #cancel
     */
    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Call this method to know if the task has succeeded or failed.
     *
     * @return true if the task has been processed, false otherwise
     */
    public boolean isDone()
    {
        return done;
    }

    /**
     * The execute method must be overridden by inheriting class in order to perform the task.
     */
    protected abstract void execute();

    /**
     * This method is invoked when the task process is finished
     * (failure or success)
     *
     * @see #fail
     * @see #deliverResult
     */
    protected abstract void onFinished();

    /**
     * Call this method to launch the task.
     */
    public void start()
    {
        // Adding again does nothing if the task is already registered, because it is a set.
        allTasks.add(this);

        if (thread == ExecutionThread.MAIN)
            app.getMainHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // A delay of 1 ms means execute always runs from the handler queue, never
                    // inside start itself.
                    execute();
                }
            }, 1);
        else
            app.getBackgroundHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    execute();
                }
            }, 1);

        // Reference time for the duration logged when the task succeeds.
        startTime = new Date().getTime();

        AppLog.info(TAG, this.getClass().getSimpleName() + " #" + id + " start");
    }
    // endregion
}
