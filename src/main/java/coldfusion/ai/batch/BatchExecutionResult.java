/*
 * Records the outcome of one batch job run: its final Status, item counts, timing and the per-item
 * errors. Values are gathered in the nested Builder and frozen by build, which copies the error
 * list into an unmodifiable list so later builder calls cannot change a built result. Success rate
 * and throughput are not stored but computed on each call from the stored counts and duration.
 */
package coldfusion.ai.batch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BatchExecutionResult {
	private final String jobName;
	private final Status status;
	private final long totalItems;
	private final long processedItems;
	private final long skippedItems;
	private final long failedItems;
	private final long durationMs;
	private final List<BatchError> errors;
	private final long startTime;
	private final long endTime;

	/**
	 * isSuccessful treats both COMPLETED values as success, and FAILED and STOPPED as not.
	 */
	public enum Status {
		COMPLETED("All items processed successfully"),
		COMPLETED_WITH_SKIPS("Completed with some items skipped"),
		FAILED("Job failed"),
		STOPPED("Job stopped");

		private final String description;

		Status(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	private BatchExecutionResult(Builder builder) {
		this.jobName = builder.jobName;
		this.status = builder.status;
		this.totalItems = builder.totalItems;
		this.processedItems = builder.processedItems;
		this.skippedItems = builder.skippedItems;
		this.failedItems = builder.failedItems;
		this.durationMs = builder.durationMs;
		// Copying before wrapping keeps this list independent of the builder's list, which
		// addError may keep growing.
		this.errors = Collections.unmodifiableList(new ArrayList<>(builder.errors));
		this.startTime = builder.startTime;
		this.endTime = builder.endTime;
	}

	public String getJobName() {
		return jobName;
	}

	public Status getStatus() {
		return status;
	}

	public long getTotalItems() {
		return totalItems;
	}

	public long getProcessedItems() {
		return processedItems;
	}

	public long getSkippedItems() {
		return skippedItems;
	}

	public long getFailedItems() {
		return failedItems;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public List<BatchError> getErrors() {
		return errors;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean isSuccessful() {
		return status == Status.COMPLETED || status == Status.COMPLETED_WITH_SKIPS;
	}

	public boolean hasSkipped() {
		return skippedItems > 0;
	}

	public boolean hasFailed() {
		return failedItems > 0;
	}

	public double getSuccessRate() {
		// An empty job counts as fully successful, which also avoids dividing by zero.
		if (totalItems == 0) {
			return 100.0;
		}
		// Only processed items count toward the rate, e.g. 45 processed of 50 total gives 90.0, so
		// skipped and failed items both lower it.
		return (processedItems * 100.0) / totalItems;
	}

	public double getThroughput() {
		// With the builder's defaults start and end are equal, so an unset duration lands here and
		// yields 0.0.
		if (durationMs == 0) {
			return 0.0;
		}
		// Converts milliseconds to items per second, e.g. 500 processed in 2000 ms gives 500 *
		// 1000.0 / 2000 = 250.0.
		return (processedItems * 1000.0) / durationMs;
	}

	public static Builder builder(String jobName) {
		return new Builder(jobName);
	}

	public static class Builder {
		private final String jobName;
		/**
		 * The status stays COMPLETED unless set, whatever the counts say, since nothing derives it
		 * from them.
		 */
		private Status status = Status.COMPLETED;
		private long totalItems = 0;
		private long processedItems = 0;
		private long skippedItems = 0;
		private long failedItems = 0;
		private long durationMs = 0;
		private List<BatchError> errors = new ArrayList<>();
		/**
		 * Both times default to the moment the builder is created, so the duration is 0 unless
		 * set.
		 */
		private long startTime = System.currentTimeMillis();
		private long endTime = startTime;

		/**
		 * Unlike BatchConfiguration, no check is made on jobName here, so null or blank is stored
		 * as given.
		 */
		private Builder(String jobName) {
			this.jobName = jobName;
		}

		public Builder status(Status status) {
			this.status = status;
			return this;
		}

		public Builder totalItems(long totalItems) {
			this.totalItems = totalItems;
			return this;
		}

		public Builder processedItems(long processedItems) {
			this.processedItems = processedItems;
			return this;
		}

		public Builder skippedItems(long skippedItems) {
			this.skippedItems = skippedItems;
			return this;
		}

		public Builder failedItems(long failedItems) {
			this.failedItems = failedItems;
			return this;
		}

		/**
		 * A later endTime call overwrites this value with endTime minus startTime.
		 */
		public Builder durationMs(long durationMs) {
			this.durationMs = durationMs;
			return this;
		}

		public Builder addError(BatchError error) {
			this.errors.add(error);
			return this;
		}

		/**
		 * Replaces any errors added so far with a copy of the given list, so later addError calls
		 * append to that copy rather than the caller's list.
		 */
		public Builder errors(List<BatchError> errors) {
			this.errors = new ArrayList<>(errors);
			return this;
		}

		/**
		 * Setting startTime does not update durationMs, so it must be called before endTime for
		 * the duration to reflect it.
		 */
		public Builder startTime(long startTime) {
			this.startTime = startTime;
			return this;
		}

		public Builder endTime(long endTime) {
			this.endTime = endTime;
			// Uses whatever startTime holds at this moment, e.g. start 1000 and end 3500 give 2500
			// ms; if end precedes start, the negative result is stored as is.
			this.durationMs = endTime - startTime;
			return this;
		}

		public BatchExecutionResult build() {
			return new BatchExecutionResult(this);
		}
	}

	/**
	 * One item's failure, with its timestamp taken when this object is constructed.
	 */
	public static class BatchError {
		private final String itemId;
		private final String errorMessage;
		private final Throwable exception;
		private final long timestamp;

		public BatchError(String itemId, String errorMessage, Throwable exception) {
			this.itemId = itemId;
			this.errorMessage = errorMessage;
			this.exception = exception;
			this.timestamp = System.currentTimeMillis();
		}

		public String getItemId() {
			return itemId;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public Throwable getException() {
			return exception;
		}

		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String toString() {
			// The exception is left out of the text, so only the id, message and timestamp are
			// printed.
			return String.format(
					"BatchError{itemId='%s', message='%s', timestamp=%d}",
					itemId, errorMessage, timestamp
			);
		}
	}

	@Override
	public String toString() {
		// Success rate and throughput are recomputed through their getters, so the text shows the
		// same figures callers get.
		return String.format(
				"BatchExecutionResult{jobName='%s', status=%s, total=%d, processed=%d, " +
						"skipped=%d, failed=%d, duration=%dms, successRate=%.2f%%, throughput=%.2f items/s}",
				jobName, status, totalItems, processedItems, skippedItems, failedItems,
				durationMs, getSuccessRate(), getThroughput()
		);
	}
}
