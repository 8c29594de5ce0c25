/*
 * Contract for scheduling delayed Runnable tasks identified by string ids, with cancel by task or
 * by id, a scheduled check and cancel-all. Task equality and hashing use only the id, so two tasks
 * with the same id count as one task.
 */
package com.melmelia.norverex.integration;

public interface TaskScheduler {

	public abstract class Task implements Runnable {

		private final String mId;

		public Task(String aTaskId) {
			mId = aTaskId;

			// A null id is rejected here, so hashCode never dereferences null.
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

		public boolean equals(Object obj) {
			if (obj instanceof Task) {
				return mId != null ? (mId.equals(((Task) obj).mId)) : false;
			} else {
				return false;
			}
		}

		public int hashCode() {
			return mId.hashCode();
		}
	}

	void schedule(Task aTask, long aDelay);

	void cancel(Task aTask);

	void cancel(String aTaskId);

	boolean isScheduled(Task aTask);

	void cancelAll();

}
