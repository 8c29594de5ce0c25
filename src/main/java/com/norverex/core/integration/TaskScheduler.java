package com.norverex.core.integration;

public interface TaskScheduler {
    public abstract class Task implements Runnable {
        private final String mId;

        public Task(final String id) {
            mId = id;
            if (mId == null) {
                throw new IllegalStateException("taskId is null");
            }
        }

        public String getId() {
            return mId;
        }

        public String toString() {
            return mId;
        }

        @Override
        public boolean equals(final Object obj) {
            boolean result = false;
            if (obj instanceof Task && mId != null) {
                final Task task = (Task) obj;
                result = mId.equals(task.mId);
            }
            return result;
        }

        @Override
        public int hashCode() {
            return mId.hashCode();
        }
    }

    /**
     * Schedule a new task to be executed after the specified delay.
     * 
     * @param task
     *            task to register
     * @param delay
     *            delay before task should be executed (in millis)
     */
    public abstract void schedule(final Task task, final long delay);

    /**
     * Determine if a task is scheduled or not.
     * 
     * @param task
     *            the Task
     * @return true if task is currently scheduled
     */
    public abstract boolean isScheduled(final Task task);

    /**
     * Cancel execution of a previously scheduled task.
     * 
     * @param task
     *            the Task
     */
    public abstract void cancel(final Task task);

    /**
     * Cancel execution of a previously scheduled task.
     * 
     * @param taskId
     *            id of the Task
     */
    public abstract void cancel(final String taskId);

    /**
     * Cancel all scheduled tasks.
     */
    public abstract void cancelAll();
}
